/*
 * Drives a playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and forwards play, pause, stop, skip, shuffle and repeat requests to a bound
 * AudioService, mostly by sending it intents. onStart binds the audio and cache services and
 * registers three broadcast receivers, and onStop unbinds and unregisters them. Expandable
 * playlists are loaded or expanded by Audio305565_PlaylistManager, which hands the result back
 * through its static current playlist plus PLAYLIST_* broadcasts. Shuffle and repeat modes live in
 * shared preferences and are reapplied to each playlist taken from the manager. Context-menu
 * choices lead to setting a system sound, sharing, caching, playback control or a track-info
 * dialog.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

public class Audio305565 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean showFirstRun = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached for the "material" style.
     */
    private static ParentChecker navigationChecker = new ParentChecker();

    /**
     * Handles the playlist manager's results. It is registered in onStart and unregistered in
     * onStop, so results that arrive while the screen is stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed before the field is replaced. It is true when the service has no playlist
            // or holds one with the same identity as this screen's, and only then is the service
            // moved to the new list. Without a service it is false, so audioService is not
            // dereferenced below when null.
            boolean isPlayingList = true;
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (audioService == null) {
                    isPlayingList = false;
                } else {
                    Playlist service = audioService.getPlaylist();
                    isPlayingList = service == null || service.isSameAs(playlist);
                }
                // The stored modes are read before the new list is taken, so whatever modes the
                // manager's playlist carries are replaced by the user's last saved choice.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager publishes its result through a static field rather than the intent.
                // A null result leaves the screen unchanged.
                Playlist newPlaylist = Audio305565_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and playback state into the new list
                    // when both lists have the same identity, and hands the list to the service;
                    // see applyPlaylist.
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded list is written back through the manager. The expanded branch
                    // below skips this because expandPlaylist already asks the manager to save
                    // after expanding.
                    savePlaylistToFile();
                    if (isPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();
                    // Restarts the blinking elapsed time, as the Paused case in
                    // AudioServiceReceiver does, when the service is paused on this list.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Falls back to building the list from the track resource arrays. expandPlaylist
                // also starts the refresh animation, which the EXPANDED branch and the
                // ERROR_EXPANDING status stop.
                expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the loaded case, without the save and the seek bar setup. The
                // animation is stopped whether or not the manager produced a playlist.
                if (audioService == null) {
                    isPlayingList = false;
                } else {
                    Playlist service = audioService.getPlaylist();
                    isPlayingList = service == null || service.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio305565_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The extra carries a PlaylistStatus name; valueOf throws
                    // IllegalArgumentException for a name outside the enum. Only ERROR_EXPANDING
                    // has an effect here.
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

    }

    /**
     * Tint for the transport controls, time labels and enabled mode indicators. applyToolbarTheme
     * sets it, and the indicator updaters read it.
     */
    private int activeColor;
    private boolean alarmMenuEnabled;
    /**
     * Toggles the elapsed-time label on and off while playback is paused. It is started on Paused
     * and stopped on Preparing, Stopped, Playing and in onDestroy.
     */
    private BlinkTimer blinker;
    /**
     * Visibility that the next blink tick applies. It flips on every tick.
     */
    private boolean blinkOn;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart, so it can be true before onServiceConnected
     * has filled cacheService. Code that uses the cache service therefore checks cacheService
     * itself for null.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheStatusTask cacheStatusTask;
    private ServiceConnection cacheServiceConnection;
    private ServiceConnection audioServiceConnection;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;
    private View trackInfoView;
    private final Handler handler;
    /**
     * Track position waiting for a permission before it can become a ringtone, notification or
     * alarm sound. -1 here and in pendingRequestCode means nothing is pending.
     */
    private int pendingItemIndex;
    /**
     * 1, 2 or 3 for ringtone, notification and alarm. The same numbers serve as context-menu group
     * ids and as permission request codes.
     */
    private int pendingRequestCode;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    /**
     * Together with serviceStartRequested, this keeps onStart from binding twice and tells onStop
     * whether there is a binding to undo.
     */
    private boolean serviceBound;
    private boolean serviceStartRequested;
    private boolean shareMenuEnabled;
    private boolean shareMenuVisible;
    private int toolbarColor;
    private Toast toast;
    /**
     * Scroll offset of the track-info dialog's description. It is saved only while the dialog is
     * showing and restored with a post once the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog (id 2). These fields survive recreation through the
     * saved-state bundle, and an empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched behind progress dialog 3. If one is restored from
     * saved state, onCreate asks for a fresh playlist load with a max age of zero.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last track whose lookup gave no metadata. A later request for the same live
     * stream skips the network task and opens the dialog from the item alone. The field is written
     * inside a posted runnable and read in onPrepareDialog.
     */
    volatile String lastBadHtml;
    private int inactiveColor;
    /**
     * Whether the track resource arrays need expansion by the manager. It chooses between the
     * manager path and a direct build in onCreate, and it decides whether onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * True only for a launch without saved state. It is cleared by whichever of refreshList and
     * onServiceConnected first sees both a playlist and a service, so track 0 is auto-started at
     * most once.
     */
    private boolean needsInitialLoad;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is requested before the refresh menu item exists.
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu. It is only set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up. onPrepareDialog fills the dialog only when this is
     * set, and both of the dialog's exits clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader pendingDialog;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Resource id resolved once in onCreate by ColorResolver; -1 until then. It supplies the
     * fallback name in the share text and in the no-track-info toast.
     */
    int fallbackTitleId;
    private TextView trackTitleView;
    /**
     * Last text put in the track title, kept even when the view is missing. It is saved across
     * recreation and compared with no_track to decide whether a stopped service blanks the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Replaced in onStart by the stored default play mode.
     */
    private PlayerType playerType;

    /**
     * Defaults, both service connections and the blink timer are created here, so they exist
     * before any lifecycle callback runs. 0xdfffffff is the starting value for both colours until
     * applyToolbarTheme replaces it.
     */
    public Audio305565() {
        toast = null;
        fallbackTitleId = -1;
        inactiveColor = activeColor = 0xdfffffff;
        pendingRequestCode = -1;
        pendingItemIndex = -1;
        playerType = PlayerType.STREAM;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareMenuVisible = true;
        blinkOn = false;
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to ServiceBinder, and the service instance is taken from its
                // reference.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                // The seek bar is set up again now that the service's position and duration can be
                // read.
                setupSeekBar();
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                // Reconciles the two lists. A service with no list or an empty list gets this
                // screen's list without autoplay. A service holding a list with the same identity
                // keeps its own instance, which replaces the field and the adapter's list so rows
                // show the service's index and state. A service on a different list is not
                // changed.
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
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // First launch only, when there is no saved state. Track 0 starts once, and
                    // the flag is cleared so a later reconnect does not restart it. As in
                    // refreshList, a service playing or paused on this same playlist is left alone.
                    if (needsInitialLoad) {
                        if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                            playTrack(0);
                        }
                        needsInitialLoad = false;
                    }
                }
                updateShuffleIndicator(loadShuffleMode());
                updateRepeatIndicator(loadRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared. audioService keeps its old reference until onDestroy.
                serviceBound = false;
            }

        };
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheServiceBound = true;
                cacheService.switchCache("Audio305565_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Cache references are dropped so later calls take the intent path to
                // AudioCacheService instead of calling a disconnected instance.
                cacheServiceBound = false;
                pendingDialog = null;
                cacheService = null;
            }

        };
        // The Handler uses the looper of the thread that constructs the activity, the main thread.
        // That lets showTrackInfo and the lookup failure paths post UI work from other threads.
        handler = new Handler();
        // Each tick flips the elapsed-time label between visible and invisible; BlinkTimer decides
        // when ticks happen.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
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
        displayRotation = -1;
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the audio service's
     * playback state for every track. It returns whether rows need redrawing. The activity field
     * must be set before execute, because doInBackground reads all its state through it.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio305565 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataSetChanged;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cleanCache = CachePreferences.isCacheEnabled();
                boolean fillCache = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current item is looked up only when the service plays this list.
                    // Otherwise AudioItem.empty() is used in the comparisons below.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentPlaylistItem = isCurrentPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    dataSetChanged = false;
                    // The loop also checks isCancelled, so onStop's cancel ends the pass between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameAs(currentPlaylistItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // a cached entry is dropped unless cleanup is on and its file is still there
                                if (cacheItem.complete && !(cleanCache && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setItemComplete(uri, false);
                                    dataSetChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED entry starts downloading when
                                // its item is cacheable and not a live stream.
                                if (fillCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.downloadItem(item.uri, false, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !current) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }
                            // The current item's marker follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the marker is
                            // left as it is.
                            if (isCurrentPlaylist && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        dataSetChanged = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        dataSetChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the completeness check of the branch above
                    // runs.
                    int count = activity.playlist.size();
                    dataSetChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)
                                    && activity.cacheService.getCacheItem(uri).complete
                                    && !(cleanCache && activity.cachedFileExists(uri))) {
                                activity.cacheService.setItemComplete(uri, false);
                                dataSetChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
                dataSetChanged = false;
            }
            return new Boolean(dataSetChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. The adapter is redrawn only when the pass changed something
            // and was not cancelled.
            Boolean dataSetChanged = (Boolean) result;
            if (!isCancelled()) {
                if (dataSetChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
     * Registered in onStart for the two result actions of SetRingtoneService.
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
     * Applies playback broadcasts to the controls. Every broadcast is ignored unless the service
     * is playing this screen's list, so another screen's playback does not move this seek bar or
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    String stateName = intent.getStringExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // A missing state extra gives null, which valueOf rejects with an exception.
                    AudioService.PlaybackState state = AudioService.PlaybackState
                            .valueOf(stateName);
                    switch (state) {
                        // Preparing shows the pause button and the new title, and resets the
                        // position to zero before the track has a duration.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets position and buttons. It blanks the title unless the
                        // title already reads no_track. For example, statusText "T" becomes "",
                        // while statusText equal to no_track is kept.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every STATE_CHANGED broadcast, whatever the state, redraws all rows.
                    // recyclerView must already exist here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    if (seekBar != null) {
                        // The value goes straight into the seek bar. Its max is the service's
                        // duration from setupSeekBar, so both are in the service's time unit.
                        int pos = intent.getIntExtra(
                                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String text = intent.getStringExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text is blanked while the
                    // service is stopped and the title does not already read no_track, matching
                    // the Stopped case above.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService
                                .getState() == AudioService.PlaybackState.Stopped && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED"
                        .equals(action)) {
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR"
                        .equals(action)) {
                    String errorMessage = intent.getStringExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    // A null message leaves the title unchanged.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }

    }

    /**
     * Builds the share text for a track. If there is no title, the uri is used. Otherwise the
     * title is followed by the non-empty album, artist and year in brackets, and then the uri if
     * it can be shared. Example: title "A", album "S", year "H", no artist, shareable uri "u"
     * gives "A (S, H) u". The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String audioDesc;
        if (item == null || item.title == null || item.title.length() <= 0) {
            if (item == null || item.uri == null || item.uri.length() <= 0) {
                audioDesc = "";
            } else {
                audioDesc = item.uri;
            }
        } else {
            audioDesc = item.title;
            boolean hasSeries = item.album != null && item.album.length() > 0;
            boolean hasGuests = item.artist != null && item.artist.length() > 0;
            boolean hasHost = item.year != null && item.year.length() > 0;
            if (hasSeries || hasGuests || hasHost) {
                String part = audioDesc + " (";
                if (hasSeries) {
                    part = part + item.album;
                    if (hasGuests) {
                        part = part + ", " + item.artist;
                    }
                    if (hasHost) {
                        part = part + ", " + item.year;
                    }
                } else if (hasGuests) {
                    part = part + item.artist;
                    if (hasHost) {
                        part = part + ", " + item.year;
                    }
                } else if (hasHost) {
                    part = part + item.year;
                }
                audioDesc = part + ")";
            }
            if (item.hasUrl()) {
                if (audioDesc.length() > 0) {
                    audioDesc = audioDesc + " ";
                }
                audioDesc = audioDesc + item.uri;
            }
        }
        return getString(R.string.listening_to, audioDesc);
    }

    /**
     * Hands the playlist given as service to the audio service, with no effect when either is
     * null. If the service already holds a list, the new one inherits its playback state. When the
     * old list does not match this screen's list but has the same identity as the new one, the
     * current track index is carried over as well. When the identities differ, the method returns
     * without touching the service.
     */
    private void applyPlaylist(Playlist service) {
        if (audioService != null && service != null) {
            Playlist original = audioService.getPlaylist();
            if (original != null) {
                Playlist.prepare();
                if (!original.matches(playlist)) {
                    if (!original.isSameAs(service)) {
                        return;
                    }
                    // The old index is kept if it still points at the service's current item.
                    // Otherwise the item is searched for in the new list, first as an item and
                    // then by uri. Example: old index -1, and the current item found at 6 in the
                    // new list, gives index 6. If neither search finds it, the invalid index
                    // leaves the new list's index unchanged.
                    int currentIndex = original.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem
                            .areSame(original.getItem(currentIndex), audioService.getCurrentItem())) {
                        int position;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = service.indexOf(currentItem);
                            if (position == -1) {
                                position = service.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                        currentIndex = position;
                    }
                    if (service.isValidIndex(currentIndex)) {
                        service.setCurrentIndex(currentIndex);
                    }
                }
                service.playbackState = audioService.getState();
            }
            audioService.setPlaylist(service);
            audioService.startIndex = 0;
        }
    }

    /**
     * Publishes an empty playlist carrying this screen's id and stored modes as the manager's
     * current list, then asks the manager service to fill it from the four track resource arrays
     * and save it to the JSON file. The refresh animation starts here and is stopped by the
     * EXPANDED broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio305565_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio305565/playlist_788346_504518_305565";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Playlist playlist = playlistExpander.build();
        Audio305565_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio305565_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio305565_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio305565_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio305565_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305565_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    private void applyToolbarTheme(int color) {
        // -1 means "no colour given": the active colour is the toolbar theme's primary text
        // colour. If the theme attribute is missing, the previous active colour stays.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = color;
        }
        // The inactive tint starts equal to the active one and is replaced by the theme's
        // secondary colour, derived from the active colour, when the toolbar theme attribute
        // resolves.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId),
                    activeColor);
        }
        // Each view is looked up by id and skipped if the layout lacks it. The shuffle and repeat
        // indicators get the inactive tint here; updateShuffleIndicator and updateRepeatIndicator
        // switch them to the active tint when their mode is on.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        String eventType = "Audio";
        return eventType.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305565_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Maps the three RingtoneManager types to their labels for toasts. Any other value throws
     * IllegalArgumentException; setAsSound is only called with the three constants.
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only a device reporting
     * PHONE_TYPE_NONE is treated as phone-less, and on such a device the ringtone choice is hidden
     * and refused.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A null uri returns false, so a live item without a uri opens the dialog straight from the
     * item.
     */
    private boolean isDifferentFromLastBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Guard used throughout. The service must exist and hold a list with the same identity as this
     * screen's before progress, buttons or seeking follow it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False without a connected cache service or with a null or empty uri; otherwise it checks the
     * cache file path on disk.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. The result code is
        // ignored: permission is re-checked directly, and on success a pending sound request
        // continues to the storage-permission step. Without the permission, the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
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
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            // Play always hands the service this screen's list first, so pressing play here moves
            // the service to this list. It plays the list's current index, or 0 when there is no
            // list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int track;
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    } else {
                        track = 0;
                    }
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                            track);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, it moves the track. Otherwise only the local
                // list's index moves and rows are redrawn, and nothing starts playing.
                if (isPlayingPlaylist()) {
                    startService(
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlayingPlaylist()) {
                    startService(
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Two-state toggle: any mode other than SEQUENTIAL counts as on and switches to
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        boolean itemSelected = true;
        // Context menu items carry the track position as the item id and the action as the group
        // id (see onCreateTrackContextMenu). An id of -1 means no track, and the item goes to the
        // superclass.
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a system sound. With write-settings permission they go on to
                // the storage-permission step. Without it they first send the user to the system
                // settings screen, and onActivityResult resumes the request.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemIndex);
                            break;
                        } else
                            requestWriteSettingsPermission(1, itemIndex);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemIndex);
                            break;
                        } else
                            requestWriteSettingsPermission(2, itemIndex);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemIndex);
                            break;
                        } else
                            requestWriteSettingsPermission(3, itemIndex);
                    }
                    break;
                case 4:
                    // Shares the track's describeTrack text as plain text through an ACTION_SEND
                    // intent. The intent is sent only when an item was found.
                    if (shareMenuEnabled) {
                        String description;
                        int index;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                description = describeTrack(audioItem);
                                if (description.length() == 0) {
                                    index = fallbackTitleId;
                                    description = getString(R.string.listening_to,
                                            ColorResolver.resolve(this, index));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Remembers the item and shows progress dialog 3. onPrepareDialog then starts
                    // the metadata lookup for pendingItem.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Downloads a cacheable, non-live item with autoplay. It calls a connected
                    // cache service directly, or otherwise sends a DOWNLOAD intent that starts
                    // AudioCacheService. Group 12 does the same without autoplay.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a connected cache service; without one the choice does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Groups 16 and 17 pause or stop only when the chosen row is the current item
                    // of the list the service is playing; for any other row they do nothing.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist
                                .isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist
                                .isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playlistNeedsUpdating = false;
                        boolean isCurrentPlaylist = playlist
                                .isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        // For the current track of the playing list, this seeks to the start and
                        // resets the cached size. For any other track, only the cached size is
                        // reset, and only when the cache service is connected.
                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            playlistNeedsUpdating = true;
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemIndex), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemIndex), 0);
                            playlistNeedsUpdating = true;
                        }
                        if (playlistNeedsUpdating) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent delIntent = new Intent(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                delIntent.putExtra(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                        audioItem.uri);
                                startService(delIntent);
                            }
                        }
                    }
                    break;
                default:
                    itemSelected = super.onContextItemSelected(item);
                    break;
            }
        } else {
            itemSelected = super.onContextItemSelected(item);
        }
        return itemSelected;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305565_activity_title);
        // Fills the music_controls stub with the controls layout and hides the stub when nothing
        // was inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID keeps the layout's own root id, so
            // findViewById(R.id.music_controls) still finds the controls later.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // Becomes true when saved state shows a pending lookup or an open dialog, which forces a
        // fresh playlist load below.
        boolean needStartRefresh = false;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (fallbackTitleId == -1) {
            fallbackTitleId = ColorResolver.resolve(this);
        }
        // Keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needStartRefresh = true;
            }
            needStartRefresh = needStartRefresh | showingTrackInfo;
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
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a launch without saved state may auto-start track 0; see refreshList and
        // onServiceConnected.
        needsInitialLoad = savedInstanceState == null;
        // If the manager is already loading, no new request is sent and the result arrives through
        // PlaylistManagerReceiver. The expandable flag is worked out here only on a fresh launch,
        // since a recreated screen restored it.
        if (Audio305565_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio305565_track_types,
                        R.array.Audio305565_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio305565_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305565_track_types,
                    R.array.Audio305565_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // A pending lookup or open dialog asks for maxAge 0, so the saved file counts as
                // too old and the list is reloaded.
                if (showingTrackInfo || needStartRefresh) {
                    maxAge = 0;
                } else {
                    // A saved file younger than this is reused; an older one is reloaded.
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                Intent refreshIntent = new Intent(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager.action.LOAD",
                        null, this, Audio305565_PlaylistManager.class);
                refreshIntent.putExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                        "Audio305565_playlist.json");
                refreshIntent.putExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(refreshIntent);
            } else {
                // A non-expandable list is built straight from the resource arrays and shown at
                // once, with no manager request or broadcast.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio305565/playlist_788346_504518_305565";
                Playlist.PlaylistExpander resourceExpander = playlistExpander
                        .addTracks(this, R.array.Audio305565_track_files, R.array.Audio305565_track_titles,
                                R.array.Audio305565_track_descriptions,
                                R.array.Audio305565_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take its colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling ends the lookup and removes the dialog, so the next
                        // showDialog(3) builds a fresh one. Without a running task, cancelling
                        // only closes it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar whenever it is visible, and removed
        // otherwise.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. Any animation requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lookup is cancelled so its callback does not act on a destroyed screen; the blinker
        // stops and the service reference is dropped.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                // Shuffle choices return false so the superclass also receives the item. Repeat
                // choices do the same only when there is no playlist.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemSelected = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemSelected = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemSelected = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemSelected = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemSelected = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.share:
                String eventName;
                String trackTitle;
                // Share text comes from the service's now-playing text plus the current item's uri
                // when that has a url; otherwise it comes from the local list's current item.
                // Example: now-playing "T" and uri "u" give listening_to("T") + " u". If both are
                // empty, the screen title is shared.
                if (audioService == null || !audioService.hasTrack()) {
                    eventName = "";
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        eventName = describeTrack(playlist.getCurrentItem());
                    }
                } else {
                    String formatString = "";
                    trackTitle = audioService.getNowPlayingText();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle
                            .equals(getString(R.string.no_track)))) {
                        formatString = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (track.hasUrl()) {
                            if (formatString.length() > 0) {
                                formatString = formatString + " ";
                            }
                            formatString = formatString + track.uri;
                        }
                    }
                    eventName = formatString;
                }
                if (eventName.length() == 0) {
                    eventName = getString(R.string.listening_to,
                            getString(R.string.Audio305565_activity_title));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, eventName);
                startActivity(intent);
                break;
            default:
                itemSelected = false;
                break;
        }
        // Anything not handled here is passed on to the superclass.
        return itemSelected || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int modeId;
        // Ticks the shuffle and repeat submenu items that match the stored modes; an unknown
        // repeat mode ticks OFF.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int id;
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                shuffleMenuItem = shuffleMenu.findItem(id);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                switch (loadRepeatMode()) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                repeatMenuItem = repeatMenu.findItem(modeId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, playback state and current index are stored on each pause, for
        // refreshList and a later launch.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the trackInfo fields on every show. Each optional section's
        // heading, line and text are hidden when its value is null or empty, and a missing title
        // shows track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(trackInfoTitle);
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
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
                    View headingView = trackInfoView.findViewById(R.id.album_heading);
                    View lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView detailText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (detailText != null) {
                            detailText.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (detailText != null) {
                            detailText.setText(trackInfoAlbum);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    detailText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (detailText != null) {
                            detailText.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (detailText != null) {
                            detailText.setText(trackInfoYear);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    detailText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (detailText != null) {
                            detailText.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (detailText != null) {
                            detailText.setText(trackInfoShoutcast);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = trackInfoView
                            .findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    detailText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (detailText != null) {
                            detailText.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (detailText != null) {
                            detailText.setText(trackInfoDescription);
                            detailText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it happens after the dialog lays out its
                                // text; before that, the scroll view has nothing to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            // With no item, the dialog removal and the toast are posted to run after this callback
            // returns, and they are skipped if the activity is finishing by then.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (!isFinishing()) {
                                removeDialog(3);
                                Toast.makeText(Audio305565.this, getString(
                                        R.string.no_track_info_short,
                                        ColorResolver.resolve(Audio305565.this, fallbackTitleId)),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            } else if (item.type.isLiveStream()) {
                // A live stream queries the remote server unless its uri last produced no
                // metadata, in which case the dialog opens at once with empty metadata.
                if (isDifferentFromLastBadHtml(item.uri)) {
                    pendingItem = item;
                    StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new Audio305565TrackCallback(this, item));
                    metadataTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, TrackMetadata.empty());
                }
            } else {
                pendingItem = item;
                TrackInfoListener fileInfoListener = new Audio305565TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileInfoListener);
                    metadataTask = assetTask;
                    try {
                        // Asset paths are relative to the playlist folder when it is set. Example:
                        // folder "a" and uri "b.mp3" open "a/b.mp3".
                        String assetFilename = item.uri;
                        String directoryName = playlist != null ? playlist.folder : null;
                        if (directoryName != null && !"".equals(directoryName)) {
                            assetFilename = directoryName + '/' + assetFilename;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    if (!isFinishing()) {
                                        removeDialog(3);
                                        Toast.makeText(Audio305565.this, getString(
                                                R.string.no_track_info_short,
                                                ColorResolver.resolve(Audio305565.this,
                                                        fallbackTitleId)),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // Non-asset, non-live items are read from their uri by RemoteTrackInfoTask.
                    RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(fileInfoListener);
                    metadataTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh the ad on restart.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        Object retainedState;
        retainingInstance = true;
        retainedState = super.onRetainCustomNonConfigurationInstance();
        return retainedState;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while the dialog is showing. Otherwise no offset is
        // saved, and restore falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The play mode is reread on each start, so a change made on another screen takes effect
        // here.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // serviceStartRequested is set before the connection arrives, so a second onStart does not
        // bind again. onStop unbinds in either case.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent serviceIntent = new Intent(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
                    0);
            bindService(serviceIntent, audioServiceConnection,
                    android.content.Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    android.content.Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when absent; onStop unregisters them and sets them to
        // null, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // setupSeekBar runs before the new binding connects, using any audioService reference kept
        // from earlier; onServiceConnected runs it again.
        setupSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only when it came from the manager and the manager is not already
        // saving.
        if (playlistExpandable && !Audio305565_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // The audio binding is undone even if it has not connected yet, as long as bindService was
        // called.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        // Cached views are dropped so they are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchMainColor, int toolbarTint) {
        // A swatch of -1 leaves the controls background as it is. The tint is passed on unchanged,
        // and -1 there selects the theme colours.
        if (swatchMainColor != -1) {
            toolbarColor = swatchMainColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(toolbarTint);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Moves the local list to position, then plays it through the service only when the adapter
     * has an item there and a service exists; otherwise only the index changes. recyclerView must
     * already exist. trackTitleView is cleared so setupSeekBar reloads the title from the service.
     */
    private void playTrack(int position) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (!(item == null || audioService == null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                    position);
            startService(intent);
            trackTitleView = null;
            // If the service is not bound, the play intent is also used to bind. setupSeekBar then
            // waits for onServiceConnected.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection,
                        android.content.Context.BIND_AUTO_CREATE);
                return;
            }
            setupSeekBar();
        }
    }

    /**
     * Records the pending request before anything else, because the dialog and permission
     * callbacks read it. checkSelfPermission returns 0 when granted. With the permission, the
     * sound is set now. Without it, the request is either explained in a confirm dialog or made
     * directly with type as the request code, and onRequestPermissionsResult continues from there.
     */
    private void requestStoragePermission(int type, int index) {
        String message;
        pendingRequestCode = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to the permission request. Every other way out clears the
                        // pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio305565.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                return;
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
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Codes 1 to 3 map to the three sound types. An empty grantResults, as from an interrupted
        // request, sets nothing. The pending request is cleared after every result, including ones
        // passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager.action.SAVE",
                null, this, Audio305565_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305565_playlist.json");
        // The manager receives the list through its static current playlist, which must be set
        // before the SAVE intent is sent.
        Audio305565_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, with -1 (no row fully visible) stored as 0.
            // commit writes synchronously before onPause returns.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void setAsSound(int itemIndex, int type) {
        AudioItem audioItem;
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Checks run in order: storage,
        // playlist, valid item, not a live stream, then phone service, which only ringtones need.
        // The item, its folder and the type go to SetRingtoneService, whose result comes back as a
        // broadcast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            new Object[]{getSoundTypeName(type)}),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The local list is shuffled first. The service's list is shuffled only if its order differs
     * from the local one, so a service holding this same list is not shuffled twice. The mode goes
     * into the shared AudioActivity preferences, and a null text, as the menu passes, shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist service = audioService != null ? audioService.getPlaylist() : null;
        if (service != null) {
            service.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null
                    || !service.hasSameOrder(playlist))) {
                service.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The service is told directly so the mode applies to the playing list at once. The mode is
     * also stored under REPEAT_MODE in the shared preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Records the pending request and offers to open the system write-settings screen for this
     * package. Request code 50 brings the result back to onActivityResult. Declining or cancelling
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        String message;
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;
        message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                "android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse(
                                "package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        startActivityForResult(intent, 50);
                        return;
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
     * Write-settings permission only exists from Android M; earlier versions always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * If the refresh item does not exist yet, the request is remembered and onCreateOptionsMenu
     * starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
            return;
        }
        startProgressPending = true;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // A single Toast is reused, with its text replaced, for every message shown through
            // this method.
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
     * Can be called off the main thread. Lookup state is cleared at once, and the dialog work is
     * posted to the handler. Metadata is treated as missing when it is null or the
     * TrackMetadata.empty() instance, compared by identity. Artist, album and year are cleared, so
     * those dialog sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // A non-empty song title goes below the item title after a blank line. The
                        // server block lists online status, current and unique listeners, peak,
                        // maximum and bitrate, one per line; a status of 0 reads offline.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String live = metadata.status != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = live + lineSeparator + getString(
                                R.string.metadata_current_listeners, new Object[]{
                                        Integer.valueOf(metadata.currentListeners),
                                        Integer.valueOf(metadata.uniqueListeners)}) + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                new Object[]{Integer.valueOf(metadata.peakListeners)}) + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                new Object[]{Integer.valueOf(metadata.maxListeners)}) + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                new Object[]{Integer.valueOf(metadata.bitrate)});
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
                    showDialog(2);
                    // A lookup that returned nothing marks its uri, so the next request for that
                    // live stream skips the network.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && isDifferentFromLastBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so saved state and the Stopped
        // checks see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled unless the service plays this list. Otherwise its max becomes
            // the duration. A position or duration of -1 shows "0:00", and a track still playing
            // starts progressUpdater after 1000 ms.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                int pos;
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormatter.format(pos));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list. The
                        // time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playerButtonsActive = true;
        // Exactly one of play and pause is visible. Pause shows only while playing, and only when
        // the service is on this list.
        if (!isPlaying || !isPlayingPlaylist()) {
            playerButtonsActive = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playerButtonsActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerButtonsActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // An absent key gives OFF. A stored name outside the enum makes valueOf throw. The
            // fallback below runs only if there are no preferences at all.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            } else {
                return Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // An absent key gives SEQUENTIAL; the fallback order matches loadRepeatMode.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created on the first call and only given the new list afterwards,
            // which keeps the RecyclerView's adapter instance across reloads.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this,
                                playlist, R.layout.audio_list_row_audio305565));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Restores the row saved by saveListPosition, or the top when none was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // On a fresh launch, track 0 is auto-started when the service is stopped, or paused on
            // another list. Unlike the check in onServiceConnected, a service playing another list
            // is left playing here.
            if (needsInitialLoad && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also drops any request waiting for the menu item.
        startProgressPending = false;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        Drawable drawable;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF uses the plain repeat icon in the inactive tint. ONE_TRACK uses the repeat-one
            // icon, and ALL_TRACKS the plain icon, both in the active tint.
            switch (repeatMode) {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        Drawable drawable;
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE only recolours the button and keeps its current drawable. The other modes
            // reset the icon with the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(drawable);
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(drawable);
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing. It stops when playback stops or
     * when onStop has cleared the seek bar. A position of -1 shows "0:00", and the bar clamps the
     * -1 to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /* (non-Javadoc)
     * @see com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistAdapter.ItemClickListener#onItemClick(int)
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position is played through playTrack.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /* (non-Javadoc)
     * @see com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistAdapter.OnTrackContextMenuListener#onCreateTrackContextMenu(android.view.ContextMenu, int)
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry carries the row position as its item id and the action as its group id,
        // matching onContextItemSelected. An invalid position adds nothing. Track info appears
        // only for a real item, and the ringtone choice only on a device with phone service.
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

}
