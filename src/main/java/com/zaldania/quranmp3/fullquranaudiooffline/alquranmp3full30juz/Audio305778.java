/*
 * Runs one audio playlist screen: it loads or builds the playlist and shows it in a RecyclerView.
 * Playback goes through a bound AudioService, and the screen mirrors that service's state in the
 * seek bar, time labels, play/pause buttons and shuffle/repeat indicators. Loading, expanding and
 * saving the playlist happen in Audio305778_PlaylistManager, which returns results through its
 * static current playlist plus a broadcast handled by PlaylistManagerReceiver; playback changes
 * come back through AudioServiceReceiver. onStart binds the audio and cache services and registers
 * the receivers, and onStop undoes each step, so service references and cached views may be null
 * between those calls. Per-track context menus lead to sharing, a track-info dialog filled by
 * background metadata tasks, cache actions, or a set-as-sound flow that passes the write-settings
 * screen and the storage permission before SetRingtoneService starts.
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

public class Audio305778 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    //  Receives the results of the ringtone service.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the ringtone service's two result actions and unregistered in
         * onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //  Receives the playlist manager's load, expand, save and error broadcasts.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles each playlist-manager outcome by action string; the filter built in onStart
         * lists the same five actions, so a new action has to be added in both places.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305778.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: true when the service has no playlist, or
                // holds one that isSameAs the activity's current list, meaning the service should
                // be moved onto the newly loaded copy. With no bound service it stays false.
                boolean samePlaylistActive;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        samePlaylistActive = true;
                    } else {
                        samePlaylistActive = false;
                    }
                } else {
                    samePlaylistActive = false;
                }
                //  Keep the repeat/shuffle modes that the user has set.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager publishes its result through a static holder rather than in the
                // intent; null means nothing usable was loaded, and then the screen is left
                // unchanged.
                Playlist loadedPlaylist = Audio305778_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes overwrite whatever modes the loaded file carried, so a
                    // reload never changes the user's shuffle or repeat choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Must follow the assignment to playlist, because applyPlaylistToAudioService
                    // compares the service's list against this field.
                    applyPlaylistToAudioService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Sends the loaded list back through the manager's SAVE action, which also
                    // makes it the manager's current playlist again.
                    savePlaylist();
                    // Points the service at the new object even when applyPlaylistToAudioService
                    // returned early, resetting startIndex as every setPlaylist call in this class
                    // does.
                    if (samePlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Runs after the playlist swap so isPlayingPlaylist compares against the new
                    // list; a paused service restarts the blinking time display.
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the tracks are rebuilt from the resource
                // arrays; that result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305778.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as PLAYLIST_LOADED, except nothing is saved here because
                // expandPlaylist already asks the manager to save after expanding, and the refresh
                // animation ends whether or not a playlist came back.
                boolean samePlaylistActive;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        samePlaylistActive = true;
                    } else {
                        samePlaylistActive = false;
                    }
                } else {
                    samePlaylistActive = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio305778_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToAudioService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (samePlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305778.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //  Nothing to do.
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305778.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it does not know.
                String strResult = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (strResult != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(strResult);
                    switch (status) {
                        //  Stop the refresh animation.
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    //  Monitors the status of the automatic audio caching service.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //  Monitors the status of the service that controls the audio player (AudioService).
    //  Whenever that service changes anything, we receive a broadcast notification
    //  so that we can update the display here as necessary.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Only broadcasts about the playlist this screen shows are handled; when the service is
         * unbound or plays another list, the display is left as it is.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                String strResult = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strResult);
                switch (state) {
                    // A new track is loading: the title is taken from the service, the buttons
                    // show pause, and the bar and time restart at 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        //  Reset the track progress back to the start.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The no_track placeholder is kept; any real title is blanked once
                        // playback stops.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updateSeekBar also starts the once-a-second progressUpdater loop while
                        // the service plays.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // While paused the current time keeps blinking until Preparing, Stopped or
                    // Playing stops it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                //  Make sure the RecyclerView gets updated so that the row
                //  icons show properly.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes straight into the bar, whose max updateSeekBar sets from
                    // the service's getDuration; a missing extra reads as 0.
                    int seekPos = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                // Missing or empty text falls back to the no_track string.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    //  Blank out the text when the player is stopped.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves the title
                // unchanged.
                String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                if (nowPlayingText != null) {
                    setTrackTitle(nowPlayingText);
                }
            }
        }
    }

    //  Loops through the tracks, asks the cache service about each track's
    //  cached state and updates it with the current playback status.
    final class CacheRefreshTask extends AsyncTask<Object, Void, Object> {
        /**
         * Reads the activity's playlist and service fields directly from the background thread.
         */
        Audio305778 activity = Audio305778.this;

        /**
         * Returns Boolean true when at least one cache entry was changed, which tells
         * onPostExecute to redraw the rows. Nothing happens unless both a playlist and a cache
         * service are present.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When this setting is off, isDownloaded below stays false, so every entry marked
                // complete is reset to incomplete.
                boolean doAutoDelete = CachePreferences.isCacheEnabled();
                boolean doQueue = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Row status below is tied to the service's current item only when the service
                    // plays this same playlist.
                    boolean samePlaylistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylistIsPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Cancellation is checked once per track, so onStop's cancel(true) ends
                        // the loop at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUrl = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                                boolean isComplete = cacheItem.complete;
                                // A complete entry whose file is no longer found at its cache path
                                // is marked incomplete again.
                                if (isComplete) {
                                    boolean isDownloaded = false;
                                    if (doAutoDelete && (activity.cacheService != null) && (itemUrl != null) && (itemUrl.length() > 0)) {
                                        String filePath = activity.cacheService.getFilePath(itemUrl);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            isDownloaded = true;
                                        }
                                    }
                                    if (!isDownloaded) {
                                        activity.cacheService.setItemComplete(itemUrl, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState itemStatus = cacheItem.state;
                                // Queued entries are handed to the downloader only when
                                // auto-download is on and the item is cacheable and not a live
                                // stream.
                                if (itemStatus == CacheItem.CacheState.QUEUED && doQueue) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.cacheService.downloadItem(audioItem.uri, false, false);
                                        }
                                    }
                                } else if (itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylistIsPlaying || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live player state, whether or not the cache already held an
                            // entry for it.
                            if (samePlaylistIsPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    //  The AudioService is not running.
                    int itemCount = activity.playlist.size();
                    // Without the service only the complete-but-missing-file check runs; playback
                    // statuses are left untouched.
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUrl = audioItem.uri;
                            if (activity.cacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                                boolean isComplete = cacheItem.complete;
                                if (isComplete) {
                                    boolean isDownloaded = false;
                                    if (doAutoDelete && (activity.cacheService != null) && (itemUrl != null) && (itemUrl.length() > 0)) {
                                        String filePath = activity.cacheService.getFilePath(itemUrl);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            isDownloaded = true;
                                        }
                                    }
                                    if (!isDownloaded) {
                                        activity.cacheService.setItemComplete(itemUrl, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object params) {
            Boolean result = (Boolean) params;
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean sFlagUnused = true;
    /**
     * Used by isParentReachable with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 means not yet resolved; onCreate fills it from ColorResolver, and the share action passes
     * it to ColorResolver.resolve.
     */
    int defaultColor = -1;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    private View trackInfoView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. It may be a different object from the service's playlist, or
     * the very same object after onServiceConnected adopts the service's copy, so the code
     * compares the two with isSameAs.
     */
    private Playlist playlist;
    /**
     * Set in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Filled by audioConnection after the bind in onStart and nulled in onDestroy; null until the
     * connection arrives, so each use checks it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle; saved in the bundle and compared with no_track to decide
     * whether a stopped player blanks the title.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One reused Toast, so a new message replaces the one showing instead of waiting behind it.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors from the theme or the toolbar swatch; the shuffle and repeat
     * indicators are tinted active when on and inactive when off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound follows audioConnection; bindingInProgress is set before bindService and
     * cleared in onStop, so onStart does not issue a second bind while one is pending.
     */
    private boolean serviceBound = false;
    /**
     * cacheBound takes bindService's return value in onStart and is reset by the connection's
     * disconnect and by onStop.
     */
    private boolean cacheBound = false;
    private boolean bindingInProgress = false;
    /**
     * The ringtone, notification, alarm and share switches gate the track context menu both when
     * it is built and when an entry is chosen; shareMenuEnabled gates the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the track arrays need the playlist manager to expand them; it chooses between
     * loading through the manager and building the list in place, and decides whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the options menu keeps the refresh item; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set only when the options menu is built with a refresh item; while it is null,
     * startRefreshAnimation defers through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on that thread's
     * looper; used to move track-info results onto the UI thread.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * The binder is cast to ServiceBinder and its serviceReference gives the AudioService object
     * itself, so methods are called on it directly.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Brings the seek bar and blinking in line with the service's state at bind time,
            // since changes made while unbound reached no receiver.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            //  Sync up the playlist info when the activity binds to the service.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this screen's list without
                // starting playback.
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    //  The audio service already has the same playlist, so the
                    //  activity takes over the service's copy.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the adopted object so row icons follow the
                    // service's list.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // refreshPending is true only on a fresh launch. Track 0 starts once and the flag
                // is cleared, so rebinding or recreation does not start it again.
                // A service playing or paused on this same playlist is left alone.
                if (refreshPending) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
            // The indicators come from the stored preferences, not from the service.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Switches the shared cache service to this screen's own data file on every bind.
            cacheService.switchCache("Audio305778_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheCallback is cleared together with the service reference.
            cacheBound = false;
            cacheService = null;
            cacheCallback = null;
        }
    };
    /**
     * Request code of a set-as-sound flow waiting on a settings or permission answer; -1 when
     * none. Always set and cleared together with pendingTrackIndex below.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position picked in the context menu. Set and cleared
     * together with pendingRequestCode; -1 means nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Each tick flips currentTimeView between visible and invisible; startBlinking and
     * stopBlinking drive the timer, and stopBlinking forces the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    //  Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself after 1000 ms only while the service reports playing, so pausing or
        // stopping ends the loop after one more update; updateSeekBar starts it. A position of -1
        // shows 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio305778.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;
    private CacheLoader cacheCallback;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotationValue = -1;
    //  Background task that fetches metadata about a track.
    TrackInfoTask trackInfoTask;
    //  Saves the most recent HTML text retrieved by a task,
    //  for comparison with the text that comes in from the
    //  next request.
    volatile String lastBadHtml;
    /**
     * Track-info dialog state; saved and restored through the instance bundle so a recreated
     * activity can show the same dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; saved as a Parcelable so a recreated activity knows a
     * fetch was running, and cleared when results are shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    int trackInfoScrollY;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True only on a fresh launch without saved state; whichever of onServiceConnected or
     * refreshPlaylistView first sees both a playlist and a service starts track 0 and clears it.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * Second step of the set-as-sound flow, after the write-settings check. trackIndex is the
     * playlist position chosen in the context menu; the sound type is
     * derived from requestCode further down. Both values are parked in pendingRequestCode and
     * pendingTrackIndex because the permission prompt answers later, in
     * onRequestPermissionsResult. A value of -1 in either field means no request is pending.
     */
    private void checkStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Only WRITE_EXTERNAL_STORAGE is checked here; the write-settings check already happened
        // in onContextItemSelected or onActivityResult.
        int permissionCheck = ContextCompat.checkSelfPermission(Audio305778.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            //  Permission to save to external storage has NOT been granted.  If
            //  the user has denied it previously, we should show some rationale.
            //  Either way, request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio305778.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog uses one listener for OK and Cancel, told apart by which;
                // only OK goes on to the system prompt, using the stored request code.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio305778.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the prompt goes up at once, and the pending pair stays set
                // for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Audio305778.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            //  We already have permission to write to external storage; go
            //  ahead and do the requested operation.
            switch (requestCode) {
                // Request codes 1, 2 and 3 map to sound types 1, 2 and 4, which getSoundTypeName
                // names as ringtone, notification sound and alarm sound.
                case REQUEST_RINGTONE: {
                    setAsSound(trackIndex, 1);
                    break;
                }
                case REQUEST_NOTIFICATION_SOUND: {
                    setAsSound(trackIndex, 2);
                    break;
                }
                case REQUEST_ALARM_SOUND: {
                    setAsSound(trackIndex, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            // Cleared right away because this path finishes without waiting for any callback.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Called with a fetch result, from the asset failure path in onPrepareDialog, or for a live
     * stream already known to give no metadata. The fetch state is cleared at once, so a later
     * cancel of the progress dialog finds no task, and the dialog work is posted to handler so it
     * runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    //  Get rid of the "getting track info" progress bar.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // TrackMetadata.empty() is compared by identity, so only that exact object
                    // counts as no metadata.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // A non-empty stream song title goes under the item title after a
                            // blank line: item "Station" and song "Song" give "Station", an empty
                            // line, then "Song".
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline from a non-zero status, current and unique
                        // listeners, peak, maximum and bitrate, each a formatted string resource.
                        trackInfoShoutcast = new StringBuilder()
                                .append((metadata.status != 0)
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                .append(separator)
                                .append(getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                                .toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank from this method, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog starts at the top; a scroll offset is only carried over
                    // through onSaveInstanceState.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog onCreateDialog built earlier and refills it
                    // through onPrepareDialog each time.
                    showDialog(DIALOG_TRACK_INFO);
                    // Remembers a live-stream URI that gave no metadata so onPrepareDialog skips
                    // fetching it again next time.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream() && isNewHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    //  Hands the playlist to the audio service, keeping the service's current
    //  track and playback state when it already plays the same playlist.
    private void applyPlaylistToAudioService(Playlist newPlaylist) {
        // Nothing happens without a bound service and a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.prepare();
                // When the service list does not match this screen's playlist field, the new list
                // is applied only if it isSameAs the service list; otherwise the method returns
                // and the service keeps its own list.
                if (!svcList.matches(playlist)) {
                    if (!svcList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Finds the service's current track in the new list: the service list's own
                    // index is used if that slot still holds the service's current item, otherwise
                    // the item is searched in the new list, then by URI. If the service is on
                    // index 3 and slot 3 holds that item, the new list is set to 3; if the item
                    // now sits at 5 in the new list, indexOf gives 5.
                    int index = svcList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the list, so the playbackState later
                // saved by saveListState reflects the real player.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and the service's list, updates the indicator,
     * stores the mode under PLAYLIST_MODE for loadShuffleMode, and shows the message when one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcList;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        } else {
            svcList = null;
        }
        if (svcList != null) {
            svcList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when its order differs from the freshly
                // shuffled local list or there is no local list; when both are the same object, as
                // after onServiceConnected adopts the service copy, it is not shuffled twice.
                boolean mustShuffle = false;
                if (playlist != null) {
                    if (!svcList.hasSameOrder(playlist)) {
                        mustShuffle = true;
                    }
                } else {
                    mustShuffle = true;
                }
                if (mustShuffle) {
                    svcList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next loadShuffleMode already sees the new
                // value.
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE tints the icon with activeColor and keeps the current drawable; every other mode
     * resets the plain shuffle icon in inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and ALL_TRACKS use the repeat icon and ONE_TRACK the repeat-one icon; OFF and unknown
     * modes are tinted inactive, the other two active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(Audio305778.this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Unlike shuffle, repeat mode goes to the service through setRepeatMode rather than onto the
     * service's playlist; it is stored under REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel both call doAction, so that listener must switch on which; doCancel runs when
     * the dialog is cancelled without a button.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener doAction, DialogInterface.OnCancelListener doCancel) {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setMessage(messageText)
                .setPositiveButton(android.R.string.ok, doAction)
                .setNegativeButton(android.R.string.cancel, doAction)
                .setOnCancelListener(doCancel)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when the service is playing this screen's playlist; another
     * list playing still shows play. The buttons are looked up if not cached yet.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = (isPlaying && isPlayingPlaylist()) ? true : false;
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

    //  Returns true if the string passed in differs from the last bad HTML we
    //  got earlier.  We do not consider null to be a new page.
    private boolean isNewHtml(String html) {
        // lastBadHtml holds a URI here, recorded by showTrackInfo.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * First step of the set-as-sound flow when the app may not yet change system settings. As in
     * checkStoragePermission, trackIndex is the track position. Only the positive button
     * leaves the pending pair set, so onActivityResult can pick it up again. The negative button,
     * any other button and cancelling all clear it.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen for this package's write-settings grant;
                                // onActivityResult picks up request code 50 and continues with
                                // checkStoragePermission.
                                Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageIntent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                                Audio305778.this.startActivityForResult(manageIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or blank messages are ignored; the single Toast is created on first use.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * A swatchTextColor of -1 means no swatch: activeColor then comes from the primary color of
     * the toolbar theme, and keeps its previous value if that attribute is unset. inactiveColor is
     * derived from activeColor through ThemeUtils.getSecondaryColor when the theme resolves, and
     * equals activeColor otherwise.
     */
    private void applyThemeColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = swatchTextColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        // Playback controls, title and time labels take activeColor, while shuffle and repeat are
        // tinted inactiveColor.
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
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    /**
     * Last step of the set-as-sound flow: it checks that external storage is mounted, that
     * position is a valid track, that it is not a live stream and, for a ringtone (type 1), that
     * the device has a phone radio. Only then does it start SetRingtoneService with the item, the
     * playlist folder and the type; each failure shows a long toast instead.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && (ringtoneType == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and then reused.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves this screen's list to index, hands the list to the service and sends its play action
     * with TRACK_INDEX, without auto-play. The adapter item only confirms the row exists; nothing
     * is sent without such a row or a bound service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Dropping the cached title view makes the next updateSeekBar reload the title from
            // the service.
            trackTitleView = null;
            // The same intent binds the service when the connection is not up; otherwise the seek
            // bar is refreshed now.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Names the sound type for toasts; 1, 2 and 4 are the only types accepted, and any other value
     * throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case 1: {
                result = getString(R.string.ringtone);
                break;
            }
            case 2: {
                result = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return result;
    }

    /**
     * Also stores the text in statusText, which the stopped-state checks and onSaveInstanceState
     * read.
     */
    private void setTrackTitle(String statusString) {
        statusText = statusString;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusString);
        }
    }

    //  Builds the "listening to" share text for a playlist item.
    private String getAudioItemShareText(AudioItem item) {
        // Details are joined in the order artist, album, year with commas: title "T", artist "A"
        // and year "Y" give "T (A, Y)", and the URI follows after a space when the item has one.
        // Without a title the URI alone is used, or an empty string.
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
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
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
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // The text is always wrapped in the listening_to string, even when it is empty.
        return getString(R.string.listening_to, text);
    }

    //  Starts the blinking of the current time display.
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    //  Stops the blinking and leaves the current time visible.
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar at 0 and the time at 0:00, looking the bar up again if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305778_activity_title);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A playlist
     * with the id, source, modes and owner, but no tracks added here, is set as the manager's
     * current one first; the EXPAND intent then names the arrays, the JSON file and
     * save-after-expanding. The result comes back as PLAYLIST_EXPANDED, which ends the refresh
     * animation started here, or as an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305778.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305778_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same playlist id is used in onCreate when the list is built in place.
        expander.playlistId = "Audio305778/playlist_788346_504518_305778";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio305778_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305778_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305778_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305778_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305778_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305778_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by saveListState. On a fresh launch with a bound service it starts track 0 when
     * the service is stopped, or paused on a different playlist, and clears refreshPending.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, Audio305778.this, Audio305778.this, playlist, R.layout.audio_list_row_audio305778));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the preferences file that setRepeatMode writes, defaulting to OFF
     * when never set; a stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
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
     * Reads PLAYLIST_MODE from the preferences file that setShuffleMode writes, defaulting to
     * SEQUENTIAL when never set; a stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the first fully visible row (0 when no row is fully visible) plus the playlist's
     * playback state and current index in this activity's own preferences; refreshPlaylistView
     * reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only with a bound service whose playlist isSameAs this screen's; many UI updates are
     * skipped otherwise.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())) ? true : false;
    }

    /**
     * From Android 6.0 (API 23) changing system sounds needs the user's write-settings grant;
     * earlier versions are treated as allowed.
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
     * Assumes a phone when no TelephonyManager is available; PHONE_TYPE_NONE means no phone radio,
     * which hides the ringtone entry and blocks ringtone type 1 in setAsSound.
     */
    private boolean hasPhone() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * If the options menu has not been built yet, the start is recorded in startProgressWhenReady
     * and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred start so a later menu build does not restart the animation.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the bar up on every call, enables it only when the service plays this screen's
     * playlist, and then syncs max, position, both time labels and the play/pause buttons. A
     * position or duration of -1 shows 0:00; with no track loaded only the progress is reset.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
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
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater loop while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only user drags seek, and only when this
                // screen's playlist is in the service; setProgress calls from code pass touched as
                // false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean touched) {
                        if (touched && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager saves whatever is its current playlist, so this list is set there before the
     * SAVE intent goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305778.PlaylistManager.action.SAVE", null, this, Audio305778_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305778_playlist.json");
        Audio305778_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Dialog ids and request codes are separate number spaces, so DIALOG_GET_TRACK_INFO and
     * REQUEST_ALARM_SOUND may both be 3.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request codes come back in onRequestPermissionsResult and are mapped to sound types 1, 2 and
     * 4.
     */
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_RINGTONE = 1;

    /**
     * A negative index from the adapter is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries the track index as its item id and the action as its group id (1
     * ringtone, 2 notification, 3 alarm, 4 share, 6 track info), which onContextItemSelected reads
     * back. An invalid index gets no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                //  Group 6: track info.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio.
            if (ringtoneEnabled && hasPhone()) {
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

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings; the grant is
     * read with canWriteSettings rather than from resultCode, and a refusal drops the pending
     * request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player controls. Play pushes this screen's list to the service and plays its
     * current index, or 0 without a list; pause and stop are sent to the service as they are.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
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
                // When the service plays this list, previous and next go to the service; otherwise
                // only the local cursor moves and the rows redraw, without starting playback.
                boolean samePlaylist = isPlayingPlaylist();
                if (samePlaylist) {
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
            } else if (viewId == R.id.next) {
                boolean samePlaylist = isPlayingPlaylist();
                if (samePlaylist) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF, each with a toast.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id the action, as set in
     * onCreateTrackContextMenu; id -1 and unknown groups go to the superclass, and handled groups
     * return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                //  Set as ringtone.
                case 1: {
                    // Each sound entry passes the write-settings step first when needed, then the
                    // storage permission, then setAsSound.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                }
                //  Set as notification sound.
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                }
                //  Set as alarm sound.
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_ALARM_SOUND, index);
                        } else {
                            requestWriteSettings(REQUEST_ALARM_SOUND, index);
                        }
                    }
                    break;
                }
                //  Share.
                case 4: {
                    if (shareEnabled) {
                        final Intent shareIntent;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String itemText = getAudioItemShareText(shareItem);
                                if (itemText.length() == 0) {
                                    itemText = getString(R.string.listening_to, ColorResolver.resolve(this, defaultColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                //  Track info.
                case 6: {
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            // The fetch itself starts in onPrepareDialog, which reads pendingItem
                            // when the progress dialog is shown.
                            pendingItem = infoItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                //  Download and play.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Downloads only cacheable, non-live items; with a bound cache service the
                        // call is direct, otherwise an intent starts the service with AUTOPLAY
                        // set.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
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
                    break;
                }
                //  Download only.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, false);
                                // Leaves the switch so the intent fallback below is skipped.
                                break;
                            }
                            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                }
                //  Cancel download.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                //  Play.
                case 14:
                // Both play groups just play the chosen track.
                case 15: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                //  Pause.
                case 16: {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                //  Stop.
                case 17: {
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                //  Mark as incomplete.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean shouldUpdateTrack;
                        // Marking incomplete sets the cached size to 0; for the playing track the
                        // player is also rewound to the start. For another track with no cache
                        // service nothing changes.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            shouldUpdateTrack = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                            shouldUpdateTrack = true;
                        } else {
                            shouldUpdateTrack = false;
                        }
                        if (shouldUpdateTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                //  Delete from cache.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                                // Same direct-or-intent split as the download-only entry.
                                break;
                            }
                            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Sets up the controls and the list, restores track-info and menu state from the bundle, then
     * gets the playlist: through the manager's LOAD when the tracks must be expanded, or built at
     * once from the resource arrays otherwise. If the manager is already loading, only the flags
     * and the refresh animation are restored, and the playlist arrives by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305778_activity_title);
        // The controls layout is inflated from the ViewStub before any button is looked up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id given in the inflated layout instead of overriding it.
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
        // recyclerView is used without null checks later, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = ColorResolver.resolve(this);
        }
        // fetchSite becomes true when a track-info fetch or dialog was active before recreation.
        boolean fetchSite = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem lets onPrepareDialog start the fetch again when the progress
            // dialog is shown anew.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            fetchSite = (pendingItem != null) ? true : fetchSite;
            fetchSite = showingTrackInfo ? true : fetchSite;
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
        // A missing bundle means a fresh launch; only then does the first connection or view
        // refresh auto-play track 0.
        refreshPending = savedInstanceState == null;
        if (!Audio305778_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305778_track_types, R.array.Audio305778_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                if (!showingTrackInfo && !fetchSite) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    // With track info state restored, MAX_AGE_MILLISECS is 0 instead of one day.
                    maxAge = 0;
                }
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305778.PlaylistManager.action.LOAD", null, this, Audio305778_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305778_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // Tracks that need no expansion are built directly from the four resource arrays
                // with the stored modes, and the list is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305778/playlist_788346_504518_305778";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Audio305778_track_files,
                        R.array.Audio305778_track_titles,
                        R.array.Audio305778_track_descriptions,
                        R.array.Audio305778_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is mid-load, a fresh launch still works out whether the list is
            // expandable; on recreation the bundle values stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio305778_track_types, R.array.Audio305778_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio305778_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        // The current rotation is kept in lastRotationValue.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationValue = display.getRotation();
        }
        // Theme colors apply until onToolbarSwatchReady supplies swatch colors.
        applyThemeColors(-1);
    }

    /**
     * Builds each of the two managed dialogs once; their content is filled every time in
     * onPrepareDialog. Both ways of closing the info dialog clear showingTrackInfo so it is not
     * shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next showing builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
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
     * Share is forced onto the action bar with its icon, or removed; the refresh item stays only
     * when needRefreshAction is set, and a refresh started before the menu existed begins now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any pending track-info fetch and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Share prefers the service's now-playing text and current URI, then this list's current item,
     * then the activity title. Refresh saves the list position and expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String itemText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        itemText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasUrl()) {
                        if (itemText.length() > 0) {
                            itemText += " ";
                        }
                        itemText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    itemText = getAudioItemShareText(playlist.getCurrentItem());
                }
                if (itemText.length() == 0) {
                    itemText = getString(R.string.listening_to, getString(R.string.Audio305778_activity_title));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, itemText);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            default: {
                break;
            }
        }
        return result ? result : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, hiding the heading, divider and text of
     * each empty section; for the progress dialog it starts the fetch that suits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                } else {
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
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                } else {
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
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                } else {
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
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                } else {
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
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied once the new text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio305778.this.trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item1 = pendingItem;
            if (item1 != null) {
                // A live stream is queried only when its URI is not the one that last gave no
                // metadata; a repeat goes straight to showTrackInfo with empty metadata.
                if (item1.type.isLiveStream()) {
                    if (isNewHtml(item1.uri)) {
                        pendingItem = item1;
                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new Audio305778TrackCallback(this, item1));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item1.uri});
                    } else {
                        showTrackInfo(item1, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item1;
                    TrackInfoListener receiver = new Audio305778TrackInfoListener(this, item1);
                    // Asset tracks are opened from the app's assets under the playlist folder:
                    // folder "audio" and file "a.mp3" give "audio/a.mp3", and a null or empty
                    // folder uses the file name alone.
                    if (item1.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(receiver);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item1.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String filePath = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // dialog is shown with null metadata, so only the item's title and
                            // description appear.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item1, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks have their URI read by RemoteTrackInfoTask.
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(receiver);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item1.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(Audio305778.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleForm = menu.findItem(R.id.shuffle_mode);
        if (shuffleForm != null) {
            SubMenu shuffleMenu = shuffleForm.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                MenuItem item;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatForm = menu.findItem(R.id.repeat_mode);
        if (repeatForm != null) {
            SubMenu repeatMenu = repeatForm.getSubMenu();
            if (repeatMenu != null) {
                MenuItem item;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF: {
                        item = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ONE_TRACK: {
                        item = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        item = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    default: {
                        item = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Resumes the flow started by checkStoragePermission. pendingTrackIndex holds the track
     * position. The code-to-type mapping 1→1, 2→2, 3→4 repeats the one in
     * checkStoragePermission, so the two must change together. The pending pair is cleared on
     * every outcome, including a denial and an empty grantResults array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ads are refreshed on restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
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

    /**
     * Keys here must match those read in onCreate, including "LastBad7Html"; the info scroll
     * offset is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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

    /**
     * Set when the activity is kept across a configuration change; the next onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service with the START action unless it is bound or binding, binds the cache
     * service, registers each of the three receivers once, and syncs the seek bar. onStop reverses
     * each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305778.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305778.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305778.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio305778_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound || bindingInProgress) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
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
        // Cached views are dropped so later calls look them up again.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected starts the blinking again after the next bind when playback is paused.
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * A swatchColor of -1 leaves the controls' background as it is; the text color goes to
     * applyThemeColors, where -1 means the theme colors are used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
