/*
 * Shows one playlist of audio tracks and plays them through a bound AudioService, while downloads
 * go through a bound AudioCacheService. onCreate either builds the playlist from resource arrays
 * or asks Audio305641_PlaylistManager to load it. The manager's broadcasts, the service's
 * broadcasts and the ServiceConnection callbacks then keep the playlist, seek bar, title and play
 * buttons in step. onStart binds both services and registers the receivers, and onStop saves,
 * unbinds and unregisters, so bindings live only between those calls. Shuffle and repeat modes
 * persist in shared preferences. Track context menus offer info, sharing and setting a track as a
 * system sound.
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
 * An audio streaming and downloading activity that uses a playlist to select
 * and play streams.
 */
public class Audio305641 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    // PRIVATE CONSTANTS

    /* Request codes for permissions. */
    private static final int PERMISSION_RINGTONE = 1;
    /**
     * These three codes do double duty. They are the request codes passed to
     * ActivityCompat.requestPermissions, and they are also the "type" stored in
     * pendingPermissionRequest. onRequestPermissionsResult switches on the same values to decide
     * which RingtoneManager sound type to apply once storage access is granted.
     */
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches it and then resumes the pending sound request with the
     * storage-permission step. It is kept apart from 1 to 3 so the two flows never meet in one
     * handler.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * These dialog ids belong to showDialog/onCreateDialog/onPrepareDialog. They share numbers
     * with the permission codes, but the two sets are looked up by different callbacks, so a
     * shared value does not collide.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * The PREF_ keys are written to the activity's own getPreferences file by
     * savePlaybackPosition. Shuffle and repeat modes are stored in a separate named preferences
     * file instead.
     */
    private static final String PREF_LISTINDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * The KEY_ values are Bundle keys. onSaveInstanceState writes them and onCreate reads them
     * back, so the track info dialog, the refresh spinner state and the title text survive
     * recreation, such as a rotation.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    // PRIVATE MEMBERS
    private static boolean firstRun = true;

    /**
     * One static checker shared by every instance of this activity. isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * A receiver of intents from the AudioService. Used to receive
     * notification of events happening during audio playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives broadcast intents from the AudioService.
         *
         * @param context The context where the intent is running
         * @param intent  The intent that was received
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless this activity's playlist isSameAs the service's
            // playlist. Playback started from another playlist therefore never changes this
            // screen's buttons, title or seek bar.
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText =
                            intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the exact name of a PlaybackState constant.
                    // Enum.valueOf throws on any other string, and it also throws on null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                    switch (state) {
                        // Preparing starts a new track. The title is taken from the service, the
                        // time view stops blinking and is forced visible, and both the seek bar
                        // and the time text restart at zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // updatePlayButtons(true) shows the pause button. It also checks
                            // isPlayingCurrentPlaylist again, which the enclosing if already
                            // guarantees here.
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // updateSeekBar re-reads duration and position from the service. While
                            // the service is playing it also starts the once-a-second
                            // progressUpdater.
                            updateSeekBar();
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused makes the current time flash: blinker toggles the view's
                        // visibility on each tick until a later state stops it.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // onStop clears seekBar, so a Stopped broadcast that comes in before
                            // the next updateSeekBar has to find the view again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // After a stop the title is blanked, unless it already shows the
                            // no_track text. Once blanked, statusText is "", so later stops simply
                            // blank it again.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // After any state change the whole list is rebound, so each row can redraw its
                    // own playing, paused or stopped look. recyclerView is set in onCreate, before
                    // any receiver is registered in onStart.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    // The SEEK_POSITION extra is written straight into the seek bar. updateSeekBar
                    // set the bar's max from getDuration, so both must use the same units. A
                    // missing extra reads as 0.
                    if (seekBar != null) {
                        int position =
                                intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. A text that arrives while the
                    // service is stopped is blanked instead, unless the title already reads
                    // no_track. This matches what the Stopped case does.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // A null error message is ignored. Any other message replaces the title line
                    // and is also stored in statusText, so it survives a rotation.
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * A connection object used to bind to and receive information from the
     * AudioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        /**
         * Receives the AudioService instance upon connection. This allows
         * calls to methods in the service.
         *
         * @param className The concrete class name of the service
         * @param service The service object
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be the project's ServiceBinder, which holds the service in
            // serviceReference. Any other IBinder type would fail this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // This runs before the playlists are reconciled below. At this point
            // isPlayingCurrentPlaylist still compares against the activity's own playlist.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Figure out if what we thought was in our playlist is still
            // the same as what's in the AudioService's playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // There are three cases here. If the service holds an equivalent non-empty
                // playlist, its instance is adopted so both sides share one current index and
                // state. If the service holds nothing, ours is pushed to it. If it holds a
                // different non-empty playlist, that playlist is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each time a playlist is handed over, startIndex is reset to 0 and
                        // autoplay is turned off. This matches playTrackAt and
                        // applyPlaylistToService.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // needsPlaylistLoad is true only on a fresh onCreate, so the first track starts
                // automatically once per launch and not after a rotation.
                // A service playing or paused on this same playlist is left alone.
                if (needsPlaylistLoad) {
                    // Some examples. On a fresh launch with the service stopped, track 0 plays.
                    // With the service playing or paused on another playlist, track 0 also plays.
                    // With the service playing or paused on this same playlist, nothing changes.
                    // The flag is then cleared, so a later reconnect never restarts playback.
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    needsPlaylistLoad = false;
                }
            }

            // In case we didn't know this before, now we know what the shuffle
            // and repeat mode was in the service.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        /**
         * Notifies us when the connection to the AudioService fails.
         *
         * @param className The concrete class name of the service
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here. audioService keeps its reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Notifies us when the connection to the AudioCacheService is made.
         *
         * @param className The concrete class name of the service
         * @param service The service object
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same ServiceBinder cast as the player connection. switchCache then points the cache
            // service at this activity's own cache data file, so that this playlist's cache
            // entries are the ones used.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.switchCache("Audio305641_cache.dat");
        }

        /**
         * Notifies us when the connection to the AudioCacheService fails.
         *
         * @param className The concrete class name of the service
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // When the cache service disconnects, its reference and any pending loader are
            // dropped. Code that checks cacheService for null then falls back to sending intents.
            cacheBound = false;

            pendingCacheTask = null;
            cacheService = null;
        }
    };
    /**
     * Each tick shows or hides the current time, and blinkOn flips after every call, so the text
     * alternates between visible and invisible. The service-state handlers and onServiceConnected
     * start and stop the timer. Every stop path forces the view visible again.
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
                blinkOn = (blinkOn ? false : true);
            }
        }
    });
    /**
     * Polls the service for its position and shows it. A position of -1 means unknown; it shows as
     * 0:00, and ProgressBar clamps the negative progress to the bar's minimum. The runnable
     * reposts itself through the seek bar one second later only while the service is playing, so
     * polling ends by itself when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private CacheLoader pendingCacheTask;

    /**
     * These view references are filled lazily by the setters. onStop nulls trackTitleView and
     * seekBar, so both are found again after a restart. A null trackTitleView also tells
     * updateSeekBar to reload the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The audio service, once bound.
     */
    private AudioService audioService;
    /**
     * The audio cache service, once bound.
     */
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart and again when the connection completes.
     * onStop unbinds only when this is true.
     */
    private boolean cacheBound;
    /**
     * A broadcast receiver that listens to events from the AudioService.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * A broadcast receiver that listens to events from the SetRingtoneService.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * A broadcast receiver that listens to events from the PlaylistManager.
     */
    private PlaylistManagerReceiver playlistReceiver;


    /**
     * The playlist shown in the list.
     */
    private Playlist playlist;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheCleanupTask cacheCleanupTask;
    private View trackInfoView;
    /**
     * Track info text fields.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the item whose info is being fetched. It is set before
     * showDialog(DIALOG_GETTING_INFO), used by onPrepareDialog to start the fetch, and cleared
     * when the info is shown, on cancel or on destroy. It is also saved in the Bundle so the fetch
     * can start again after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. It is cancelled with interruption when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Written on restore and when a stream gives no metadata, and compared in isNewBadHtml
     * against the uri of a live stream.
     */
    volatile String lastBadHtml;
    /**
     * Mirrors the title text given to setTrackTitle, even when the view is missing. It is compared
     * against no_track and saved in the Bundle.
     */
    private String statusText;
    /**
     * True when the playlist is loaded and saved through the playlist manager service rather than
     * built locally. It decides whether onStop saves the playlist and whether onRestart refreshes
     * ads.
     */
    private boolean playlistExpandable;
    /**
     * Whether we should load the playlist into the audio service when we
     * bind to the service.
     */
    private boolean needsPlaylistLoad;
    /**
     * Whether a non-configuration instance is being retained.
     */
    private boolean retainedInstance;
    /**
     * The list that shows the tracks.
     */
    protected RecyclerView recyclerView;
    /**
     * The layout manager that organizes the views in the list.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The menu item representing the refresh button.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh began before the options menu existed. onCreateOptionsMenu starts the
     * spinner once the refresh item can be found. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu. It is set when the playlist is
     * expandable and restored from the Bundle.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track info dialog is showing.
     */
    boolean showingTrackInfo;
    /**
     * The current theme's primary color.
     */
    int themeColor = -1;
    /**
     * The toolbar's color.
     */
    private int toolbarColor;
    /**
     * A value of -1 means nothing is pending. Otherwise these hold the requested sound type and
     * the playlist index while the permission dialogs and the settings screen run asynchronously.
     * Every outcome resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created and reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting colors, used until applyThemeColors replaces them in onCreate and again when the
     * toolbar swatch is ready.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound and serviceBinding together stop onStart and playTrackAt from binding twice.
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    /**
     * Whether the service connection attempt is ongoing.
     */
    private boolean serviceBinding = false;
    /**
     * These switches control which context menu entries are added. The matching actions in
     * onContextItemSelected check them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper. showTrackInfo
     * and the asset error path use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the display rotation read in onCreate. It stays -1 if no display is returned.
     */
    private int displayRotation = -1;


    /**
     * Builds the "now playing" text for the given item.
     * <p>
     * The format is [Title (Album, Artist, Year)], followed by the item's
     * uri for remote items, with parts added as elements are available.
     * Without a title, the uri is used.
     *
     * @param audioItem The item from which to get the title, album, artist,
     * @return The string
     */
    private String getNowPlayingText(AudioItem audioItem) {
        // Example: title "T", album empty, artist "A", year "Y" gives "T (A, Y)". A cacheable item
        // then gets " " plus its uri appended. With no title, the uri alone is used. Whatever
        // results, even an empty string, is passed into the listening_to format resource.
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                nowPlayingText = title;

                if (haveAlbum || haveArtist || haveYear) {
                    nowPlayingText += " (";

                    if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // Only cacheable items get their uri appended, and only when a title is present,
                // because the else branch below already uses the uri on its own.
                if (audioItem.isCacheable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        nowPlayingText =
                getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Requests permission to save a file to the external storage.
     */
    private void requestSavePermission(int type, int index) {

        // Figure out what should happen after permission is granted
        pendingPermissionRequest = type;
        pendingPermissionArg = index;

        // Request the permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted. Determine whether we should explain
            // what the permission is for before requesting it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain what the permission is needed for, and don't request it yet.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, which equals the
                                        // type argument. onRequestPermissionsResult can therefore
                                        // pick the matching RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio305641.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel and any other button drop the pending request, so
                                        // a later result cannot act on a stale index.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case PERMISSION_RINGTONE:
                    setAudioAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setAudioAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setAudioAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Asks the user to allow this app to modify the system settings.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // The pending type and index are stored before the dialog appears. OK opens the system's
        // per-app write-settings screen for this package. Its result comes back to
        // onActivityResult under WRITE_SETTINGS_PERMISSION_REQUEST, which then moves on to the
        // storage permission.
        pendingPermissionRequest = type;
        pendingPermissionArg = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package uri must name this app's package, so the settings
                                // screen opens on this app's toggle.
                                intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    /**
     * Whatever thread calls this, the dialog work is posted through handler and runs on that
     * handler's thread. The task and pending item are cleared first, so a cancel arriving
     * afterwards finds no task to cancel.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);

                    String separator = System.getProperty("line.separator");
                    String shoutcastInfo = "";

                    // Metadata is compared by identity with TrackMetadata.empty(), so only a real
                    // result adds stream details. Example: item title "Radio" with song title
                    // "Song" gives "Radio", two line separators, then "Song".
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle =
                                    item.title;
                        }
                        // A nonzero status shows as online, and zero as offline. The four listener
                        // and bitrate lines follow, each joined by the system line separator, with
                        // none after the last.
                        shoutcastInfo =
                                (metadata.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + separator;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle =
                                item.title;
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription =
                            item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only when it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }


    /**
     * Updates the shuffle mode indicator based on the given mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE only retints the current icon with the primary color. Every other mode resets
        // the plain shuffle icon and uses the accent color. A missing view leaves nothing to
        // update.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the current playlist shuffle mode on this activity's playlist and
     * the service's playlist, and stores it in the preferences.
     * If the resulting mode is SHUFFLE, the playlists are also shuffled, if needed.
     *
     * @param mode The shuffle mode to set
     * @param toastText The toast text to show; if null, no toast is shown
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // The activity's playlist is shuffled whenever SHUFFLE is chosen. The service playlist is
        // shuffled only when its order differs from ours, so one that already matches our order is
        // not shuffled a second time. SEQUENTIAL only changes the mode field and leaves the
        // current order as it is.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // If setting the mode to SHUFFLE, ensure the current playlist actually
            // is shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // If setting the mode to SHUFFLE, ensure the service playlist also is shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                // If the playlists are not the same, shuffle the service playlist
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Store the shuffle mode in the preferences
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the toast
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Updates the repeat mode indicator based on the given mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one icon. OFF, ALL_TRACKS and unknown modes use the plain
        // repeat icon. Only ONE_TRACK and ALL_TRACKS end with the primary color; the others use
        // the accent color.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the current repeat mode on the service and this activity's
     * playlist, and stores it in the preferences.
     *
     * @param mode The repeat mode to set
     * @param toastText The toast text to show; if null, no toast is shown
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service receives the mode through its setter and the playlist through its field.
        // Both stay unchanged when they are null, but the preference below is always written.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Store the repeat mode in the preferences
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the toast
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows an alert dialog that explains something about a permission.
     */
    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener yesListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons report to yesListener, which tells them apart by whichButton. Dismissing
        // with back or an outside touch goes to cancelListener instead, so both listeners must
        // clear any pending state.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, yesListener)
                .setNegativeButton(android.R.string.cancel, yesListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the play or the pause button depending on whether this
     * playlist is currently playing.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible. Pause shows only when the caller says
        // playback is running and the service is playing this activity's playlist; in every other
        // case play shows.
        boolean isPlayingCurrentPlaylist = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns whether the given uri differs from the last one whose page
     * could not be read.
     */
    private boolean isNewBadHtml(String uri) {
        // Returns false for a null uri. When lastBadHtml is null, any non-null uri counts as new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Shows a simple toast message.
     */
    private void showToast(String text) {
        // Null or empty text shows nothing, and no Toast is created until the first real message.
        if (text != null && text.length() > 0) {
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
     * Sets the colors of various views based on the given theme color
     *
     * @param themeColor The theme's primary color, or -1 to use the toolbar theme
     */
    private void applyThemeColors(int themeColor) {
        // Determine the primary color
        if (themeColor == -1) {
            // Get the default theme color
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = themeColor;
        }

        // Determine the accent color
        accentColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // Set primary colors
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set accent colors
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Asks the SetRingtoneService to set the item at the given index as a
     * sound of the given type.
     */
    private void setAudioAsSound(int index, int type) {
        // The checks run in order: external storage mounted, playlist present, index valid, item
        // not a live stream, and telephony present when a ringtone is asked for. Each failure
        // shows its own long toast. Success hands the item, the playlist folder and the type to
        // SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Live streams cannot be set as sound
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device without phone service cannot take a ringtone, but notification
                        // and alarm sounds are still allowed.
                        if (hasTelephonyService() ||
                                (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent pendingIntent = new Intent(this, SetRingtoneService.class);
                            pendingIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
                            pendingIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            pendingIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(pendingIntent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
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
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the total time text.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts playback of the track at the given position through the
     * AudioService.
     */
    private void playTrackAt(int position) {
        // The index is set on the playlist first, then the item is taken from the adapter at the
        // same position. If the service is not bound yet, only the index changes. Otherwise our
        // playlist replaces the service's, a play intent carries TRACK_INDEX, and the same intent
        // binds when there is no binding yet.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem =
                (adapter != null ? adapter.getItem(position) : null);
        if (audioItem != null && audioService != null) {
            // Update the audio service's playlist with our modified playlist
            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // Tell the service which track to play
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", position);

            // Start the service and have it start playing the index
            startService(intent);

            // Bind to the service
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Sets the current time text.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

 /*-----------------------------------------------------------
    ANALYTICS METHODS
-----------------------------------------------------------*/

    /**
     * Returns the analytics event name.
     */
    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Throws for any type other than ringtone, notification or alarm. setAudioAsSound calls it
     * only on its failure paths and passes the type it was given.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState saves what the
     * title should show.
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
     * Asks the playlist manager service to expand the playlist. When this
     * completes, the playlist receiver is notified.
     */
    private void openPlaylistManager() {
        // Builds an empty playlist shell carrying the id, source, persisted modes and owner class.
        // It is set as the manager's current playlist before the EXPAND intent is sent, and the
        // intent names the four resource arrays to expand. The manager answers with
        // PLAYLIST_EXPANDED or ERROR, which PlaylistManagerReceiver handles, and the spinner runs
        // until then.
        Intent pendingIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio305641_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305641/playlist_788346_504518_305641";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio305641_PlaylistManager.setCurrentPlaylist(expander.build());

        pendingIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio305641_track_files);
        pendingIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio305641_track_titles);
        pendingIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio305641_track_descriptions);
        pendingIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio305641_track_types);
        pendingIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305641_playlist.json");
        // Asks the manager to write the expanded playlist to the same JSON file that LOAD reads,
        // so the next launch can load it instead of expanding again.
        pendingIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pendingIntent);

        startRefreshSpinner();
    }

    /**
     * Refreshes the playlist's view.
     */
    private void refreshPlaylistView() {
        // The adapter is created on the first call; later calls only swap its playlist. The list
        // then scrolls to the first row saved by savePlaybackPosition, or row 0.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio305641));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_LISTINDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // This handles a fresh launch when the playlist arrives after the service connected.
            // Track 0 plays if the service is stopped, or paused on another playlist. A service
            // playing another playlist is left alone here, unlike in onServiceConnected. When
            // audioService is still null the flag stays set, so onServiceConnected decides later.
            if (needsPlaylistLoad && playlist != null && audioService != null) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(0);
                }
                needsPlaylistLoad = false;
            }
        }
    }

    /**
     * Loads the repeat mode from the preferences, falling back to the
     * playlist's or the service's mode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // The stored REPEAT_MODE name is read back, with OFF used when the key is absent. The
        // stored text must be an exact constant name, or Enum.valueOf throws.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Loads the shuffle mode from the preferences, falling back to the
     * playlist's or the service's mode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {

        // First load from the shared preferences. If it doesn't exist, the playlist's
        // setting can be used instead. If neither exists, the default is sequential mode.
        Playlist.ShuffleMode mode = null;

        // PLAYLIST_MODE is read from the same preferences file that setShuffleMode writes, with
        // SEQUENTIAL used when the key is absent.
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the list position, the player state and the current track.
     */
    private void savePlaybackPosition() {
        // Saves the first fully visible row, or 0 when none is fully visible. It also saves the
        // playlist's playback state name and current index. Nothing is saved before the layout
        // manager exists.
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(PREF_LISTINDEX, firstPosition);
                    if (playlist != null) {
                        prefsEditor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Returns whether the current playlist matches the one that the
     * playback service is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Both sides must be non-null, and isSameAs decides whether the service is playing
        // this activity's list.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Returns whether this app may directly access the system settings.
     */
    private boolean canWriteSettings() {
        // Before Android M there is no separate write-settings grant, so writing is treated as
        // allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true);
    }

    /**
     * Returns whether or not the device has telephony service (ie, phone calls).
     */
    private boolean hasTelephonyService() {
        // A null TelephonyManager counts as having phone service. Only an explicit PHONE_TYPE_NONE
        // returns false.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh item's action view shows the progress spinner. Before the options menu
     * exists the item is null, so a flag is left for onCreateOptionsMenu to start it later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists, and always clears the deferred-start flag, so a
     * menu created later does not start it.
     */
    void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar and the time texts from the audio service.
     */
    private void updateSeekBar() {
        // The seek bar is looked up again on every call, since onStop clears it. The bar is
        // enabled only while the service is playing this activity's playlist. Otherwise it is
        // disabled and left as it is.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded from the service only after playTrackAt or onStop has
                    // cleared the view reference, so any other title text stays in place.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Example: with position -1 and duration 65000, the bar shows 0, the current
                    // time shows 0:00, and the total time shows whatever
                    // TimeFormatter.format(65000) returns.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The progress poller starts only while playing, and each call posts one more
                    // delayed run.
                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only a user's drag seeks, and
                // only while this playlist is the one playing. The current time text follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // Play or pause visibility follows the service's actual playing state.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the playlist manager to save the playlist.
     */
    private void savePlaylistToFile() {
        // Save the playlist
        Intent pendingIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager.action.SAVE",
                null, this, Audio305641_PlaylistManager.class);
        // Uses the same JSON file name as the LOAD and EXPAND requests. The playlist goes to the
        // manager through its static current-playlist setter, which must happen before the intent
        // is sent.
        pendingIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305641_playlist.json");
        Audio305641_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pendingIntent);
    }

    /**
     * Hands the given playlist to the audio service. If the service holds an
     * equivalent playlist, its current track is selected in the given one.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Only runs when both the service and the given playlist exist. If the service's playlist
        // neither matches ours nor isSameAs the new one, the method returns and the service keeps
        // its own playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when the item at that index is the item
                    // it is actually playing. Example: the service says index 3, but after a
                    // shuffle its current item is elsewhere. The item is then looked up in the new
                    // playlist, first as the same object and then by uri, and found at 7, so the
                    // new playlist's current index becomes 7.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        // Find the service's current track in the given playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist, so rows and
                // buttons show playing or paused correctly. After that the service receives the
                // playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /*-----------------------------------------------------------
        LIFE CYCLE METHODS
    -----------------------------------------------------------*/

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Creates a context menu for a track in the playlist.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position, and its group id selects the action: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back.
        // Positions outside the playlist get no menu entries at all.
        AudioItem audioItem = null;

        if (playlist != null && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as the ringtoneEnabled switch, matching
            // the check in setAudioAsSound.
            if (ringtoneEnabled && hasTelephonyService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns the title of this activity as a string to use in logging.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305641_activity_title);
    }

    /**
     * Returns the type of this activity as a string to use in logging.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns whether this activity performs any custom processing for the
     * window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns whether this activity is a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns the class names of this activity's parent activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns a Boolean indicating whether our parent activity is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        // The shared static checker answers, using the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns whether this activity should be themed with toolbar support.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues a pending sound request once the user has returned from the
     * system settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if the app may now write settings and a request is
        // pending, the flow moves on to the storage-permission step with the same type and index.
        // If not, the pending request is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                    requestSavePermission(pendingPermissionRequest, pendingPermissionArg);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles a selection in a track's context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built. Group ids pick the action.
        // Unknown groups, and id -1, go to the superclass.
        boolean success = true;
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 6:
                    // The dialog is shown after pendingTrackItem is set, because onPrepareDialog
                    // for DIALOG_GETTING_INFO starts the fetch from that field.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        // When settings are already writable, the storage-permission step comes
                        // next. Otherwise the settings screen comes first, and onActivityResult
                        // continues the chain.
                        if (canWriteSettings()) {
                            requestSavePermission(PERMISSION_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(PERMISSION_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_NOTIFICATION, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(PERMISSION_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ALARM, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // The share text is the same "listening to" line the title would
                                // show for this item, sent as plain text through the system
                                // chooser.
                                String nowPlayingText = getNowPlayingText(audioItem);
                                String shareText =
                                        (nowPlayingText.length() == 0 ?
                                                getString(R.string.listening_to,
                                                        ColorResolver.resolve(this, themeColor)) :
                                                nowPlayingText);
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 14: {
                    // Groups 14 and 15 both start the selected row like a list tap.
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                    // Pause and stop are sent only when the service is playing this playlist and
                    // the row is its current track, so another row's menu cannot pause the track
                    // that is playing.
                    boolean select =
                            (audioService != null && playlist != null &&
                                    (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)));

                    if (select) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    select =
                            (audioService != null && playlist != null &&
                                    (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)));

                    if (select) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // For the current track, playback seeks to 0 and the cached size is reset to
                    // 0. For other rows only the cached size is reset, and only when the cache
                    // service is bound. In both cases the list is redrawn.
                    if (audioService != null && playlist != null) {
                        boolean restart = false;
                        select =
                                (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                        if (select) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            restart = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                            restart = true;
                        }
                        if (restart) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only cacheable, non-live items can be downloaded. With the cache service
                        // bound the call is direct; otherwise an intent starts AudioCacheService.
                        // Group 11 differs from group 12 only in passing true as the last argument
                        // and AUTOPLAY true in the intent.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletion uses the bound cache service when it is available, and
                            // otherwise sends a DELETE intent.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent =
                                        new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                deleteIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    success = super.onContextItemSelected(item);
                    break;
            }
        } else {
            success = super.onContextItemSelected(item);
        }

        return success;
    }

    /**
     * Initializes the class.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Call the superclass
        super.onCreate(savedInstanceState);
        // The superclass onCreate must run first, since it sets the content view these lookups
        // depend on.
        setToolbarTitle(R.string.Audio305641_activity_title);

        // Inflate and hook up our layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls come from a ViewStub. If inflation returns nothing the stub is
        // hidden, and the button lookups below simply find null.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // Keep the stub's own ID on the inflated layout.
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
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

        // Set up our recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not change with its content, so RecyclerView can skip re-measuring
        // it when items change.
        recyclerView.setHasFixedSize(true);

        // Set a linear layout manager for the recycler
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get theme color
        if (themeColor == -1) {
            // The theme color is resolved once unless it is already set.
            themeColor = ColorResolver.resolve(this);
        }

        // Restore instance state
        boolean gettingInfo = false;
        // Restores the dialog, spinner and title state. A saved pendingTrackItem means info was
        // being fetched, which changes the playlist's maximum age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Only a fresh launch lets the first track start automatically; a recreation after
        // rotation does not.
        needsPlaylistLoad = (savedInstanceState == null);

        // If the playlist manager isn't loading the playlist, load or build
        // it here. Otherwise we are notified once it is done.
        if (Audio305641_PlaylistManager.isLoading(this) == false) {

            // Check whether the playlist can be expanded.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio305641_track_types,
                            R.array.Audio305641_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Ask the playlist manager to load our playlist, with an age limit
                // of 1 day unless track info is being shown or retrieved.
                long maxAge;
                // The maximum age is 0 while track info is showing or being fetched, and 24 × 60 ×
                // 60 × 1000 = 86,400,000 ms otherwise. The manager compares the saved JSON file's
                // age against this value.
                if (showingTrackInfo || gettingInfo) {
                    // Prefer speed
                    maxAge = 0;
                } else {
                    // Prefer an up-to-date playlist
                    maxAge = 24 * 60 * 60 * 1000L;
                }

                // Request a load of the playlist
                Intent pendingIntent =
                        new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager.action.LOAD",
                                null, this, Audio305641_PlaylistManager.class);
                pendingIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305641_playlist.json");
                pendingIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(pendingIntent);
            } else {
                // Build the playlist from the resource arrays and show it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305641/playlist_788346_504518_305641";
                expander = expander.addTracks(
                        this,
                        R.array.Audio305641_track_files,
                        R.array.Audio305641_track_titles,
                        R.array.Audio305641_track_descriptions,
                        R.array.Audio305641_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // On recreation the restored expandable and refresh flags are kept, and they are only
            // recomputed on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio305641_track_types,
                                R.array.Audio305641_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Keep the refresh spinner going while the playlist is being expanded.
            if (Audio305641_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Allow volume to be changed by hardware keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        @SuppressWarnings("unused")
        View contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        // The display rotation is recorded when there is a default display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // With -1, the colors come from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyThemeColors(-1);
    }

    /**
     * Creates dialogs used by the activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // An indeterminate progress dialog. Cancelling it stops the fetch, with interruption,
            // and clears the pending item, but only while a task is recorded.
            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        // OK and cancel both clear the flag, so a closed dialog is
                                        // not rebuilt after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Creates the options menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share button is shown as an action item unless sharing is hidden.
        if (shareMenuVisible) {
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

        // Add the refresh action if needed
        if (needRefreshAction) {
            // Show the spinner if a refresh was started before the menu existed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends with the superclass's own menu-building overload, called with this inflater and
        // false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when the activity is being destroyed. Cancels any ongoing
     * metadata retrieval task.
     */
    @Override
    protected void onDestroy() {
        // Cancels any info fetch and stops the blinker. audioService is dropped; the unbind
        // already happened in onStop.
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play pushes our playlist to the service and starts the playlist's current index, or
            // 0 without a playlist. Unlike playTrackAt it neither binds nor turns off autoplay,
            // and it does nothing until the service is bound.
            if (id == R.id.play) {
                // Play button

                if (audioService != null) {
                    // Update the audio service's playlist with our modified playlist
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

                    // Start the service player and have it start playing the index
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pauses the current track

                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                // Stops the current track

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When this playlist is the one playing, previous and next go to the service.
                // Otherwise they only move our playlist's current index and redraw the list, so
                // the next play starts from there.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Flips between SEQUENTIAL and SHUFFLE, based on the persisted mode rather than
                // the playlist's field.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step showing its own toast.
                Playlist.RepeatMode mode = loadRepeatMode();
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
     * Handles dangerous permissions requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted result sets the sound at the pending index. A denial, or an empty result array
        // from a cancelled request, does nothing. The pending values are cleared afterwards in
        // every case, including unrelated codes passed to super.
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                // If the request is cancelled, the result array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                // If the request is cancelled, the result array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                // If the request is cancelled, the result array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Handles options menu selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle items leave success false, so the superclass also sees them. The final line
        // returns true when any case handled the item, and otherwise defers to super.
        boolean success = false;

        switch (item.getItemId()) {
            // This always reports that there is no current track; it never scrolls.
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                success = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it once PLAYLIST_EXPANDED arrives.
                savePlaybackPosition();
                openPlaylistManager();

                getEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
            }
            case R.id.stop:
                // Stop is sent only when the service is bound, but the item counts as handled
                // either way.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                success = true;
                break;
            case R.id.share:
                String shareText = "";
                // The share text comes from the service's track when it has one, with a remote
                // item's uri added. Otherwise it comes from our current item. If both are empty,
                // the listening_to string is filled with the activity title.
                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 &&
                            !trackText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackText);
                    }
                    AudioItem mediaItem = audioService.getCurrentItem();
                    if (mediaItem != null && mediaItem.isCacheable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += mediaItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                // Example: with no track and no current index, the share text becomes listening_to
                // filled with this activity's title.
                shareText = (shareText.length() == 0 ? getString(R.string.listening_to,
                        getString(R.string.Audio305641_activity_title)) : shareText);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                success = true;
                break;
            default:
                break;
        }

        return success || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        // Set true again only in onRetainCustomNonConfigurationInstance.
        retainedInstance = false;
    }

    /**
     * Prepares dialogs for display. Called after the dialog is created and
     * before it is displayed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, stream info, description) shows its heading,
            // divider and text only when the field is non-empty, and is hidden otherwise. Example:
            // showTrackInfo blanks the artist, album and year, so those three sections are hidden.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its text.
                        // Scrolling before layout would leave the restored offset unapplied.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            // For a live stream, info is fetched only when its uri differs from lastBadHtml;
            // otherwise empty info is shown straight away. Items that are not live streams are
            // read from assets or from their uri. The chosen task goes into metadataTask so it can
            // be cancelled.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;

                        RemoteTrackInfoTask.Listener callback = new Audio305641TrackCallback(Audio305641.this, audioItem);

                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(callback);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;

                    TrackInfoListener callback = new Audio305641TrackInfoListener(Audio305641.this, audioItem);

                    // Look for local metadata instead
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        metadataTask = assetTask;
                        try {
                            String assetName = audioItem.uri;
                            String folderName = (playlist != null ? playlist.folder : null);
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". A null
                            // or empty folder opens the uri alone.
                            if (folderName != null && !"".equals(folderName)) {
                                assetName = folderName + "/" + assetName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        showToast(getString(R.string.error_could_not_get_selected_item));
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(callback);
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Without a pending item, which is possible after recreation, the progress dialog
                // is removed and an error toast shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                            String error = getString(R.string.error_could_not_get_selected_item);

                            showToast(error);
                        }
                    });
                }
            }
        }
    }

    /**
     * Prepares the options menu for display by checking the current shuffle
     * and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the persisted shuffle and repeat modes, so the
        // menu matches the indicators.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id;
                switch (mode) {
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
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // Call the superclass
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for playlists that are loaded through the manager.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The dialog's scroll offset is read only while it is showing; otherwise the last known
        // value is not written. The other fields are always saved, including nulls.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }

        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds to the audio service, registers the broadcast receivers and
     * updates the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read from PodcastPreferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent pendingIntent =
                    new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            pendingIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(pendingIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind leaves it false and
            // onStop does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }


        // Create the audio service receiver
        if (audioReceiver == null) {
            // Each receiver is created and registered only if missing, and onStop unregisters it
            // and nulls it, so registrations never pile up across restarts.
            IntentFilter filter =
                    new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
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

        // Create the ringtone service receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create the playlist manager service receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Start the seek bar updater
        updateSeekBar();
    }

    /**
     * Saves the playlist if needed, unbinds from the audio service and
     * unregisters the broadcast receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved here unless the manager is already saving one.
        if (playlistExpandable && !Audio305641_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // Cancel the cache cleanup task
        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        // Unbind from the service.
        if (serviceBound || serviceBinding) {
            // Unbinding also happens while a bind is still pending, which cancels the connection
            // attempt.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Unregister the audio service receiver
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the ringtone service receiver
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist manager service receiver
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear UI references
        trackTitleView = null;
        seekBar = null;

        // Turn off the refresh action spinner
        stopRefreshSpinner();
    }

    /**
     * Applies the toolbar's colors to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // A primary color of -1 leaves the controls panel background unchanged. The accent color
        // is passed to applyThemeColors as its theme color, so unless it is -1 it becomes the
        // controls' primary color.
        if (primaryColor != -1) {

            // Apply the toolbar's color to the music controls panel
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the activity's main content view.
     */
    @Override
    protected void setContentView() {
        // Sets the audio_main layout as this activity's content.
        setContentView(R.layout.audio_main);
    }

    /*-----------------------------------------------------------
        NESTED CLASS
    -----------------------------------------------------------*/

    final class CacheCleanupTask extends AsyncTask {

    /*-----------------------------------------------------------
        DATA MEMBERS
    -----------------------------------------------------------*/
        /**
         * The activity to which this task belongs.
         */
        Audio305641 activity;


        /***********************************************************
         * @desc
         * Brings the cache states of the playlist's items in line with
         * the cache files and the audio service's playback.
         * @param params
         * @return whether anything changed
         **********************************************************/
        @Override
        protected final Object doInBackground(Object[] params) {

            // With the service bound, each item is checked in turn. A completed cache entry whose
            // caching is off or whose file is gone is marked incomplete. A queued entry is
            // re-downloaded when auto-download is on. A stale PLAYING or STREAMING entry that is
            // not the current track becomes STOPPED. The loop stops early once cancelled.
            int count = 0;
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoRestart = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean checkItem = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, checkItem is false, so no row is
                    // treated as current and the current-item block below never runs.
                    AudioItem playingItem = (checkItem ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(playingItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem lastItem = activity.cacheService.getCacheItem(uri);
                                if (lastItem.complete) {
                                    boolean removeFlag =
                                            !cacheEnabled ||
                                                    activity.cacheService == null ||
                                                    uri == null ||
                                                    uri.length() <= 0 ||
                                                    !((new File(activity.cacheService.getFilePath(uri)))).exists();
                                    if (removeFlag) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = lastItem.state;
                                if (autoRestart && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!checkItem || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's cache state follows the service: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused. A stopped service changes nothing here.
                            if (checkItem && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()){
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service only the completed-file check runs, and playback states
                    // are left alone.
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem lastItem = activity.cacheService.getCacheItem(uri);
                                if (lastItem.complete) {
                                    boolean removeFlag =
                                            !cacheEnabled ||
                                                    activity.cacheService == null ||
                                                    uri == null ||
                                                    uri.length() <= 0 ||
                                                    !((new File(activity.cacheService.getFilePath(uri)))).exists();
                                    if (removeFlag) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }

            return (new Boolean(changed));
        }

        /***********************************************************
         * @desc
         * Called when the background thread is cancelled.
         **********************************************************/
        @Override
        protected final void onCancelled() {
        }

        /***********************************************************
         * @desc
         * Refreshes the list if anything changed.
         * @param result boolean
         **********************************************************/
        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and something changed. The
            // Boolean result is unboxed for the test.
            Boolean remove = (Boolean)result;

            if (!isCancelled() && remove && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A receiver of intents from the SetRingtoneService. Used to receive
     * notification of sets that are initiated in the service.
     */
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
     * A receiver of intents from the AudioCacheService. Used to receive
     * notification of events happening during caching operations.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Receives broadcast intents from the AudioCacheService.
         *
         * @param context The context where the intent is running
         * @param intent The intent that was received
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A receiver of intents from the PlaylistManagerService.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives broadcast intents from the playlist manager.
         *
         * @param context The context where the intent is running
         * @param intent The intent that was received
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's playlist, apply the persisted modes,
            // hand it to the service, refresh the list and indicators, and reassign the service
            // when it had no playlist or the same one. Only LOADED then saves, updates the seek
            // bar and restarts blinking; only EXPANDED stops the spinner.
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The playlist manager has loaded the playlist.
                boolean isFirstPlay =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio305641_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Our playlist is now associated with the audio service
                    applyPlaylistToService(playlist);

                    // Refresh the playlist view
                    refreshPlaylistView();
                    // The indicators are reloaded from preferences, which were just copied into
                    // the playlist.
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Save it
                    savePlaylistToFile();

                    // When the service had no playlist or an equivalent one, it receives the new
                    // instance directly with startIndex 0.
                    if (isFirstPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Start updating the seek bar if needed
                    updateSeekBar();

                    // If we are the active playlist and paused, blink the current time.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        // A paused service on this playlist makes the current time start blinking,
                        // as in onServiceConnected.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded - expand it
                openPlaylistManager();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist manager has expanded the playlist.
                boolean isFirstPlay =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));
                // Same adoption steps as LOADED, but the expanded playlist is not saved here;
                // SAVE_AFTER_EXPANDING already asked the manager to write it.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio305641_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Our playlist is now associated with the audio service
                    applyPlaylistToService(playlist);

                    // Refresh the playlist view
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (isFirstPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the refresh spinner
                stopRefreshSpinner();
            } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // PLAYLIST_SAVED needs nothing here. For ERROR, the STATUS extra must hold an
                // exact PlaylistStatus name or valueOf throws, and only ERROR_EXPANDING stops the
                // spinner.
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusText =
                            intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                    if (statusText != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                        switch (status) {
                            case ERROR_EXPANDING:
                                stopRefreshSpinner();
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
