/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks downloaded
 * copies of the tracks. onStart binds both services and registers three broadcast receivers, and
 * onStop undoes all of it, so the service fields are only live between those two calls. The
 * playlist is either built straight from resource arrays in onCreate or loaded and expanded by
 * Audio305580_PlaylistManager, whose broadcasts swap in the new playlist and push it to the
 * service. The service reports state, position and title changes by broadcast, and these are
 * ignored unless the service is playing this activity's playlist. Shuffle and repeat modes are
 * stored in shared preferences and reread whenever they are needed.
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
 * Acts as its own click listener for the panel buttons, its own row-click listener and its own
 * context-menu builder for the playlist rows, so every user action arrives at one of onClick,
 * onItemClick, onCreateTrackContextMenu or onContextItemSelected below.
 */
public class Audio305580 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean initialized = true;

    /**
     * One static instance shared by every Audio305580; only isParentReachable uses it.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Dialog ids for the managed-dialog calls: showDialog(3) puts up the progress dialog whose
     * onPrepareDialog starts the track-info lookup, and showTrackInfo later calls showDialog(2) to
     * show the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These codes serve three roles at once: context-menu group ids in onCreateTrackContextMenu,
     * request codes for the storage permission prompt, and the keys that checkSaveTrackPermission
     * and onRequestPermissionsResult map to a RingtoneManager sound type.
     */
    private static final int PENDING_REQUEST_RINGTONE = 1;
    private static final int PENDING_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PENDING_REQUEST_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult checks for it before
     * resuming a pending sound request.
     */
    private static final int CHANGE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * onCreate replaces -1 with ColorResolver.resolve(this) before the first menu or click can
     * read it.
     */
    int themeIndex = -1; // color theme to use - -1 for default
    private int lastRotation = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance = false;

    // Pending request.
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, holds the sound type and row chosen while a permission
     * prompt or the settings screen is open. -1 in both means nothing is pending; every way out of
     * the prompts (OK, Cancel, back, denial, result) resets the pair.
     */
    private int pendingTrackIndex = -1;

    // View elements
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView; // track title view in the seekbar panel
    private TextView currentTimeView; // current playback time view in the seekbar panel
    private TextView totalTimeView; // total track time view in the seekbar panel
    private SeekBar seekBar;
    protected RecyclerView recyclerView;  // list view
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    // Media
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private boolean serviceBound = false; // true after we've bound to AudioService
    /**
     * bindRequested stops onStart and playTrack from binding a second time before
     * onServiceConnected runs; onStop unbinds when either flag is set, even if the connection
     * never completed, and then clears both.
     */
    private boolean bindRequested = false; // true after we've requested to bind to AudioService
    private CacheStatusTask cacheTask; // used to check download status
    private AudioCacheService cacheService; // the cache service is used to cache files
    private boolean cacheBound = false; // whether cache helper service is bound
    private CacheLoader serviceLoader;

    // Persisted status
    private String statusText;

    // Pending items
    private boolean pendingRefresh;

    // Toast notification
    private Toast toast = null;

    // Color theme settings
    private int accentColor = 0xdfffffff;
    /**
     * applyTheme overwrites both colors. accentColor marks active states (play and pause icons,
     * shuffle on, repeat one or all) and tintColor the inactive indicator states.
     */
    private int tintColor = 0xdfffffff;
    private int toolbarColor;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Replaced whenever the playlist manager reports a loaded or expanded playlist; after
     * onServiceConnected it may be the very object the service holds, so changes to it are then
     * seen by the service too.
     */
    private Playlist playlist; // playlist of tracks to play

    // Receivers
    private AudioServiceReceiver audioServiceReceiver; // receiver for notifications from the player service
    private SetRingtoneReceiver ringtoneReceiver; // receiver for notifications from the SetRingtoneService service
    private PlaylistManagerReceiver playlistReceiver;

    // Player settings
    private boolean blinkOn = false; // toggled by the blinker to flash the current time display

    int trackInfoScrollY; // saved scroll position of track info dialog

    /**
     * Texts for the track-info dialog. showTrackInfo fills them, onPrepareDialog copies them into
     * the views, and onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before showDialog(DIALOG_GETTING_TRACK_INFO) and
     * cleared when the lookup ends, fails or is cancelled.
     */
    AudioItem gettingTrackItem;

    /**
     * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream for which showTrackInfo got no metadata; isNewHtml compares
     * against it so the same stream is not looked up again. volatile makes a write from one thread
     * visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable for this screen's resource arrays; when true the playlist
     * goes through the playlist manager, is saved in onStop, and onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is showing; its OK button and cancel both reset it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Set when a playlist expansion starts before the options menu exists; onCreateOptionsMenu
     * then expands the refresh item once it has found it.
     */
    private boolean startProgressWhenReady;
    /**
     * The Handler binds to the thread that constructs the activity, so runnables posted through it
     * touch dialogs on that thread even when a lookup callback arrives elsewhere.
     */
    private final Handler handler = new Handler();

    /**
     * Connection for AudioService. On connect it stores the service, brings the seek bar and
     * indicators up to date and reconciles the activity's playlist with the service's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Takes the service object out of the binder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The seek bar could not be set up before the service existed; this first call enables
            // it when the service is on this playlist.
            setupSeekBar();

            // A paused service means the time label should show steadily instead of flashing.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.stop();
            }

            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    // When the service already holds an equal playlist, the activity takes over
                    // the service's object so both share one current index and playback state. A
                    // non-empty service playlist that differs is left untouched.
                    if (playlist.isSameAs(current)) {
                        playlist = current;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(current);
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given this activity's
                    // playlist without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // pendingRefresh is true only on a fresh launch (no saved state). The first bind
                // then starts track 0, and clearing the flag stops refreshList from starting it a
                // second time. As in refreshList, a service playing or paused on this same playlist is left
                // alone.
                if (pendingRefresh) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }

            // Indicators are drawn from the stored preferences rather than from the service, so
            // they match what onClick will toggle next.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; the audioService field keeps its value until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Selects the cache file that this activity's download entries are kept in.
            cacheService.switchCache("Audio305580_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // All cache references are dropped, so later code falls back to starting
            // AudioCacheService with intents.
            cacheBound = false;
            serviceLoader = null;
            cacheService = null;
        }
    };

    /**
     * Turns service broadcasts into panel updates: play/pause button, seek bar, time labels, track
     * title and row states.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Broadcasts that concern another playlist are dropped, so playback started from a
            // different screen never changes this panel.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // While preparing, the title is taken from the service, the pause button is
                    // shown, the time label starts flashing and the bar is reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // setupSeekBar rereads the duration now that the track is loaded and
                        // restarts the one-second progress updates.
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.stop();
                        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
                        break;

                    case Stopped:
                        // onStop clears seekBar, so a Stopped broadcast after a restart may find
                        // it null and has to look it up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A real track name is blanked on stop, but the no-track message is kept
                        // on screen.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;
                }

                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Row views show per-track state, so every state change redraws the whole list.
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int milliseconds = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                    // The bar's maximum is the duration in milliseconds (set in setupSeekBar), so
                    // the position extra can be used as progress unchanged.
                    seekBar.setProgress(milliseconds);
                    setCurrentTime(TimeFormatter.format(milliseconds));
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                // An empty title falls back to the no-track text. While stopped, a non-empty title
                // is blanked unless the panel already shows no-track, the same rule as in the
                // Stopped case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(intentAction)) {
                // Errors are shown in the title slot; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Handles Audio305580_PlaylistManager results: installs a loaded or expanded playlist, falls
     * back to expanding when nothing could be loaded, and stops the refresh spinner after an
     * expansion ends, with or without a playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds one equal to the old playlist, and only then is the new
                // playlist pushed to it below.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Modes come from the preferences, so a playlist file written under other modes
                // still follows the user's current choice.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                //load the playlist saved in the playlist file
                Playlist loadedPlaylist = Audio305580_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist; //assign the locally loaded playlist to the playlist variable
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist moves the service's current track and playback state onto the
                    // new playlist before the list is redrawn.
                    applyPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Writes the loaded playlist back with the current modes; the manager receives
                    // it through setCurrentPlaylist.
                    savePlaylistFile();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    setupSeekBar();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) blinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Nothing usable was loaded, so the playlist is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio305580_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not a playlist arrived, so the spinner never keeps running after
                // an expansion ends.
                collapseRefreshAction();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305580.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String errorStatus = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING leads to any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index >= 0) {
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each menu entry uses its group id as the action and its item id as the row position;
        // onContextItemSelected reads both back. Group 6 is track info, 1 to 3 set system sounds,
        // 4 shares.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    // A null item still gets a menu with a generic title, but without the
                    // track-info entry.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone option is only offered on devices with a phone radio.
                if (ringtoneEnabled && isPhoneDevice()) {
                    menu.add(PENDING_REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(PENDING_REQUEST_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(PENDING_REQUEST_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every entry built in onCreateTrackContextMenu carries the row position as its item id,
        // which is why the id is used as a position here.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case PENDING_REQUEST_RINGTONE:
                    if (ringtoneEnabled) {
                        // Setting a system sound needs two grants in turn: write-settings first,
                        // then storage. Without write-settings the user is sent to the settings
                        // screen, and onActivityResult resumes with checkSaveTrackPermission.
                        if (canWriteSettings())
                            checkSaveTrackPermission(PENDING_REQUEST_RINGTONE, position);
                        else requestWriteSettingsPermission(PENDING_REQUEST_RINGTONE, position);
                    }
                    break;

                case PENDING_REQUEST_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            checkSaveTrackPermission(PENDING_REQUEST_NOTIFICATION_SOUND, position);
                        else
                            requestWriteSettingsPermission(PENDING_REQUEST_NOTIFICATION_SOUND, position);
                    }
                    break;

                case PENDING_REQUEST_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            checkSaveTrackPermission(PENDING_REQUEST_ALARM_SOUND, position);
                        else requestWriteSettingsPermission(PENDING_REQUEST_ALARM_SOUND, position);
                    }
                    break;

                case 4: //share
                    if (shareEnabled) {
                        // The share text comes from buildNowPlayingText, so it names the track,
                        // its artist, album and year where present, and its URL for remote items.
                        Intent intent = null;
                        String text;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorResolver.resolve(this, themeIndex));
                                }
                                //share the audio title
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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

                case 6: //track info
                    if (playlist != null) {
                        AudioItem radioItem = playlist.getItem(position);
                        if (radioItem != null) {
                            radioItem.type.isLiveStream();

                            // The lookup itself starts in onPrepareDialog, which reads
                            // gettingTrackItem when the progress dialog is shown.
                            gettingTrackItem = radioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Groups 11 to 19 carry cache and playback actions for a row. With the cache
                // service bound the call goes straight to it; otherwise an intent starts
                // AudioCacheService with the same request.
                case 11: //download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) { //don't download live streams
                                    if (cacheService != null) {
                                        // The third argument matches the AUTOPLAY extra of the
                                        // intent path below: true here, false for a plain download
                                        // in group 12.
                                        cacheService.downloadItem(audioItem.uri, false, true);
                                    } else {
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
                    }
                    break;

                case 12: //download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) { //don't download live streams
                                    if (cacheService != null) {
                                        cacheService.downloadItem(audioItem.uri, false, false);
                                    } else {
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

                case 13: //cancel
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; there is no intent fallback.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both start the row's track.
                case 14:
                {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 15: //play
                {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 16: //pause
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause and stop only act on the row that is the current track of the
                            // playlist the service is playing; for any other row nothing happens.
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);

                                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 17: //stop
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);

                                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 18: //restart
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean changed = false;

                            // Restart seeks to zero when the row is the current playing track.
                            // With the cache bound the item's cached size is also reset to zero,
                            // and the list is redrawn only if one of these happened.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(position), 0);
                                }

                                changed = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(position), 0);
                                    changed = true;
                                }
                            }

                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: //delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deleting goes to the bound service when present, otherwise to an
                            // intent for AudioCacheService.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every handled group, including ones whose conditions failed, reports the item as
            // consumed.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Before API 23 write-settings is granted at install time, so only newer systems need the
     * runtime check.
     */
    private boolean canWriteSettings() {
        boolean granted;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        } else granted = true;

        return granted;
    }

    /**
     * Stores the pending pair, then either asks for storage permission, whose answer arrives in
     * onRequestPermissionsResult under the same code, or, when it is already granted, sets the
     * sound at once and clears the pair.
     */
    private void checkSaveTrackPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale when the user declined before; the request is then
            // made only after the user confirms.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still equals requestCode here, because any
                                // new request would have replaced the dialog's purpose.
                                ActivityCompat.requestPermissions(Audio305580.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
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
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps request code to sound type: 1 ringtone, 2 notification, 3 alarm.
            switch (requestCode) {
                case PENDING_REQUEST_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PENDING_REQUEST_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PENDING_REQUEST_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the write-settings screen for this package; onActivityResult checks the grant on
     * return and continues the pending request or drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        startActivityForResult(intent, CHANGE_SETTINGS_PERMISSION_REQUEST_CODE);
                    }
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
     * Callers only pass the three RingtoneManager types; any other value throws.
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
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 means no swatch color: the accent is then taken from the toolbar theme's primary color,
     * and kept unchanged if the theme attribute does not resolve. The tint is the theme's
     * secondary color given the accent, or the accent itself when there is no theme.
     */
    private void applyTheme(int accent) {
        if (accent != -1) {
            accentColor = accent;
        } else {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }

        tintColor = accentColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        // Play, pause, title, times, previous and next get the accent; the shuffle and repeat
        // indicators start with the tint until their update methods recolor them by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(accentColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(accentColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(accentColor);
    }

    /**
     * Hands newPlaylist to the service while keeping the service on the track it is playing. If
     * the service holds a different, unrelated playlist, the method returns without touching the
     * service.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();

                // When the service's playlist does not match the activity's, the current track has
                // to be carried over by hand.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = currentPlaylist.getCurrentIndex();
                    // The stored index is trusted only if it still points at the service's current
                    // item; otherwise the item is searched by identity and then by URI. Example:
                    // service playing the item at 5 but index says 4, so indexOf finds 5 and the
                    // new playlist gets index 5.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        } else index = -1;
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the live state so the rows of the new playlist show playing or paused
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the mode to the service, the playlist, the indicator and the preferences; a toast
     * appears only for a non-empty status, so menu choices (null) are silent and button presses
     * announce the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // One named preferences file holds both modes, under the keys REPEAT_MODE and
        // PLAYLIST_MODE; loadRepeatMode and loadShuffleMode read the same file.
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so an immediate loadRepeatMode already sees the new
                // value.
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) showToast(status);
    }

    /**
     * Returns the stored mode, OFF when none is stored. valueOf throws on a stored name that is
     * not a constant; the fallbacks below only run when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Sets the mode on both the activity's and the service's playlist and shuffles each when
     * turning shuffle on. Turning shuffle off only changes the mode field; the current order is
     * kept.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its order differs from the one just
                // shuffled above, so when the two hold the same order the service's copy is not
                // shuffled a second time. No playlist of our own counts as different.
                boolean differentTracks = playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true;
                if (differentTracks) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) showToast(status);
    }

    /**
     * Returns the stored mode, SEQUENTIAL when none is stored, with the same fallbacks as
     * loadRepeatMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back and outside touches so no path leaves a request pending.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Marks the track current, pushes the playlist to the service and sends a play intent with
     * TRACK_INDEX. Nothing happens without an adapter item at that index or without a service
     * reference.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the cached view makes setupSeekBar take the new title from the service.
                trackTitleView = null;

                // After a disconnect the service reference can still be set while the binding is
                // gone, so the play intent is also used to bind again.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    setupSeekBar();
                }
            }
        }
    }

    /**
     * statusText is what onSaveInstanceState keeps and the broadcast handlers compare against the
     * no-track text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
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

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Each tick flips the time label between visible and invisible; the Preparing and Stopped
     * states start it, Playing and Paused stop it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            //blink the current time indicator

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
     * Copies the service position into the bar and label, then schedules itself one second later
     * for as long as the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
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

                    if (audioService.isPlaying()) {//update only if the music is playing
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Always looks the bar up again, since onStop clears it. The bar is enabled only while the
     * service plays this playlist; its maximum is the track duration in milliseconds, so positions
     * can be used as progress directly.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) { //only reset the current title if it's not currently set
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position yet; the label then reads 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalDuration = audioService.getDuration();

                    // -1 means the duration is unknown, shown as 0:00.
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek, and only while the service is on this playlist;
                    // programmatic setProgress calls pass fromUser false and so never cause a
                    // seek.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's actual state whenever the bar is set up.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when the service holds a playlist equal to this activity's; most panel updates
     * depend on it.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist;

        if (audioService != null && playlist != null) {
            Playlist services = this.audioService.getPlaylist();

            playingPlaylist = playlist.isSameAs(services);
        } else playingPlaylist = false;

        return playingPlaylist;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE only recolors the icon with the accent; the other modes reset the icon and
            // use the tint.
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            switch (mode) {
                case OFF:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain
                // repeat icon and differ in color.
                case ONE_TRACK:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A single toast is reused, so quick repeated presses replace its text instead of queueing one
     * toast per press.
     */
    private void showToast(String text) {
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
     * The playlist is handed to the manager through the static setCurrentPlaylist before the
     * service starts, because the intent only carries the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305580.PlaylistManager.action.SAVE", null, this, Audio305580_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305580_playlist.json");

        Audio305580_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Creates the adapter on first use and swaps the playlist afterwards, then scrolls to the row
     * saved by savePreferences.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305580));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            // Restore state such as previous list position
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // On a fresh launch, track 0 starts when the service is stopped or paused on another
            // playlist. The flag is cleared only if the service is known; otherwise
            // onServiceConnected does the same check.
            if (pendingRefresh) {
                if (playlist != null && audioService != null) {
                    boolean matches = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the playlist's playback state and
     * current index. getPreferences uses a file private to this activity, separate from the file
     * that holds the modes.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) position = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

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
     * Without a TelephonyManager the device is treated as a phone; otherwise any phone type except
     * NONE counts.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            isPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return isPhone;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row, not a live stream, and a
     * phone radio when a ringtone is asked for. Only when all pass does SetRingtoneService receive
     * the item, its folder and the sound type.
     */
    private void setAsSound(int position, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The pause button shows only when asked for and the service is on this playlist, so playback
     * of another playlist never shows it; exactly one of the two buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (showPause && isPlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, then appends the URL for
     * remote items. Example: title "Track 1", no artist, album "Album A" gives "Track 1 (Album
     * A)". Without a title the URI alone is used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title;
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (audioItem.hasUrl()) {
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    title = audioItem.uri;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }

        // The result is always wrapped in the listening_to string, even when the inner text is
        // empty.
        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Expands the refresh item when the menu exists; otherwise the request is kept and
     * onCreateOptionsMenu expands it later.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Runs a pass over the playlist in the background, bringing cache entries in line with the
     * files on disk and the service's playback, and returns true when any entry changed. It reads
     * everything through the activity field, which must be assigned before execute; onStop cancels
     * it.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio305580 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // With isCacheEnabled false, exists stays false, so every entry marked complete is
                // marked incomplete.
                boolean cleanup = CachePreferences.isCacheEnabled();
                // When auto-download is on, queued downloads are started again.
                boolean resume = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Row states are matched against the service's current item only when the
                    // service plays this playlist.
                    boolean matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used so no row
                    // counts as the current track.
                    AudioItem currentAudioItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int listItems = activity.playlist.size();
                    for (int i = 0; i < listItems && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean sameTrack = audioItem.isSameAs(currentAudioItem);

                            if (activity.cacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                if (cacheItem.complete) {
                                    boolean exists = false;
                                    if (cleanup) {
                                        if (activity.cacheService != null) {
                                            if (path != null) {
                                                if (path.length() > 0) {
                                                    String cachePath = activity.cacheService.getFilePath(path);
                                                    File file = new File(cachePath);
                                                    exists = file.exists();
                                                } else exists = false;
                                            } else exists = false;
                                        } else exists = false;
                                    }
                                    if (!exists) {
                                        activity.cacheService.setItemComplete(path, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                if (resume && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(audioItem.uri, false, false);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) && (!matches || !sameTrack)) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (matches && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no playback states are changed.
                    int listItems = activity.playlist.size();
                    for (int i = 0; i < listItems && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String path = audioItem.uri;

                            if (activity.cacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                if (cacheItem.complete) {
                                    boolean exists = false;
                                    if (cleanup) {
                                        if (activity.cacheService != null) {
                                            if (path != null) {
                                                if (path.length() > 0) {
                                                    String cachePath = activity.cacheService.getFilePath(path);
                                                    File file = new File(cachePath);
                                                    exists = file.exists();
                                                } else exists = false;
                                            } else exists = false;
                                        } else exists = false;
                                    }
                                    if (!exists) {
                                        activity.cacheService.setItemComplete(path, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();

            // Rows are redrawn only when something changed and the task was not cancelled in the
            // meantime.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int defaultBackground, int swatchColor) {
        // -1 means there is no toolbar background; the controls then keep their own background.
        if (defaultBackground != -1) {
            toolbarColor = defaultBackground;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(swatchColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305580_activity_title);

        // The controls are inflated into the stub; with NO_ID the inflated root keeps the id given
        // in its own layout.
        ViewStub musicControlsLayout = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsLayout != null) {
            musicControlsLayout.setLayoutResource(R.layout.music_controls);
            musicControlsLayout.setInflatedId(View.NO_ID);
            View inflatedPane = musicControlsLayout.inflate();
            if (inflatedPane == null) {
                musicControlsLayout.setVisibility(View.GONE);
            }
        }

        // All panel buttons report to onClick, which tells them apart by view id.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // The layout manager is kept in a field because savePreferences and refreshList read and
        // restore the scroll position through it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ColorResolver.resolve(this);
        }

        // True when the saved state had a pending or open track-info dialog; the playlist is then
        // loaded at once instead of waiting out the cache age.
        boolean playlistRestored = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            playlistRestored = gettingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch with no saved state starts track 0 automatically.
        pendingRefresh = savedInstanceState == null;

        // While the manager is already loading or expanding, no second load is started; its
        // broadcast will deliver the playlist.
        boolean isLoading = Audio305580_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305580_track_types, R.array.Audio305580_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 1000 * 60 * 60 * 24 = 86,400,000 ms, passed to the manager as the maximum age of
                // the saved playlist file.
                long maxAge = 1000 * 60 * 60 * 24; //24 hours in milliseconds
                if (showingTrackInfo || playlistRestored) maxAge = 0; //always run if needed to restore any state

                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305580.PlaylistManager.action.LOAD", null, this, Audio305580_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305580_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // Playlists that need no expansion are built right away from the four resource
                // arrays and shown without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio305580/playlist_788346_504518_305580";
                builder = builder.addTracks(this,
                        R.array.Audio305580_track_files,
                        R.array.Audio305580_track_titles,
                        R.array.Audio305580_track_descriptions,
                        R.array.Audio305580_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // With saved state the flags were already restored above; only a fresh start while the
            // manager is busy recomputes them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio305580_track_types, R.array.Audio305580_track_files);
            }

            // An expansion in progress keeps the refresh spinner running.
            if (Audio305580_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys now change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colors come from the theme until onToolbarSwatchReady supplies a swatch.
        applyTheme(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds the player and cache services and registers the receivers, undone in onStop.
        // Binding is asynchronous, so the service fields stay null until the connections call
        // back.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound records that the bind was accepted, not that the service is connected;
            // cacheService stays null until onServiceConnected.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, so registrations always pair up.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305580.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305580.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305580.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Usually runs before the service connects, which leaves the bar disabled until
        // onServiceConnected sets it up.
        setupSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is stored here so refreshList can restore it on the next start.
        savePreferences();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) AdManager.refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // No save is started while the manager is already saving or expanding this playlist.
        if (playlistExpandable && !Audio305580_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when the connection is still pending, since bindService was called.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Views are cleared so the next setup looks them up again instead of using stale
        // references.
        trackTitleView = null;
        seekBar = null;

        // Stops the spinner; onCreate or onCreateOptionsMenu restarts it if the manager is still
        // expanding.
        collapseRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        if (blinker != null) blinker.stop();

        // The service reference is only cleared here; onStop just unbinds.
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305580_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, the pending sound request goes on to the storage
        // permission step if write-settings is now granted, and is dropped otherwise.
        if (requestCode == CHANGE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkSaveTrackPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 map to ringtone, notification and alarm; a denial just drops the
        // request. The pending pair is cleared for every code, including ones passed to super.
        switch (requestCode) {
            case PENDING_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PENDING_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PENDING_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves the track-info state and flags that onCreate reads back; the dialog's scroll position
     * is read from the live view only while it is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // keep the item whose track info is being fetched, so the request can be repeated after a restart
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Managed dialogs are created once per id until removeDialog; onPrepareDialog then runs on
     * every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog, so the next
                        // request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            case DIALOG_TRACK_INFO:
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its widgets.
                trackInfoView = LayoutInflater
                        .from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create()
                ;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * True for a non-null URI other than the last one that gave no metadata; null is never new.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = html != null && !html.equals(lastBadHtml);
        return newHtml;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Fills each section from the saved strings and hides the heading, line and text
                // of every empty section, so a track with only a description shows just that part.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View headingLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (headingLine != null) headingLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    headingLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (headingLine != null) headingLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    headingLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (headingLine != null) headingLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (headingLine != null) headingLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    headingLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it happens after the dialog has been laid
                            // out; before that the saved offset could not be reached.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (headingLine != null) headingLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                // Starts the lookup that fits the item: a stream task for live streams, an asset
                // task for bundled files, a remote task otherwise. Each ends in showTrackInfo,
                // which removes this dialog.
                final AudioItem audioItem = gettingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream that already gave no metadata is not queried again; its dialog
                        // shows at once with empty metadata.
                        if (isNewHtml(audioItem.uri)) {
                            gettingTrackItem = audioItem;
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(new Audio305580TrackCallback(this, audioItem));
                            trackInfoTask = streamTask;
                            streamTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        gettingTrackItem = audioItem;
                        TrackInfoListener listener = new Audio305580TrackInfoListener(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                // Asset paths are relative to the playlist folder. Example: folder
                                // "Audio305580/playlist_788346_504518_305580" and uri "001.mp3"
                                // give "Audio305580/playlist_788346_504518_305580/001.mp3".
                                String assetPath = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(afd);
                            } catch (IOException ioException) {
                                ioException.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            String message = getString(R.string.error_could_not_get_selected_item, audioItem.title);

                                            Toast.makeText(Audio305580.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Without an item, for example after a restore that lost it, the dialog is
                    // simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Called when a lookup finishes, possibly from another thread, so the dialog work is posted to
     * the handler. The task and item are cleared at once so no other code treats the lookup as
     * running.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackInfo) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newLine = System.getProperty("line.separator");

                    // Compared by reference with TrackMetadata.empty(), so only that exact object
                    // counts as no data.
                    if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
                        if (trackInfo.getSongTitle().length() > 0) {
                            // The stream's current song is placed under the item title, separated
                            // by a blank line.
                            trackInfoTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A status of 0 means offline; any other value means online.
                        String statusText = trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

                        trackInfoShoutcast = statusText +
                                newLine + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections; only title, the stream details and the description can show.
                    trackInfoYear = "";
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream that gave no metadata is remembered, so its next request skips
                    // the lookup.
                    if ((trackInfo == null || trackInfo == TrackMetadata.empty()) && isNewHtml(audioItem.uri)) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Repeat choices need a playlist; shuffle choices set the mode and then report the item
        // unhandled, so super also receives them.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh: {
                // The list position is saved first, so the rebuilt list scrolls back to it.
                savePreferences();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share: {
                String text = "";

                // With a loaded track the text is the service's now-playing text (unless it is the
                // no-track message) plus the URL for remote items; without one it comes from the
                // playlist's current item; failing both, the activity title is used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        if (currentAudioItem.hasUrl()) {
                            if (text.length() > 0) text += " ";
                            text += currentAudioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, getString(R.string.Audio305580_activity_title));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
            }
            break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int menuItemId;

                // The checked entries follow the stored modes, so the menu agrees with the
                // indicators.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleOption = shuffleMenu.findItem(menuItemId);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int menuItemId;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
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

                MenuItem repeatOption = repeatMenu.findItem(menuItemId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is off the item is removed entirely rather than hidden.
        if (shareMenuEnabled) {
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

        // The refresh item is kept only for expandable playlists. refreshMenuItem is captured so
        // updateRefreshAction can expand it, and a deferred request is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play pushes the playlist and sends its current index, or 0 when there is no
            // playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, previous and next are sent to it;
                // otherwise only the local current index moves and the list is redrawn without
                // starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, the repeat button cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back, each with a toast.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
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
                }
            }
        }
    }

    /**
     * Publishes an empty playlist carrying folder, source, modes and owner through
     * setCurrentPlaylist, then asks the manager to add the tracks from the resource arrays and
     * save the file; PlaylistManagerReceiver handles the outcome.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305580.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305580_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio305580/playlist_788346_504518_305580";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio305580_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305580_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305580_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305580_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305580_track_types);

        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305580_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Starts the refresh spinner, or keeps the request until the menu is created.
        updateRefreshAction();
    }
}
