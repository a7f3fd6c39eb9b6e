/*
 * Shows one audio playlist on screen and drives a background playback service from it. A seek bar,
 * play and pause buttons, a title line and shuffle and repeat indicators follow the service's
 * broadcasts. onCreate either builds the playlist at once from resource arrays or asks
 * Audio305702_PlaylistManager to load or expand it; PlaylistManagerReceiver then installs the
 * result, hands it to the service and redraws the rows. onStart binds the playback and cache
 * services and registers three receivers, and onStop unbinds and unregisters them, so the service
 * fields only answer between those calls. Shuffle and repeat modes live in a shared preferences
 * file that the indicators, menus and playlist receiver read back. Row context menus route by
 * group id to setting a sound through a write-settings then storage-permission chain, sharing, a
 * two-dialog track info fetch, and cache actions.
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
 * The activity is its own listener for control button clicks, playlist row clicks and row context
 * menus, so the adapter built in refreshPlaylistView receives this for all three roles.
 */
public class Audio305702 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean enabledByDefault = true;

    /**
     * Shared by every instance; isParentReachable asks it, with the "material" key, whether the
     * parent screen can be reached.
     */
    private static ParentChecker navigationHelper = new ParentChecker();

    /**
     * Starting value of both tint fields; applyThemeColors replaces it, and any indicator drawn
     * before then uses it unchanged.
     */
    private static final int DEFAULT_TINT = -536870913;

	/*
	 * Fields
	 */

    private String statusText;
    /**
     * -1 means not yet resolved; onCreate fills it once through ColorResolver, and the row share
     * action hands it back to ColorResolver for its fallback text.
     */
    int fallbackTitleId = -1;

    // Request code and track index waiting for a permission result
    private int pendingRequestCode = -1;
    /**
     * This index and pendingRequestCode are both -1 when nothing is pending. They are set before
     * any permission or settings prompt and reset to -1 on every deny, cancel and result path, so
     * onActivityResult and onRequestPermissionsResult can resume the right sound type for the
     * right row.
     */
    private int pendingTrackIndex = -1;

    // Player mode (for audio)
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast used to avoid pile-up when showing the same message */
    private Toast toast = null;

    /**
     * Tint for play, pause, previous and next, the title and time texts, and the active look of
     * the shuffle and repeat indicators.
     */
    private int tintColor = DEFAULT_TINT;
    /**
     * Tint for the inactive look of the shuffle and repeat indicators; it equals tintColor unless
     * the toolbar theme resolves and yields a secondary color.
     */
    private int altTintColor = DEFAULT_TINT;
    /**
     * Last toolbar swatch color, painted behind the music controls bar.
     */
    private int toolbarColor;

    // Audio service binding
    private boolean serviceBound = false;
    /**
     * Set the moment bindService is called, before onServiceConnected runs, so onStart and
     * playTrackAt do not bind twice while a connection is pending; onStop unbinds when either flag
     * is set and clears both.
     */
    private boolean serviceBindRequested = false;
    /**
     * Null until onServiceConnected and cleared in onDestroy; onStop unbinds and clears the flags
     * but leaves this reference set.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    // Audio cache service binding
    private boolean cacheBound;
    /**
     * Non-null only while bound; onStop and a disconnect clear it, and the download and delete
     * actions fall back on starting AudioCacheService with intents when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Canceled and cleared in onStop; its scan reads the playlist, audioService and cacheService
     * of the activity it points to.
     */
    private Audio305702.CacheStatusTask cacheStatusTask;

    // Audio setting ringtone & playlist manager loading/expanding
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; it is saved with the instance state, reapplied by a
     * posted scroll in onPrepareDialog, and reset to 0 by showTrackInfoDialog for each fresh
     * result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo and read by onPrepareDialog for dialog 2,
     * where a null or empty string hides its whole section; all six are saved and restored across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3; non-null means a fetch is wanted
     * or running, and it is saved as a Parcelable so a recreated activity can tell.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task; canceling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Path of the last track whose info came back without metadata; onPrepareDialog skips the
     * fetch for a live stream with this path, and the value survives recreation.
     */
    volatile String lastBadHtml;

    // Playlist
    private Playlist playlist;
    /**
     * True when the track resource arrays describe a list the playlist manager must expand; it
     * also decides whether onStop saves the list and whether onRestart calls AdManager.refresh.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch; whichever of onServiceConnected or refreshPlaylistView first
     * has both the playlist and the service may start track 0, and then clears it.
     */
    private boolean needsPlaylistRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainingConfig;
    /**
     * Remembers a refresh animation asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoListener cacheListener;

    // Screen rotation
    private int rotation = -1;

    // Refresh menu item
    private MenuItem refreshMenuItem;
    /**
     * True while the info dialog is meant to be on screen; its OK button and cancel clear it, and
     * onPrepareDialog fills dialog 2 only while it is set.
     */
    boolean showingTrackInfo;

    // Updating the playback seek bar
    private SeekBar seekBar;

    // Playback time progress
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Playback control buttons
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Now playing text
    private TextView trackTitleView;

    /**
     * The four context flags gate both adding the ringtone, notification, alarm and share entries
     * to the row menu and acting on them when they are picked.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    /**
     * Decides whether the share item stays in the options menu and is pinned to the action bar.
     */
    private boolean shareMenuEnabled = true;

    // Blinking time display
    private boolean blinkOn = false;

    // Action handler
    private final Handler handler = new Handler();

	/*
	 * Service Binding
	 */

    // Audio service bind
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on the main thread after a bind from onStart or playTrackAt; it reconciles the two
        // playlists, may start the first track on a fresh launch, and redraws the controls and
        // indicators.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; any other binder type makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Update the basic UI
            updateSeekBar();

            // While paused, the time display keeps showing instead of blinking
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                stopProgressBlinker();
            }

            // If we need to set a playlist, do it now.
            if (playlist != null && audioService != null) {

                // When the service already holds a non-empty list equal to ours, the service's
                // instance replaces ours so both sides share one current index and state. A
                // different non-empty list is left playing untouched, while a missing or empty one
                // is replaced by ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // If we needed to refresh the playlist, act on it now
                if (needsPlaylistRefresh) {
                    // A fresh launch (needsPlaylistRefresh) starts track 0 once both the playlist
                    // and the service are ready. The flag is cleared so this happens only once.
                    // A service playing or paused on this same playlist is left alone.
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    needsPlaylistRefresh = false;
                }
            }

            // Update UI mode indicators
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only an unexpected loss of the service calls this; unbinding in onStop does not, so
            // onStop clears serviceBound itself.
            serviceBound = false;
        }
    };

    // Cache service bind
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Points the cache service at this activity's own cache file on every connection.
            cacheService.switchCache("Audio305702_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
            // The listener belongs to the lost service, so it is dropped with it.
            cacheListener = null;
        }
    };

    // Toggles the current time display on and off
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time view between visible and invisible, and blinkOn decides the
            // next state. Example: with blinkOn false a tick hides the time and sets blinkOn true,
            // so the following tick shows it again.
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
     * Reposts itself on the seek bar every 1000 ms while the service is playing, moving the bar
     * and the current time. Once playback stops it no longer reschedules, so updateSeekBar has to
     * post it again when playing resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0:00 instead of being formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Loop back again unless we're done playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

	/*
	 * Static Methods
	 */

    private static String getAudioEventName() {
        // Lowercasing "Audio" gives the name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private static String formatTime(int time) {
        // Delegates to TimeFormatter so the seek bar labels and the progress loop share one
        // format.
        return TimeFormatter.format(time);
    }

	/*
	 * Inner Classes
	 */

    //
    // Audio service broadcast receiver
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's own
            // playlist, so playback started from another list never moves this seek bar or title.
            if (isPlayingCurrentPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    // Enum valueOf throws when the state extra is missing or names no constant, so
                    // every STATE_CHANGED broadcast must carry a valid state name.
                    String playbackMode = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
                            0);

                    // Determine what to do based on the new state value
                    switch (AudioService.PlaybackState.valueOf(playbackMode)) {
                        // Preparing shows the pause button and blinks the time from 0:00 until
                        // Playing arrives and stops the blinker.
                        case Preparing:
                            // Show the track title while preparing
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Show pause button
                            updatePlayPauseButtons(true);
                            startProgressBlinker();

                            // Reset seek bar and progress
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped returns the bar to 0, shows the play button and blinks the time.
                        case Stopped:
                            resetSeekBar();

                            // Show play button
                            updatePlayPauseButtons(false);
                            startProgressBlinker();

                            // Blank the track title if it was a real track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // updateSeekBar also reposts progressUpdater, which stopped rescheduling
                        // while playback was off.
                        case Playing:
                            updateSeekBar();

                            // Show pause button
                            updatePlayPauseButtons(true);
                            stopProgressBlinker();
                            break;

                        // A paused track keeps a steady time display rather than a blinking one.
                        case Paused:
                            // Show play button
                            updatePlayPauseButtons(false);
                            stopProgressBlinker();
                            break;

                        default:
                            break;
                    }

                    // Notify the list, since the playing indicator or text might need to change
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    if (seekBar != null) {
                        // A missing extra counts as position 0.
                        int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text shows no_track. Real text arriving while the service
                    // is stopped is blanked instead when the current title is a real track,
                    // matching the Stopped case above.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        // A stopped service blanks the title of a real track
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED"
                        .equals(action)
                        && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR"
                        .equals(action)) {
                    // Reached only for ERROR, since TRACK_CHANGED fails the first test of this
                    // branch and is ignored; a missing message leaves the title as it was.
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    //
    // Audio cache service broadcast receiver
    //

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
        }
    }

    //
    // Audio playlist manager broadcast receiver
    //

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Handles the playlist manager's results: a loaded or expanded list replaces the shown
            // one and is synced to the service, a missing saved list triggers expansion, and an
            // expansion error stops the refresh spinner.
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305702.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Determine if we need to set the service's playlist later.
                boolean setServicePlaylist = false;
                // Decided against the old playlist before it is replaced below: the service list
                // is overwritten later when the service has none or holds the list being replaced.
                if (audioService != null) {
                    Playlist existingPlaylist = audioService.getPlaylist();
                    if (existingPlaylist == null || existingPlaylist.isSameAs(playlist)) {
                        setServicePlaylist = true;
                    }
                }

                // Save the current state of the mode indicators
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Modes come from preferences rather than from the loaded file and are written
                // onto the new list, so the user's last choice wins over what was saved with it.
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                // Get the loaded playlist
                Playlist loadedPlaylist = Audio305702_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Set the new playlist
                    playlist = loadedPlaylist;

                    // Restore the mode indicators
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // May carry the service's current index and playback state into the new list,
                    // and hands the list to the service, all before the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    // Write out the expanded (and possibly new) playlist
                    savePlaylist();

                    // Check if we need to set the service's playlist now that we've resolved it.
                    if (setServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // updateSeekBar does not touch the blinker, so a service paused on this list
                    // gets its steady time display here.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopProgressBlinker();
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list came back, so the track resources are expanded instead; the
                // outcome returns as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305702.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same swap as PLAYLIST_LOADED, without a save here because expandPlaylist already
                // asks the manager to save after expanding.
                boolean setServicePlaylist = false;
                if (audioService != null) {
                    Playlist existingPlaylist = audioService.getPlaylist();
                    if (existingPlaylist == null || existingPlaylist.isSameAs(playlist)) {
                        setServicePlaylist = true;
                    }
                }

                // Save the current state of the mode indicators
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                // Get the expanded playlist
                Playlist expandedPlaylist =
                        Audio305702_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Replace the current playlist with the loaded/refreshed one
                    playlist = expandedPlaylist;

                    // Restore the mode settings to the newly-loaded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    // Check if we need to set the service's playlist now that we've resolved it
                    if (setServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when no list came back, so the spinner does not stay on after an
                // expansion has ended.
                stopRefreshAnimation();
            } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305702.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305702.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Get error code
                String errorCode = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                // PLAYLIST_SAVED fails the first test of this branch and is ignored. For ERROR the
                // status extra names a PlaylistStatus constant, and valueOf throws on an unknown
                // name; only ERROR_EXPANDING stops the spinner, since only expansion starts one.
                if (errorCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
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

    //
    // Ringtone setting receiver
    //

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    /**
     * Cache status task
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be set before execute, since both the background step and the result step
         * dereference it.
         */
        Audio305702 audio;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the main thread and brings cache entries in line with the files on disk and
         * with what the service plays; the returned flag says whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed;

            if (audio.playlist != null && audio.cacheService != null) {
                // Named autoDelete but read from isCacheEnabled; a complete entry keeps its
                // complete flag below only when this is on and its file exists.
                boolean autoDelete = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (audio.audioService != null) {
                    boolean isCurrentPlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    // With another playlist playing, AudioItem.empty() is compared against
                    // instead, so the service's current item from that other list is not used as
                    // the playing row.
                    AudioItem playingItem = (isCurrentPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty());

                    int size = audio.playlist.size();
                    changed = false;
                    // isCancelled is checked on every pass so a cancel from onStop ends a long
                    // scan early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);

                            if (audio.cacheService.containsItem(path)) {
                                // Example: an entry marked complete whose file was removed, or any
                                // complete entry while autoDelete is off, is marked incomplete and
                                // changed becomes true.
                                CacheItem cacheItem = audio.cacheService.getCacheItem(path);
                                // A complete item stays complete only if auto-delete is on and its file still exists
                                if (cacheItem.complete && !(autoDelete && audio.cachedFileExists(path))) {
                                    audio.cacheService.setItemComplete(path, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are downloaded only with auto-download on and
                                // only for cacheable items that are not live streams.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audio.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isPlayingItem)) {
                                    // A PLAYING or STREAMING mark left on an entry that is no
                                    // longer the service's current item, or that belongs to a list
                                    // the service is not playing, is reset to STOPPED.
                                    audio.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current row gets STREAMING, PLAYING or PAUSED from the
                            // service state; a stopped service leaves its mark alone.
                            if (isCurrentPlaylist && isPlayingItem) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audio.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No playing item; just check the cached status for all items in the list
                    int size = audio.playlist.size();
                    // Without a bound playback service only the complete flags are checked, with
                    // the same file rule as above.
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (audio.cacheService.containsItem(path)
                                    && audio.cacheService.getCacheItem(path).complete
                                    && !(autoDelete && audio.cachedFileExists(path))) {
                                audio.cacheService.setItemComplete(path, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            // Boxed so the result fits AsyncTask's Object result type.
            return new Boolean(changed);
        }

        /**
         * result: true if something changed that requires updating the view adapter
         */
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a canceled task or an unchanged cache leaves the rows
            // alone.
            Boolean changed = (Boolean) result;

            // Refresh playlist view adapter if status changed
            if (!isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	/*
	 * Methods
	 */

    private String buildNowPlayingText(AudioItem item) {
        // Builds the listening_to text for one item. Example: title "Track 1", no artist, album
        // "Live" and year "1999" give "Track 1 (Live, 1999)", followed by a space and the uri when
        // the item is cacheable. An item without a title uses its uri alone, and a null item gives
        // an empty argument.
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackInfo = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses appear only when at least one of artist, album or year is
                // non-empty; they are listed in that order and joined by ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else {
                        // we know we have year
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }

                // Append URL if the track isn't local
                if (item.isCacheable()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        // The formatted resource wraps the built text, so callers receive the listening_to
        // sentence rather than the bare details.
        String text = getString(R.string.listening_to, trackInfo);
        return text;
    }

    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Null metadata, or the empty instance (compared by reference), gives just the item title
        // and no stream section. Otherwise the stream's song title follows the item title after
        // two line separators, and the stream section lists online status (any status other than 0
        // counts as online), current and unique listeners, peak, maximum and bitrate, one per
        // line.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so dialog 2 hides those sections; only
        // the description is taken from the item, which must not be null.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Takes a fetch result, clears the fetch state and swaps progress dialog 3 for info dialog 2.
     * Posting to the handler moves the dialog work onto the thread that created the activity,
     * whatever thread calls this.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards dialog 3 entirely, so the next showDialog(3) creates
                    // and prepares it again, which starts a new fetch.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog fills dialog 2 from the fields set just above, and only
                    // because showingTrackInfo is now true.
                    showDialog(2);
                    // A result without metadata records the path, so asking again for the same
                    // live stream opens the dialog at once without another fetch.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && differsFromLastBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * The view is looked up on first use and kept; a layout without it makes the call do nothing.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * initialTint -1 means take the primary color of the toolbar_theme attribute, and a theme id
     * of 0 keeps the current tintColor. Buttons, the title and both times get tintColor, while
     * shuffle and repeat start with altTintColor, their inactive look.
     */
    private void applyThemeColors(int initialTint) {
        // A tint other than -1 supersedes the toolbar theme color
        if (initialTint == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            tintColor = initialTint;
        }

        altTintColor = tintColor;
        // altTintColor starts equal to tintColor and is derived from it as the theme's secondary
        // color only when the theme attribute resolves.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            altTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), tintColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(tintColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            // not tintColor
            shuffleView.setColorFilter(altTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // not tintColor
            repeatView.setColorFilter(altTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(tintColor);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for messages; any other value throws,
     * and every caller in this class passes one of the three.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Storage step of setting a sound from a row, reached once writing settings is allowed. Codes
     * 1, 2 and 3 mean ringtone, notification and alarm. With storage already granted the sound is
     * set at once and the pending values cleared; otherwise a rationale dialog or a direct request
     * follows, and onRequestPermissionsResult finishes the job under the same code.
     */
    private void requestStoragePermissionAndSet(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Only OK sends the request; Cancel clears the pending values
                                    // so no later result acts on them.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Directly ask for the permission
                                        ActivityCompat.requestPermissions(Audio305702.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Directly ask for the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shown when the system does not yet allow writing settings. OK opens the system screen for
     * this package with request code 50, and onActivityResult then continues with the storage step
     * from the pending code and row; Cancel or dismissal clears them.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                    intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                                    startActivityForResult(intent, 50);
                                    break;
                                }
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid row index, an item at it,
     * not a live stream, and for ringtones a phone radio. Each failure shows a long toast naming
     * the problem; success starts SetRingtoneService with the item, the playlist folder and the
     * sound type.
     */
    private void setRingtoneFromItem(int trackIndex, int soundType) {
        // Check for mounted external storage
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
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // Run a service to asynchronously set the ringtone/notification sound
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone; a missing manager is
     * treated as having one. The result hides the ringtone entry and refuses ringtones on devices
     * without a phone radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * False for a missing cache service or an empty path; otherwise checks whether the file the
     * cache service maps this path to exists.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * A null path returns false, which onPrepareDialog treats like a known bad stream, opening the
     * dialog without fetching.
     */
    private boolean differsFromLastBadHtml(String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    /** Point the service at the given playlist, carrying over its current track and state */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers set the playlist field to newPlaylist first, so matches(playlist) compares the
        // service list with the new one. When they neither match nor pass isSameAs, the method
        // returns early and the service keeps its own list. Otherwise the service's current item
        // is located in the new list, its playback state is copied, and the new list is handed
        // over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // if the current track has changed, pick the new version
                    int playlistItemIndex = servicePlaylist.getCurrentIndex();
                    // Example: if the service's index 4 still holds its current item, row 4 is
                    // used. If the index is -1 or that row now holds another item, the current
                    // item is searched for by item, then by uri, and -1 results when it is absent
                    // or the service has no current item.
                    if (playlistItemIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(playlistItemIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playlistItemIndex = newPlaylist.indexOf(item);
                            if (playlistItemIndex == -1) {
                                // Fall back on matching the path alone
                                playlistItemIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            playlistItemIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(playlistItemIndex)) {
                        newPlaylist.setCurrentIndex(playlistItemIndex);
                    }
                }
                // Copied whenever the service has a list, including when the two lists already
                // match.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The expander here carries only the list's id, modes and owner; the intent carries the four
     * resource array ids, the file name and SAVE_AFTER_EXPANDING true. PlaylistManagerReceiver
     * takes the PLAYLIST_EXPANDED or ERROR broadcast that follows and stops the spinner started
     * below.
     */
    private void expandPlaylist() {
        // Expand the file in the background
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305702.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio305702_PlaylistManager.class
        );

        // Create the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id string as the static build in onCreate, so both paths give the list one
        // identity.
        expander.playlistId = "Audio305702/playlist_788346_504518_305702";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Set the current playlist static instance so the manager has it
        Audio305702_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pass the parameters
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio305702_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio305702_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio305702_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio305702_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305702_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Start animating the refresh button (if we can, otherwise do it from onCreateOptionsMenu)
        startRefreshAnimation();
    }

    /**
     * Both buttons share clickListener, which must branch on which button was pressed; back or a
     * touch outside the dialog goes to cancelListener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called whenever the playlist field changes. The first call builds the adapter with this
     * activity as context and both row listeners, and later calls only give it the new list. The
     * rows then scroll to the position savePositionState stored, or 0 when none was stored.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // Init the adapters
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio305702
                        )
                );
            } else {
                // We already have an adapter, so set a new playlist on it
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Now that the playlist has loaded, start playing if a refresh was pending
            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 starts when the service is stopped, or when
                // it is paused on another list; a service paused on this list, or playing
                // anything, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    /** Update the shuffle status/playback mode indicator */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps whatever drawable is set and only takes the active tint; SEQUENTIAL and
        // any other mode restore the shuffle icon with the inactive tint.
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(altTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(altTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
     * tint, and ALL_TRACKS the repeat icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(altTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(altTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both modes are read from preferences, so the indicators show the saved choices rather than a
     * playlist object's fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadPlaylistMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Exactly one of play and pause ends up visible. Example: playing true while the service plays
     * another screen's list still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Don't show a pause button if the service is playing a different list than we are.
        if (playing && isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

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

    /**
     * Applies the mode to both the shown list and the service's list. When both are one object,
     * shuffling the shown list already gives the service list the same order, so hasSameOrder
     * prevents a second shuffle; a service list in a different order is shuffled on its own. The
     * mode is committed to the shared AudioActivity preferences, and a toast appears only for a
     * non-empty message, which the menu paths do not pass.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save shuffle mode
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the repeat mode directly, the shown list gets its field set, and the
     * mode is committed to the same preferences file loadRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save repeat mode
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Enum valueOf either returns a constant or throws, so the fallback chain below runs only when
     * preferences is null; a missing key gives OFF, and an unknown stored name throws.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Read repeat mode from preferences
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }

        if (repeatMode == null) {
            // Fall back on the current playlist, then the service, then the default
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
     * Same pattern as loadRepeatMode: a missing key gives SEQUENTIAL, an unknown name throws, and
     * the fallbacks run only without preferences.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Read shuffle mode from preferences
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }

        if (shuffleMode == null) {
            // Fall back on the current playlist, then the service, then the default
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
     * Marks the row current in the shown list, then hands the list to the service and sends it a
     * play request for that index. recyclerView must already be set, as onCreate does. Without an
     * adapter item at the index or without a service, only the current index changes.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Send it the play track at index request
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the title view makes the next updateSeekBar take the title from the
            // service, since it sets the title only while trackTitleView is null.
            trackTitleView = null;

            // Bind to service if we haven't already done so
            if (!serviceBound) {
                serviceBindRequested = true;
                // Binds with the play intent itself; onServiceConnected then redraws the controls
                // once the connection is made.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update the basic UI
                updateSeekBar();
            }
        }
    }

    /**
     * Sends a SAVE request for Audio305702_playlist.json, the same file name the LOAD and EXPAND
     * requests use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305702.PlaylistManager.action.SAVE",
                null, this, Audio305702_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305702_playlist.json");
        // The manager saves the playlist held in its static instance
        Audio305702_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * Store the current position in the list
     */
    private void savePositionState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible; 0 is stored then, and refreshPlaylistView scrolls
            // back to whatever is stored.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Playlist track index and state
                    if (playlist != null) {
                        // These values go to the activity's own preferences, apart from the shared
                        // file that holds the modes.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Return true if the current playlist is being played by the background service */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Return true if the OS will allow us to write settings */
    private boolean canWriteSettings() {
        // Before Android M writing settings needs no runtime grant, so true is returned there.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Nothing starts without the time view; the view is made visible at the start and the
     * blinker's ticks alternate from there.
     */
    private void startProgressBlinker() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves the time visible whatever phase the blink was in.
     */
    private void stopProgressBlinker() {
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Until onCreateOptionsMenu has stored the refresh item the request is only remembered;
     * onCreateOptionsMenu calls this again once the item exists.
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
     * Also drops a remembered request, so a menu built later does not start an animation for a
     * refresh that has already ended.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /** Display a toast but reuse the same one to prevent escalation */
    private void showToast(String text) {
        // Null or empty text shows nothing; the one Toast has its text replaced on each call, so
        // quick toggles update one toast instead of queueing several.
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
     * Returns the bar and the current time to zero without touching the total time or the service.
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

    /** Display the current track's position and time on the seek bar and start the progress timer */
    private void updateSeekBar() {
        // Looked up on every call, since onStop clears the field and a configuration change
        // replaces the view.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // seekbar might be null if we're in the middle of a configuration change
        if (seekBar != null) {
            // The bar is usable only while the service plays this screen's list; otherwise it is
            // disabled and keeps what it last showed.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Without a track the bar only returns to 0; the listener and the button update
                // below still run.
                if (audioService.hasTrack()) {
                    // Set max time
                    seekBar.setMax(audioService.getDuration());

                    // Set track title
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set current time
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the progress loop; a paused or stopped track gets this one fixed
                    // reading instead.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaces any earlier listener. Only drags by the user seek, and only while the
                // service plays this list, though the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(formatTime(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar bar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar bar) {
                            }
                        }
                );

                // Update the play/pause status
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable the seek bar if the service isn't loaded.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * statusText keeps the text for the Stopped checks and for saving with the instance state,
     * even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    //
    // Context menu/playlist item click listeners
    //

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; a valid row starts through playTrackAt.
        if (position >= 0) {
            playTrackAt(position);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id carries the action and the item id the row, and onContextItemSelected reads
     * both back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid position
     * builds no entries, and a row without an item gets a generic header and no track info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Set as ringtone
            if (contextRingtoneEnabled && hasPhoneService()) {
                // Offered only on devices with a phone radio, matching the refusal in
                // setRingtoneFromItem.
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (contextNotificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            // Share
            if (contextShareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

	/*
	 * Overrides
	 */

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305702_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen: retry setting the sound if allowed now
        if (requestCode == 50) {
            // Returning from the write-settings screen with the grant resumes the storage step for
            // the remembered code and row, and does nothing when no pair is pending; without the
            // grant the pair is cleared.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every result, request code 50 included, also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while fetching;
     * other ids go to the superclass. Managed dialogs are created once and prepared on each
     * showDialog, so their contents are set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            // Canceling the progress dialog stops the fetch and removes the dialog
                            // so the next request creates it and fetches again; with no task the
                            // dialog simply closes.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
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
        // Dialog 2 is filled only while showingTrackInfo is set. Each section's heading, divider
        // and text appear together when its string is non-empty and vanish together otherwise;
        // after setTrackInfo, artist, album and year are empty, so only title, stream and
        // description can show.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Set title
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows track_has_no_title instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the new description has
                            // been laid out.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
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
        } else if (id == 3) {
            // Preparing dialog 3 is what starts a fetch, so every showing of the progress dialog
            // begins one for trackInfoItem.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Skip fetching if this stream already failed before
                    if (differsFromLastBadHtml(item.uri)) {
                        trackInfoItem = item;

                        // The stream fetch reports through Audio305702TrackCallback and takes the
                        // uri as its only argument.
                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new Audio305702TrackCallback(this, item));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        // A stream already known to give no metadata skips the fetch and goes
                        // straight to dialog 2 with empty metadata, which setTrackInfo turns into
                        // title and description only.
                        showTrackInfoDialog(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;

                    TrackInfoListener fetchingCompleteListener = new Audio305702TrackInfoListener(this, item);

                    // Bundled assets are read through a file descriptor; any other item is fetched
                    // by uri with RemoteTrackInfoTask.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fetchingCompleteListener);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String filename = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // A missing asset clears the fetch and posts removal of the progress
                            // dialog with an error toast, so the removal runs after this prepare
                            // call has returned.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio305702.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(fetchingCompleteListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // we have no trackInfoItem.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A pending fetch is saved, and onCreate treats it as track info in use, loading a saved
        // list with a max age of 0.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view only while the info dialog is meant to be showing;
        // otherwise no offset is written.
        if (showingTrackInfo && trackInfoView != null) {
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

    @Override
    protected void onUserLeaveHint() {
    }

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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so refreshPlaylistView can scroll back to the same row.
        savePositionState();
        retainingConfig = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service to update the seekbar and highlight the playing track
        if (!serviceBound && !serviceBindRequested) {
            // Binds with the START action and PLAYER_TYPE 0; the flag blocks a second bind before
            // onServiceConnected arrives.
            serviceBindRequested = true;
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the audio service receiver
        if (audioServiceReceiver == null) {
            // Each receiver is registered here and unregistered in onStop, so broadcasts reach
            // this screen only while it is started.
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

        // Create the set ringtone service receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create the playlist manager loading/expanding receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305702.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305702.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Show playback progress
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist state
        if (playlistExpandable && !Audio305702_PlaylistManager.isSaving(this)) {
            // Saved on stop only for expandable lists, and not while the manager reports it is
            // already saving.
            savePlaylist();
        }

        // The cache status results are no longer needed
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBindRequested) {
            // Unbinding does not call onServiceDisconnected, so both flags are cleared here.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Unregister the receivers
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

        // Both views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // If we still had a refresh button spinning, stop it
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop the track info task and forget its item
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // Stopped here, not in onStop, as the next bind does not start it again.
        stopProgressBlinker();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int tint) {
        // A color of -1 leaves the controls bar background as it is; the tint is passed on, where
        // -1 again means the toolbar theme's color.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(tint);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 finish a storage request from requestStoragePermissionAndSet for the row in
        // pendingTrackIndex; a denial or an empty result array does nothing. The pending pair is
        // cleared after every code, including those the superclass handles.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play always hands this screen's list to the service first, so playback starts
                // here even when another list was playing, at the list's current index, or 0
                // without a list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0
                    );
                    playIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            }
            // Pause the current track
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            // Stop playback
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            // Previous clip
            else if (viewId == R.id.prev) {
                // Previous and next go through the service only when it plays this list; otherwise
                // they only move the shown list's current row and redraw, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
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
            }
            // Next clip
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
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
            }
            // Toggle shuffle mode
            else if (viewId == R.id.indicator_shuffle) {
                // The toggle is based on the stored mode, so it flips between SEQUENTIAL and
                // SHUFFLE whatever the playlist object holds.
                if (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            }
            // Toggle repeat mode (off -> one -> all -> off)
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share button depending on the menu's enabled state.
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
            // Storing the item lets startRefreshAnimation and stopRefreshAnimation reach it
            // directly from now on.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the pending refresh animation now that the item exists
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            // Without an expandable list there is nothing to refresh, so the item is removed and
            // the field cleared.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries that match the stored shuffle and repeat modes each time the
        // menu is about to show.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu playlistSubMenu = shuffleItem.getSubMenu();
            if (playlistSubMenu != null) {
                MenuItem shuffleMenuItem = playlistSubMenu.findItem(loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int modeItemId;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeMenuItem = repeatSubMenu.findItem(modeItemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Manual refresh of the list
                savePositionState();
                // The row saved just above lets refreshPlaylistView scroll back once the
                // PLAYLIST_EXPANDED broadcast replaces the list.
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries act only when a playlist exists; without one handled stays false
            // and the superclass receives the item.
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                {
                    // The service's title is preferred when it has media, skipping the "no track"
                    // text, with a remote item's path appended. Without media, the list's current
                    // item is described. An empty result falls back on the screen title.
                    String defaultPlayingMessage = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        if (nowPlayingText != null && nowPlayingText.length() > 0
                                && !nowPlayingText.equals(getString(R.string.no_track))) {
                            defaultPlayingMessage = getString(R.string.listening_to, nowPlayingText);
                        }
                        // If there is a track item, add its URL if it is remote.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isCacheable()) {
                            if (defaultPlayingMessage.length() > 0) {
                                defaultPlayingMessage += " ";
                            }
                            defaultPlayingMessage += currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        defaultPlayingMessage = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    // Fall back on the screen title
                    if (defaultPlayingMessage.length() == 0) {
                        defaultPlayingMessage = getString(R.string.listening_to, getString(R.string.Audio305702_activity_title));
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, defaultPlayingMessage);
                    startActivity(sendIntent);

                    handled = true;
                    break;
                }
            // handled stays false for both shuffle entries, so the superclass also receives them
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop counts as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position comes back from the item id that onCreateTrackContextMenu set.
        int position = item.getItemId();
        boolean handled;
        // Invalid position indicates some other kind of context menu item selected
        if (position != -1) {
            // Use item's group id to identify the selected function
            switch (item.getGroupId()) {
                // Groups 1 to 3 share one path. Example: group 2 on Android M or later without the
                // write-settings grant calls requestWriteSettingsAndSet(2, row); after the
                // settings screen, onActivityResult calls requestStoragePermissionAndSet(2, row),
                // which ends in setRingtoneFromItem(row, TYPE_NOTIFICATION). With the grant
                // already given, the storage step runs at once.
                case 1:
                    if (contextRingtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, position);
                            break;
                        }
                        requestWriteSettingsAndSet(1, position);
                    }
                    break;
                case 2:
                    if (contextNotificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, position);
                            break;
                        }
                        requestWriteSettingsAndSet(2, position);
                    }
                    break;
                case 3:
                    if (contextAlarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, position);
                            break;
                        }
                        requestWriteSettingsAndSet(3, position);
                    }
                    break;
                case 4:
                    // An empty built title falls back on listening_to with the ColorResolver text;
                    // a missing item or playlist shows an error toast and shares nothing.
                    if (contextShareEnabled) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String audioTitle = buildNowPlayingText(trackItem);
                                String shareText = audioTitle.length() == 0
                                        ? getString(R.string.listening_to, ColorResolver.resolve(this, fallbackTitleId))
                                        : audioTitle;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                // Storing the item and showing dialog 3 starts the fetch from onPrepareDialog, and
                // showTrackInfoDialog later swaps in dialog 2.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            trackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable item that is not a live stream, 11 with
                // autoplay and 12 without. A bound cache service is called directly; otherwise
                // AudioCacheService is started with a DOWNLOAD intent carrying the uri and the
                // autoplay flag.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(trackItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class
                                );
                                cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                        trackItem.uri);
                                cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
                                        true);
                                startService(cacheIntent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Same as above, but without autoplay
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(trackItem.uri, false, false);
                                break;
                            }
                            Intent cacheIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class
                            );
                            cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                    trackItem.uri);
                            cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                    }
                    break;
                // Cancels a download only through a bound cache service; without one nothing
                // happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row, the same as a plain row click.
                case 14:
                    {
                        playTrackAt(position);
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                case 15:
                    {
                        playTrackAt(position);
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                case 16:
                    // Pause if the indicated item is in the playing playlist
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stop if the indicated item is in the playing playlist
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Group 18 rewinds to 0 when the row is the current track of the playing list, and
                // whenever a cache service is bound it also resets that row's cached size to 0;
                // the rows redraw only if one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the row's cached copy, through the bound service or by starting
                // AudioCacheService with a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(trackItem.uri);
                                break;
                            }
                            Intent cacheIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class
                            );
                            cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                    trackItem.uri);
                            startService(cacheIntent);
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly, skipping handled =
                    // true below.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the controls, restores saved track info and refresh state, and chooses where the
     * playlist comes from; binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305702_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // Swaps the stub for the music_controls layout so the button lookups below find its
            // views.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Every control button sends its clicks to onClick; a button missing from the layout is
        // skipped.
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

        // Set up shuffle & repeat mode indicators
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view must exist in the layout: it is used here without a null check, and
        // playTrackAt relies on it too.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance, since -1 marks it as unresolved.
        if (fallbackTitleId == -1) {
            fallbackTitleId = ColorResolver.resolve(this);
        }

        boolean gotTrackInfo;
        if (savedInstanceState != null) {
            // Restore track info state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or a showing dialog both count as track info in use, which sets the
            // load's max age to 0 below.
            gotTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Restore screen scroll position in track info
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once, before any service broadcast arrives.
                setTrackTitle(statusText);
            }

            // Restore refresh status
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gotTrackInfo = false;
        }

        // Only a fresh launch plays track 0 once the list and the service are ready; a recreated
        // screen leaves playback as it was.
        needsPlaylistRefresh = savedInstanceState == null;

        // When the manager reports it is already loading, no new request is sent. Otherwise an
        // expandable list is requested from the manager and arrives through
        // PlaylistManagerReceiver, while a fixed list is built here at once.
        if (!Audio305702_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio305702_track_types,
                    R.array.Audio305702_track_files);
            if (playlistExpandable) {
                // Set the refresh action visible
                needRefreshAction = true;

                // A saved playlist stays fresh for a day unless track info is being shown
                long maxAge = !showingTrackInfo && !gotTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;

                // A max age of 0 is sent when track info is shown or being fetched.
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305702.PlaylistManager.action.LOAD",
                        null, this, Audio305702_PlaylistManager.class);
                // Same file that savePlaylist and expandPlaylist name, so a loaded list is the one
                // last saved.
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                        "Audio305702_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);

                startService(intent);
            } else {
                // Static playlist: build it right away from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305702/playlist_788346_504518_305702";

                // Tracks come from four parallel resource arrays: files, titles, descriptions and
                // types.
                expander = expander.addTracks(this, R.array.Audio305702_track_files,
                        R.array.Audio305702_track_titles,
                        R.array.Audio305702_track_descriptions,
                        R.array.Audio305702_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadPlaylistMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // After recreation the saved values are kept; only a fresh launch works out
                // whether the list is expandable.
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio305702_track_types,
                                R.array.Audio305702_track_files
                        );
            }

            // Show the refresh animation while an expansion is running
            if (Audio305702_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.refresh();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Starts with the toolbar theme's color; onToolbarSwatchReady may apply another tint
        // later.
        applyThemeColors(-1);
    }
}
