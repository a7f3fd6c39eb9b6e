/*
 * Shows one screen's fixed list of audio tracks in a RecyclerView with play, pause, previous,
 * next, shuffle, repeat and seek controls. Playback is driven by a bound AudioService, and
 * per-track cache state comes from a bound AudioCacheService. When the track arrays need
 * expanding, the playlist arrives asynchronously from Audio305446_PlaylistManager as broadcasts
 * handled by PlaylistManagerReceiver; otherwise it is built directly in onCreate. Services are
 * bound and receivers registered in onStart and released in onStop, so service-driven updates only
 * reach the screen between those calls. Shuffle and repeat choices live in shared preferences and
 * are reapplied to every playlist this screen receives.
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
 * Acts as its own click listener for the control buttons, and as the adapter's item-click and
 * context-menu listener, so taps on rows and buttons all end up in methods of this class.
 */
public class Audio305446 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean controlsEnabled = true;
    /**
     * Static, so it is shared by every instance of this screen; it is read only by
     * isParentReachable.
     */
    private static ParentChecker navigationHelper = new ParentChecker();
    /**
     * Set when serviceConnection connects and cleared in onDestroy; broadcasts, clicks and menu
     * actions can arrive before binding completes, so nearly every use first checks it for null.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection and cleared on disconnect or in onStop; when it is null, the
     * cache actions in onContextItemSelected send intents to AudioCacheService instead of calling
     * it directly.
     */
    private AudioCacheService cacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen displays. It may be a different object from the service's playlist;
     * the two are compared with isSameAs, and onServiceConnected adopts the service's object when
     * they hold the same tracks.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheRefreshTask cacheRefreshTask;

    /**
     * -1 means not resolved yet; onCreate resolves it through ColorResolver, and the share action
     * in onContextItemSelected passes it to ColorResolver again.
     */
    int accentColor = -1;
    private int toolbarColor;

    /**
     * State of track-info dialog 2. All of these are written to the instance state and read back
     * in onCreate, so the dialog can be refilled with the same text after the activity is
     * recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    /**
     * Uri of the last live stream whose metadata lookup returned nothing. isNewBadHtml compares
     * against it, so that stream is not queried again; its info dialog is shown without metadata
     * until a different stream fails.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Both -1 when no request is pending; otherwise they hold the request code (1 ringtone, 2
     * notification, 3 alarm) and the track index while a permission dialog or the system settings
     * screen is open.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;


    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True when the track arrays need expansion by the playlist manager; the playlist then arrives
     * by broadcast, the refresh menu item is kept, and onStop saves the playlist to file.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved in the instance
     * state so a recreated screen keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Null while the menu has not been created or when the refresh item was removed; start and
     * stop of the animation both check for this.
     */
    private MenuItem refreshMenuItem;
    /**
     * A single Toast is reused so that quick successive messages replace each other.
     */
    private Toast toast = null;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both defaults are replaced by applyThemeColors. The active color is used for controls and
     * for enabled shuffle or repeat modes, the inactive color for modes that are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved in
     * the instance state; several branches compare it with the no_track string to decide whether
     * to clear the title.
     */
    private String statusText;

    /**
     * True only on a fresh start (no saved state). Whichever of onServiceConnected or
     * setupRecycler first has both a playlist and a service may start track 0, and then clears the
     * flag so this happens at most once.
     */
    private boolean pendingRefresh;

    private boolean retainingInstance;

    /**
     * The requested flags stop onStart from calling bindService a second time while a bind is
     * still in flight; onStop unbinds when either the bound or the requested flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    private boolean cacheBindRequested = false;

    /**
     * Each flag gates one entry in the track context menu or the options menu, and
     * onContextItemSelected checks it again before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareContextOption = true;
    private boolean showShareMenuOption = true;
    /**
     * The visibility the next blink tick applies to the current-time label; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructed the
     * activity; showTrackInfo and the track-info failure paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Receives the AudioService once bindService succeeds and reconciles this screen's playlist
     * with the one the service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the running service, so calls below go straight to
            // the service object rather than through intents.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Now that the service is known, the seek bar can be enabled and filled with the
            // current duration and position.
            updateSeekBar();

            // If the service is already paused when the screen connects, the time label starts
            // blinking straight away instead of waiting for the next state broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // On a fresh start with an expandable playlist, playlist is still null here; the
            // pendingRefresh work is then left for setupRecycler when the playlist arrives.
            if (playlist != null && audioService != null) {
                // Use the service's existing playlist if it holds the same tracks.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {
                    // Adopting the service's object means the current index and playback state
                    // shown in the list follow the service directly.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // As in every hand-over in this file, the service's start index is reset
                        // to 0 and auto-play is switched off.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A fresh start plays track 0 here only if the playlist already existed when the
                // service connected. Otherwise setupRecycler does it once the playlist arrives.
                // As in setupRecycler, a service playing or paused on this same playlist is left alone.
                if (pendingRefresh) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    // Cleared whether or not a track was started, so later reconnections (for
                    // example onStart after onStop) never start playback by themselves.
                    pendingRefresh = false;
                }
            }
            // The indicators are drawn from the stored preferences, not from the playlist, so they
            // are refreshed after any playlist swap above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; audioService keeps its value until onDestroy.
            serviceBound = false;
        }
    };

    // Toggles the current time label so that it blinks while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Each tick applies the stored visibility and then flips it, so the label
                // alternates between hidden and shown for as long as the timer runs.
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Registered in onStart for the playback broadcasts and unregistered in onStop. Every
     * broadcast is dropped unless the service's playlist is the same as this screen's, so a
     * different screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only process state changes and errors for this Activity's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or names no PlaybackState, so
                // the sender must always include a valid state name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf
                        (stateName);
                switch (state) {
                    // updateSeekBar also restarts the one-second position polling; the blink stops
                    // and the time label is forced visible, because the blink may have left it
                    // hidden.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up again in case onStop cleared the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player shows an empty title, except when the title already
                        // shows the no_track text, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string
                                .no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A track is about to start: the title comes from the service, the pause
                    // button is shown, and the progress and time are reset to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    default:
                        break;
                }

                // Rows show per-track playback state, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as the seek bar maximum, which updateSeekBar
                // sets from the service's duration.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. While the player is stopped, a real
                // title is blanked unless no_track is already shown, matching the Stopped branch
                // above.
                String text = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped && statusText != null && !statusText
                        .equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                // Only a present error message replaces the title; an error without a message
                // leaves the current title alone.
                String text = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Handles the replies to the LOAD, EXPAND and SAVE requests this screen sends to the playlist
     * manager. The resulting playlist is not carried in the intent; it is read from the manager's
     * static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. It ends up true only when the
                // service is bound and either has no playlist or holds the same tracks as the old
                // screen playlist; a bound service playing another screen's playlist keeps it.
                boolean autoSelect = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService
                        .getPlaylist().isSameAs(playlist)) {
                    autoSelect = false;
                }

                // The modes are read from the preferences before the swap, so the loaded playlist
                // takes the user's current shuffle and repeat choices rather than whatever was
                // stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio305446_PlaylistManager
                        .getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track over to the new object and hands it to
                    // the service when the two hold the same tracks.
                    syncPlaylistWithService(playlist);

                    setupRecycler();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The playlist is written back at once, so the file holds the modes that were
                    // just applied.
                    savePlaylistToFile();

                    if (autoSelect) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service on this playlist restarts the blink that the new layout
                    // state would otherwise lose.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so go out and expand a new one.
                startPlaylistExpansion();

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, which the expand request already
                // asked the manager to do via its SAVE_AFTER_EXPANDING extra.
                boolean autoSelect = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService
                        .getPlaylist().isSameAs(playlist)) {
                    autoSelect = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio305446_PlaylistManager
                        .getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    setupRecycler();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (autoSelect) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Outside the null check, so the refresh animation stops even when expansion
                // produced no playlist.
                stopRefreshAnimation();

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws on a name it does not know; a missing extra is
                // skipped. Only ERROR_EXPANDING stops the refresh animation; other statuses are
                // ignored.
                String code = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (code != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(code);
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
     * Background pass that reconciles the cache service's per-track entries with the files on disk
     * and with current playback. doInBackground returns whether anything changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheRefreshTask extends AsyncTask {

        /**
         * Must be assigned before execute, because doInBackground dereferences it without a null
         * check.
         */
        Audio305446 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Check cache files against the cache entries and current track.
            boolean refreshed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both preferences are read once per run, so a change made during the run takes
                // effect on the next run.
                boolean shouldKeepCached = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty();
                    // isCurrentItem is only acted on together with isCurrentPlaylist below.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService
                            .getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int index = 0; index < count; index++) {
                        // Checked for each track so that cancel(true) from onStop ends the loop at
                        // the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String path = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.cacheService.containsItem(path)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);

                            // An item marked complete whose cache file is gone is no longer complete.
                            if (cacheItem.complete) {
                                boolean cacheFileExists = false;
                                // With caching disabled, the file check is skipped, so every
                                // complete flag is cleared whether or not the file exists.
                                if (shouldKeepCached) {
                                    if (activity.cacheService != null && path != null && path
                                            .length() > 0) {
                                        String cacheFilePath = activity.cacheService
                                                .getFilePath(path);
                                        File cacheFile = new File(cacheFilePath);
                                        if (cacheFile.exists()) {
                                            cacheFileExists = true;
                                        }
                                    }
                                }
                                if (!shouldKeepCached || !cacheFileExists) {
                                    activity.cacheService.setItemComplete(path, false);
                                    refreshed = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued tracks start downloading here; live
                            // streams and tracks that are not cacheable stay queued.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadItem(item.uri, false, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // Marked as playing, but it is not the current item any more.
                                if (!isCurrentPlaylist || !isCurrentItem) {
                                    activity.cacheService.setItemStatus(path, CacheItem
                                            .CacheState.STOPPED);
                                    refreshed = true;
                                }
                            }
                        }

                        // The current track's entry is rewritten on each run from the service
                        // state: STREAMING or PLAYING while playing, PAUSED while paused. A
                        // stopped service leaves it as the earlier steps set it.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(path, CacheItem
                                            .CacheState.STREAMING);
                                    refreshed = true;
                                } else {
                                    activity.cacheService.setItemStatus(path, CacheItem
                                            .CacheState.PLAYING);
                                    refreshed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(path, CacheItem.CacheState
                                        .PAUSED);
                                refreshed = true;
                            }
                        }
                    }
                } else {
                    // The audioService is not running; only the completion flags are checked.
                    int count = activity.playlist.size();

                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String path = item.uri;
                        if (activity.cacheService.containsItem(path)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                            if (cacheItem.complete) {
                                boolean cacheFileExists = false;
                                if (shouldKeepCached) {
                                    if (activity.cacheService != null && path != null && path
                                            .length() > 0) {
                                        String cacheFilePath = activity.cacheService
                                                .getFilePath(path);
                                        File cacheFile = new File(cacheFilePath);
                                        if (cacheFile.exists()) {
                                            cacheFileExists = true;
                                        }
                                    }
                                }
                                if (!shouldKeepCached || !cacheFileExists) {
                                    activity.cacheService.setItemComplete(path, false);
                                    refreshed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(refreshed);
        }

        @Override
        protected final void onPostExecute(Object taskResult) {
            // Runs on the main thread, so the adapter can be told to redraw here; a cancelled task
            // skips the redraw.
            Boolean result = (Boolean) taskResult;
            // Something was refreshed, so update the adapter views.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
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
     * Receives the AudioCacheService and points it at this screen's cache data file, so the cache
     * entries read by this screen are the ones kept under that file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Switched on every connection, because another screen may have pointed the shared
            // service at a different file in the meantime.
            cacheService.switchCache("Audio305446_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clearing the reference makes the cache actions fall back to sending intents until
            // the service connects again.
            cacheService = null;
            cacheLoader = null;
        }
    };

    /**
     * Builds share text for one track. Artist, album and year go in parentheses, each only if
     * non-empty, then the uri if the track has one. For example, title "Intro", empty artist,
     * album "Live", year "2001" gives "Intro (Live, 2001)". With no title, only the uri is used.
     * The text is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String parenStr = "";
                if (hasArtist || hasAlbum || hasYear) {
                    parenStr += " (";
                    if (hasArtist) {
                        parenStr += artist;
                        if (hasAlbum) {
                            parenStr += ", " + album;
                        }
                        if (hasYear) {
                            parenStr += ", " + year;
                        }
                    } else if (hasAlbum) {
                        parenStr += album;
                        if (hasYear) {
                            parenStr += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            parenStr += year;
                        }
                    }
                    parenStr += ")";
                    title += parenStr;
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text += item.uri;
                }
            }
        }
        // Even a null item still produces the listening_to string, formatted with an empty text.
        return getString(R.string.listening_to, text);
    }

    /**
     * Entry point for setting a track as a ringtone (code 1), notification sound (2) or alarm (3).
     * The code and track are stored as pending first, because the permission reply arrives later
     * in onRequestPermissionsResult. With the storage permission already granted, the sound is set
     * at once and the pending values are cleared.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the user confirms a message first, and only OK leads to the
            // system request; Cancel, another button or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter, since the listener
                                // runs after this method has returned.
                                ActivityCompat.requestPermissions(Audio305446.this, new
                                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface
                        .OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);

            } else {
                // No rationale needed: the system request is made directly and its reply arrives
                // in onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Any other code sets nothing, but the pending values are still cleared.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Called when a track-info lookup finishes. The task and item are cleared first so the
     * progress dialog's cancel listener has nothing left to cancel. The rest runs through the
     * handler, so the dialogs are handled on the handler's thread even when the callback comes
     * from elsewhere.
     */
    void showTrackInfo(AudioItem item, TrackMetadata meta) {
        trackInfoTask = null;
        trackInfoItem = null;
        final AudioItem fitem = item;
        final TrackMetadata fm = meta;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Removing dialog 3 closes the "getting track info" progress dialog before the
                    // info dialog opens.
                    removeDialog(3);
                    // Both null and the TrackMetadata.empty() object (compared by reference) count
                    // as no metadata. With metadata, a song title is added below the track title
                    // after a blank line, for example "Radio" and "Song" give "Radio", an empty
                    // line, then "Song".
                    if (fm != null && fm != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (fm.getSongTitle().length() > 0) {
                            trackInfoTitle = fitem.title + newLine + newLine + fm.getSongTitle();
                        } else {
                            trackInfoTitle = fitem.title;
                        }
                        // Any non-zero status counts as online; the listener counts, peak, maximum
                        // and bitrate lines follow, each on its own line.
                        trackInfoShoutcast = (fm.status != 0 ? getString(R.string
                                .metadata_status_online) : getString(R.string
                                .metadata_status_offline)) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, fm
                                .currentListeners, fm.uniqueListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, fm
                                .peakListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, fm
                                .maxListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, fm
                                .bitrate);
                    } else {
                        trackInfoTitle = fitem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections of the info dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = fitem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A lookup that gave no metadata records the stream's uri, so case 3 of
                    // onPrepareDialog shows its info without a new lookup until another stream
                    // fails.
                    if ((fm == null || fm == TrackMetadata.empty()) && isNewBadHtml(fitem.uri)) {
                        lastBadHtml = fitem.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, redraws the
     * indicator and stores the choice. Switching to SHUFFLE reorders the screen playlist; the
     * service's playlist is shuffled as well only if its order now differs, so when both are the
     * same object it is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Now the same mode and playlist order for the service, if it has a playlist.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Store the user choice in prefs so we can apply it to future playlists.
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // after this call.
                editor.commit();
            }
        }

        // Callers from the options menu pass null, so only the on-screen shuffle button shows a
        // toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL and any other mode draw the shuffle icon in the inactive color. SHUFFLE only
     * recolors the icon, using the drawable already set on the button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the plain repeat icon in the
     * active color; OFF and any other mode use the plain icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike setShuffleMode, the service is told through its own setRepeatMode call, and this
     * happens even when the screen has no playlist yet. The choice is stored under REPEAT_MODE and
     * read back by getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Store the user choice in prefs so we can apply it to future playlists.
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id it receives; the
     * back key or a touch outside calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog builder = new android
                .support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        builder.show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing on this screen's playlist; in every other case
        // the play button shows, so exactly one of the two is visible when both exist.
        boolean onThisPlaylist = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (onThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (onThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri is never treated as
     * new.
     */
    private boolean isNewBadHtml(String lastBadString) {
        boolean newHtml = false;
        if (lastBadString != null && !lastBadString.equals(lastBadHtml)) {
            newHtml = true;
        }
        return newHtml;
    }

    /**
     * Used on devices where this app may not yet change system settings. The same pending code and
     * track are stored, and OK opens the system screen for this package with request code 50,
     * which onActivityResult uses to carry on with the storage permission step.
     */
    private void requestWriteSettings(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The result comes back in onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this application's package, so the settings screen
                        // opens on this app's entry.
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
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Prepares a newly received playlist for the service. If the service holds a playlist with
     * different tracks, nothing is handed over. If the tracks are the same, the service's current
     * position is carried over and the service's playback state copied. If the service has no
     * playlist, the new one is simply handed over.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    // Callers assign the field before calling, so this.playlist and the parameter
                    // are the same object in the calls shown here.
                    if (!servicePlaylist.matches(this.playlist)) {
                        if (!servicePlaylist.isSameAs(playlist)) {
                            return;
                        }

                        // Carry the service's current track over to the new playlist.
                        int newIndex = servicePlaylist.getCurrentIndex();
                        // The service's index is kept when the item at that index is the service's
                        // current item. Otherwise the current item is looked up in the new
                        // playlist, first as an item and then by uri; for example an index of 4 in
                        // the service list stays 4 when the item at 4 matches.
                        if (newIndex == -1 || !AudioItem.areSame(servicePlaylist
                                .getItem(newIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                newIndex = playlist.indexOf(currentItem);
                                if (newIndex == -1) {
                                    newIndex = playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                newIndex = -1;
                            }
                        }

                        // A -1 or out-of-range result leaves the new playlist's current index
                        // unchanged.
                        if (playlist.isValidIndex(newIndex)) {
                            playlist.setCurrentIndex(newIndex);
                        }
                    }
                    // Copied so that the list rows show the service's playing or paused state at
                    // once.
                    playlist.playbackState = audioService.getState();
                }

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text; each call then replaces the text and shows it
                // again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the player controls. -1 means no color was given, so the active color is taken from
     * the toolbar theme's primary color; otherwise the given color is used. The inactive color is
     * derived from the active color through the toolbar theme, or equals it when no toolbar theme
     * is set.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            // No color given, so take the primary color of the toolbar theme.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = primaryColor;
        }
        // Starts equal to the active color so it has a value even when no toolbar theme resolves
        // below.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView button = null;

        // Play, pause, previous, next and both time labels take the active color.
        button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = null;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both mode indicators start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator recolor them for the actual mode.
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream and, for the ringtone type only, that the
     * device has a phone. It then hands the track, the playlist folder and the type to
     * SetRingtoneService. Each failed check shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type is refused without a phone; notification and
                        // alarm sounds are still allowed.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service works in the background; its result comes back as a
                        // broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the localized name used in the toasts of setRingtone. Any type other than the three
     * ringtone types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone, so the ringtone option stays
        // available when the device cannot tell.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Before the menu exists,
     * the request is remembered and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu is not ready yet; start once it is created.
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when the item exists, and always drops any request still waiting
     * for the menu.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to build a fresh playlist from this screen's track resource arrays
     * and starts the refresh animation. The reply arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void startPlaylistExpansion() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio305446_PlaylistManager.class);
        // The expander gets the current stored modes, so the expanded playlist starts with the
        // user's shuffle and repeat choices.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305446/playlist_788346_504518_305446";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Placed in the manager's static current-playlist slot, the same slot that
        // PlaylistManagerReceiver reads back on PLAYLIST_EXPANDED.
        Audio305446_PlaylistManager.setCurrentPlaylist(expander.build());
        // Resource ids are sent rather than the arrays themselves; the files, titles, descriptions
        // and types arrays line up by track.
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio305446_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio305446_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio305446_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio305446_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305446_playlist.json");
        // Asks the manager to save the result, which is why the PLAYLIST_EXPANDED branch does not
        // save it again.
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background of -1 means no swatch color, so the control bar keeps its own background; the
     * title text color always becomes the active control color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305446_activity_title);
    }

    /**
     * Builds the controls, restores saved dialog and menu state, then gets the playlist in one of
     * three ways: load or expand through the playlist manager, build directly from the resource
     * arrays, or wait for a load already in progress. Binding to the services happens later in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305446_activity_title);

        // The controls layout is inflated into the stub here; if inflation gives no view, the stub
        // is hidden.
        ViewStub controls = ((ViewStub) findViewById(R.id.music_controls));
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id its own layout gives it instead of taking
            // an id from the stub.
            controls.setInflatedId(ViewStub.NO_ID);
            View root = controls.inflate();
            if (root == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The buttons are cached where other methods also use them; the rest are only wired to
        // this activity's onClick.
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

        ImageButton button = null;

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

        // onCreate assumes the layout has this view; it is dereferenced without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorResolver.resolve(this);
        }

        boolean screenShowsInfo = false;
        // Restores what onSaveInstanceState wrote; the key names must match those in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was in progress or the info dialog was open at save time.
            screenShowsInfo = trackInfoItem != null || showingTrackInfo;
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

        // Only a fresh start may start playback automatically; a recreated screen keeps whatever
        // the service is doing.
        pendingRefresh = savedInstanceState == null;

        // When the manager is not already loading, this screen decides how to get the playlist;
        // otherwise the running load will reply by broadcast.
        if (!Audio305446_PlaylistManager.isLoading(this)) {
            // Expandable playlists come from the manager, which loads a saved file or, when there
            // is none, replies PLAYLIST_NOT_LOADED so that an expansion is started.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305446_track_types,
                    R.array.Audio305446_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist; a day old at most unless track info is being shown.
                long maxAgeMillis = !showingTrackInfo && !screenShowsInfo ? 24 * 3600 * 1000 : 0;
                Intent playlistLoadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager.action.LOAD", null,
                        this, Audio305446_PlaylistManager.class);
                playlistLoadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                        "Audio305446_playlist.json");
                // The age limit is 24 * 3600 * 1000 = 86,400,000 ms, one day, computed in int and
                // widened to long; it is 0 when the track-info dialog was showing or loading.
                playlistLoadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(playlistLoadIntent);

            } else {
                // The playlist is not expandable. It must always mirror the list of files.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built synchronously from the resource arrays, so
                // the list can be filled at once.
                expander.playlistId = "Audio305446/playlist_788346_504518_305446";
                expander = expander.addTracks(this,
                        R.array.Audio305446_track_files,
                        R.array.Audio305446_track_titles,
                        R.array.Audio305446_track_descriptions,
                        R.array.Audio305446_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupRecycler();
            }

        } else {
            // On recreation these values come from the saved state; only a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array
                        .Audio305446_track_types, R.array.Audio305446_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The refresh animation is resumed while an expansion is still running.
            if (Audio305446_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Uses the theme color; onToolbarSwatchReady may later replace it with the toolbar title
        // color.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with a fixed key.
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * The share item is forced into the action bar. The refresh item is kept only when
     * needRefreshAction is set, and a refresh animation requested earlier is started now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenuOption) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start an animation that was requested before the menu existed.
            if (startProgressWhenReady) {
                // startRefreshAnimation clears startProgressWhenReady once the item is available.
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Before Android M every app may write system settings, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the system settings screen opened by requestWriteSettings. If permission was
        // granted, the stored request goes on to the storage permission step; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Codes 1, 2 and 3 set the pending track as ringtone, notification or alarm sound when the
     * first grant result is PERMISSION_GRANTED. An empty result array, which the system gives for
     * an interrupted request, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[]
            grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared in every case, including codes passed to the superclass, so a later request
        // starts from nothing pending.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Refresh saves the scroll position and re-expands the playlist. Repeat choices apply only
     * once a playlist exists. Share prefers the service's current track, then this playlist's
     * current track, then the screen title. Stop sends the service its stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int selectedItemId = item.getItemId();
        switch (selectedItemId) {

            case R.id.refresh:
                handled = true;
                // Saved first so that setupRecycler scrolls back to the same row when the
                // refreshed playlist arrives.
                savePosition();
                startPlaylistExpansion();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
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
            case R.id.share:
                String desc = "";

                // The service's track is shared even when the service is playing another screen's
                // playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string
                            .no_track))) {
                        desc = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasUrl()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track and this playlist has a current
                    // index.
                    desc = describeItem(playlist.getCurrentItem());
                }
                // Falls back to the screen title so the shared text is never empty.
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, getString(R.string.Audio305446_activity_title));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and playlist state are stored every time the screen leaves the
        // foreground.
        savePosition();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. Dialog 2 gets the stored track-info text, and
     * each section appears only when its text is non-empty. Dialog 3 starts the metadata lookup
     * for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id
                            .title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, trackInfoShoutcast and description sections follow
                    // the same rule: heading, divider line and text are shown together when the
                    // text is non-empty, and all three are hidden otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id
                            .shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id
                            .description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R
                                    .id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll offset is applied after the new
                                // description text is in place.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // The lookup kind follows the track: live streams are queried by uri, assets through
            // an asset file descriptor, everything else as a remote uri. Each lookup reports back
            // through a callback that leads to showTrackInfo.
            case 3: {
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream that already gave no metadata is not queried again; its dialog
                        // is shown at once without metadata.
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio305446TrackCallback(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoListener callback = new Audio305446TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String assetPath = item.uri;
                                // Asset paths are relative to the playlist folder when one is set;
                                // for example folder "audio" and uri "a.mp3" give "audio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task is dropped and the info
                                // is shown without metadata through the handler.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio305446ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no item to look up, the failure runnable is posted through the handler.
                    handler.post(new Audio305446TrackInfoFailureRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Ticks the shuffle and repeat sub-items that match the stored modes each time the menu opens;
     * OFF and any mode not listed tick the repeat-off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleOnSubItem = shuffleMenu.findItem(shuffleMode ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id
                        .shuffle_mode_on);
                if (shuffleOnSubItem != null) {
                    shuffleOnSubItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatID = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem repeatSubItem = repeatMenu.findItem(repeatID);
                if (repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the two managed dialogs once; later showings reuse them and are refilled by
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK or cancel clears the flag, so a recreated screen does not
                                // reopen the dialog.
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
                return dialog;
            }
            // An indeterminate progress dialog shown while a lookup runs.
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog(3) creates a new one; with no task running, cancelling only
                        // dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(dialogId);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // From here on, every null check on audioService skips the service.
        audioService = null;
    }

    /**
     * The stored preference always wins, with SEQUENTIAL as the default when nothing is stored, so
     * the playlist and service fallbacks apply only if no preferences object is returned. A stored
     * name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode
                    .SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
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
     * Same lookup as getShuffleMode, defaulting to OFF, with the same fallbacks and the same
     * exception for an unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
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

    private void savePosition() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, for example with an empty list, and is
            // stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        // Only listIndex is read back in this file, by setupRecycler; playerState
                        // and currentTrack are written alongside it.
                        editor.putString("playerState", playlist.playbackState
                                .name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad manager is refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A lookup in progress is saved, so onCreate treats the screen as showing info and loads
        // the playlist without the one-day age limit.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read from the live view so the description reopens at the
        // same place.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, scrolls back
     * to the saved row, and on a fresh start may begin playback.
     */
    private void setupRecycler() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio305446));
            } else {
                PlaylistAdapter playlistAdapter = ((PlaylistAdapter) recyclerView.getAdapter());
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // listIndex is the first fully visible row saved by savePosition; 0 when nothing was
            // saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean serviceIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Track 0 starts when the service is stopped, or paused on a different playlist; a
                // service playing anything, or paused on this same playlist, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsCurrent)) {
                    playTrack(0);
                }
                // Cleared only once both playlist and service exist, so whichever of this method
                // or onServiceConnected gets there first handles it.
                pendingRefresh = false;
            }
        }
    }

    /**
     * Binds both services and registers the three receivers each time the screen becomes visible,
     * undoing what onStop released, then refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // playerType is read from the podcast preferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The START action and player type ride on the bind intent; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!cacheBound && !cacheBindRequested) {
            // Set before binding so a second onStart before the connection arrives does not bind
            // twice.
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null; onStop nulls them after
        // unregistering, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Gives the seek bar a value straight away when the service is already bound; otherwise
        // onServiceConnected does this.
        updateSeekBar();
    }

    /**
     * Releases everything onStart acquired. The playlist is saved first while it is still held,
     * unless the manager is already saving.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio305446_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }

        // Cancelling interrupts the pass at its next per-track check.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding also covers a bind that was requested but never connected.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // cacheService is cleared here because the disconnect callback does not run on a
        // deliberate unbind.
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next lookups find them again; a null trackTitleView
        // also makes updateSeekBar refill the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Any refresh animation or request still waiting for the menu is dropped while the screen
        // is hidden.
        stopRefreshAnimation();
    }

    /**
     * Saves the current playlist under this screen's file name. The playlist goes through the
     * manager's static current-playlist slot, so it must be set before the SAVE request is
     * started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager.action.SAVE", null, this,
                Audio305446_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305446_playlist.json");
        Audio305446_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int which) {
        // Negative positions are ignored; every other position plays that track.
        if (which >= 0) {
            playTrack(which);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-track menu. Each entry's group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and its item id carries the track index, which
     * onContextItemSelected decodes. Invalid indexes get no menu entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int which) {
        if (playlist != null && playlist.isValidIndex(which)) {
            AudioItem item = playlist.getItem(which);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, which, 0, R.string
                        .audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone, matching the check in setRingtone.
            if (showRingtoneOption && hasPhone()) {
                menu.add(1, which, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, which, 0, R.string
                        .audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, which, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareContextOption) {
                menu.add(4, which, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id into an action and the item id into a track index. An item id of -1, or
     * a group not listed, goes to the superclass; every listed group counts as handled even when
     * its checks skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Ringtone, notification and alarm first need permission to write system
                    // settings, then the storage permission; both steps keep the same request code
                    // and track.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (showShareContextOption) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem pItem = playlist.getItem(itemId);
                            if (pItem != null) {
                                String desc = describeItem(pItem);
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to, ColorResolver.resolve
                                            (this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, desc);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3, whose onPrepareDialog starts the
                // lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem pItem = playlist.getItem(itemId);
                        if (pItem != null) {
                            pItem.type.isLiveStream();
                            trackInfoItem = pItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads the track and passes true as the last argument, while group 12 passes
                // false; without a bound cache service, the same request goes out as a DOWNLOAD
                // intent with AUTOPLAY set the same way.
                case 11:
                    if (playlist != null) {
                        AudioItem cItem = playlist.getItem(itemId);
                        if (cItem != null && cItem.isCacheable() && !cItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(cItem.uri, false, true);
                            } else {
                                // The application context is used so the request does not tie the
                                // service to this activity.
                                Intent cacheIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", cItem.uri);
                                cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem cItem = playlist.getItem(itemId);
                        if (cItem != null && cItem.isCacheable() && !cItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(cItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", cItem.uri);
                                cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound service; there is no intent fallback for
                // it.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem cItem = playlist.getItem(itemId);
                        if (cItem != null) {
                            cacheService.cancelDownload(cItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop (group 17) act only when the chosen track is the current one in
                // the playlist the service is playing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        if (playing && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent svcIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(svcIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());

                        if (playing && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent svcIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(svcIntent);
                        }
                    }
                    break;
                // Rewinds the track: the current track is sought back to 0, and in both paths its
                // cached size is set to 0 when the cache service is bound; the list is redrawn
                // only if something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());

                        if (playing && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, through the service when bound or through a DELETE
                // intent otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem cItem = playlist.getItem(itemId);
                        if (cItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(cItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", cItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * True only when the service is bound and its playlist holds the same tracks as this one,
     * whatever its playback state.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean matches = false;
        if (audioService != null && playlist != null) {
            matches = playlist.isSameAs(audioService.getPlaylist());
        }
        return matches;
    }

    /**
     * Plays the track at an index of this screen's playlist through the service, binding first if
     * the service is not connected yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist's current index moves even when no service is bound, so the list still
            // marks the chosen row.
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, so adapter positions must match playlist indexes.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playbackIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
            startService(playbackIntent);

            // Dropping the cached view makes updateSeekBar refill the title from the new track.
            trackTitleView = null;

            // Binding with the play intent lets the connection callback pick up the service once
            // it exists; otherwise the seek bar is refreshed directly.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playbackIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the title survives into the
     * saved state.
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

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this cache.
     */
    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Looks the seek bar up again on every call. It is enabled only while the service's playlist
     * is this screen's; the maximum comes from the duration, the position and both time labels are
     * refreshed, one-second polling starts while playing, and the play/pause buttons are updated.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, shown as 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }

                    // Starts the poll chain in positionUpdater, which reschedules itself while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only moves made by the user seek, and the
                // seek reaches the service only while the service is on this playlist, though the
                // label always follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean
                            fromUser) {
                        // Seek the player when the user drags the bar.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {

                // Another screen's playlist is playing, or there is no service, so the bar cannot
                // be dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service once a second while it is playing; once it stops playing, the runnable no
     * longer reschedules itself and updates come from the state broadcasts.
     */
    private Runnable positionUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00" on the label.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the control buttons. Play asks the service to play this playlist from its current
     * index, or from 0 without a playlist. Previous and next go to the service while it is on this
     * playlist; otherwise they only move this playlist's current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string
                            .audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string
                            .audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example a tap while
                // repeating all tracks turns repeat off.
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string
                                .repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string
                                .repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string
                                .repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
