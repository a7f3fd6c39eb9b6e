/*
 * Plays one audio playlist in a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls. onCreate builds the playlist from resource arrays or asks
 * Audio305669_PlaylistManager to load or expand it, and PlaylistManagerReceiver installs the
 * result; onStart binds AudioService and AudioCacheService and registers three receivers, which
 * onStop undoes. Commands reach the audio service as started intents, and AudioServiceReceiver
 * turns its broadcasts into seek bar, title and button updates only while the service holds this
 * same playlist. Shuffle and repeat persist in SharedPreferences, and a track context menu adds
 * track info, sharing, cache commands and setting sounds after permission checks.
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

public class Audio305669 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Shared by every instance of this activity; isParentReachable asks it, with the argument
     * "material", whether the parent screen can be reached.
     */
    private static ParentChecker navigationHelper = new ParentChecker();
    private static boolean sEnabled = true;
    /**
     * Tint for the play, pause, previous and next buttons, the time and title texts and any active
     * shuffle or repeat icon. applyThemeColors replaces this starting value from the toolbar theme
     * or from the swatch title colour.
     */
    private int accentColor = -536870913;
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Task to synchronize track cache with the playlist.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list this task reads and writes. It must be
         * assigned before execute, because doInBackground and onPostExecute dereference it without
         * a null check.
         */
        Audio305669 activity;
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the main thread and returns Boolean true when any cache record was changed.
         * With the audio service bound, each record is also matched to live playback: a PLAYING or
         * STREAMING record is reset to STOPPED unless it is the track the service is playing from
         * this playlist, and that track's record is set from the service state. Without the audio
         * service only the completion flags are corrected. Nothing is done when the playlist or
         * the cache service is null.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both preference flags are read once, so every track in one pass is judged by the
                // same settings even if the user changes them meanwhile.
                boolean removeUnlistenedTracks = CachePreferences.isCacheEnabled();
                boolean restartFailedDownloads = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = null;
                    // isSameAs on the service's playlist decides whether the service's current
                    // item belongs to this list; otherwise AudioItem.empty() is compared instead,
                    // and the current-track branch further down is skipped anyway because it also
                    // requires playingThisPlaylist.
                    if (playingThisPlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    // The isCancelled check runs before every track, so onStop's cancel(true) ends
                    // the pass early, and the returned Boolean then reflects only the tracks
                    // already visited.
                    for (int i = 0; i < trackCount && ! isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String url = listItem.uri;
                            boolean isCurrentTrack = listItem.isSameAs(currentTrack);

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A record flagged complete keeps the flag only when caching is
                                // enabled and its file still exists at the cache service's path.
                                // For example, a complete record whose file was removed is set
                                // back to incomplete and counts as a change.
                                if (cacheItem.complete) { // marked for deletion
                                    if (! (removeUnlistenedTracks && activity.hasCachedFile(url))) {
                                        changed = true;
                                        activity.audioCacheService.setItemComplete(url, false);
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED record is queued again only when automatic download is
                                // on and the track is cacheable and not a live stream;
                                // downloadItem gets the same arguments as the CACHE_ADD_TRACK_ID
                                // menu command. Re-queuing does not set changed, so by itself it
                                // does not refresh the list.
                                if (restartFailedDownloads && state == CacheItem.CacheState.QUEUED) {
                                    // Re-queue the download.
                                    if (listItem.isCacheable() && ! listItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(listItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Reset state to STOPPED.
                                    if (! playingThisPlaylist || ! isCurrentTrack) {
                                        // Reached for a PLAYING or STREAMING record when the
                                        // service is on another playlist or on another track, so a
                                        // row cannot stay marked as playing after playback moved
                                        // elsewhere.
                                        changed = true;
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }

                            // Only the track the service is on, and only when it plays this
                            // playlist, gets its record overwritten. isPlaying is tested before
                            // isStreaming, PAUSED is used only when not playing, and a stopped
                            // service leaves the record as it is.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        changed = true;
                                        // Sync state to STREAMING.
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        changed = true;
                                        // Sync state to PLAYING.
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    changed = true;
                                    // Sync state to PAUSED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // No audio service bound, so playback state cannot be checked; only the
                    // complete flags are reconciled with the files on disk, by the same rule as
                    // above.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && ! isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String url = listItem.uri;

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.complete) { // marked for deletion
                                    if (! (removeUnlistenedTracks && activity.hasCachedFile(url))) {
                                        changed = true;
                                        activity.audioCacheService.setItemComplete(url, false);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist == null) {
            } else if (activity.audioCacheService == null) {
            }
            // Boxed because this AsyncTask is declared without type arguments; onPostExecute casts
            // it back.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread after doInBackground. A cancelled task, an unchanged result or a
         * missing list view skips the refresh; otherwise the whole adapter is redrawn.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean)o;
            if (! isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Tint for the shuffle and repeat icons in their off states; applyThemeColors sets it to the
     * toolbar theme's secondary colour, or to accentColor when no toolbar theme resolves.
     */
    private int inactiveColor = -536870913;
    /**
     * The three receiver fields are created and registered in onStart and unregistered and set to
     * null in onStop; null means not registered, which keeps onStart from registering the same
     * receiver twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Last colour other than -1 from onToolbarSwatchReady, used as the media controls' background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view was missing. It is
     * saved and restored with the instance state, and compared against the no_track string to
     * decide whether a stop blanks the title.
     */
    private String statusText;
    /**
     * Cancelled and cleared in onStop so a running pass stops touching the list once the activity
     * is stopped.
     */
    private Audio305669.CacheSyncTask cacheSyncTask;
    /**
     * Content of the track info dialog, inflated by onCreateDialog; onPrepareDialog fills it from
     * the trackInfo fields and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The fields from here to trackInfoDescription hold what the track info dialog shows. They are
     * set before showDialog(DIALOG_TRACK_INFO) and saved in onSaveInstanceState, so a recreated
     * activity can refill the same dialog; trackInfoScrollY is the description scroll offset
     * restored in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Live stream URL whose last metadata lookup gave no result. onPrepareDialog does not query
     * that same URL again but opens the dialog with empty metadata; the value is saved and
     * restored across recreation.
     */
    volatile String lastFailedUrl;
    /**
     * Whether the track resources need the PlaylistManager to expand them. It decides in onCreate
     * between loading through the manager and building the list directly, and gates saving in
     * onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only when onCreate received no saved state, so recreation, for example after rotation,
     * never starts the initial playback again.
     */
    private boolean needsInitialLoad;
    private boolean retainingConfig;
    /** Reference to the options menu "Refresh" item. */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh action should show its progress while the options menu does not
     * exist yet; onCreateOptionsMenu replays it, and the flag is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needsRefreshAction;
    /** Flag indicating whether track info UI is visible. */
    boolean showingTrackInfo;
    /** Reference to the AsyncTask getting remote or file track info. */
    TrackInfoTask trackInfoTaskRef;
    /** Audio item for the track info UI, while the track info task is running. */
    AudioItem pendingTrackInfoItem;
    /**
     * Set in onCreate. Several methods call recyclerView.getAdapter() without a null check, so
     * they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. onServiceConnected may replace it with the service's own
     * instance when both hold the same tracks, after which the two share one object and its
     * current index.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop unbinds it still
     * refers to the last connected service.
     */
    private AudioService audioService;
    private CacheLoader cacheHelper;
    /**
     * Non-null only while the cache service is bound; the context menu cache commands send started
     * intents instead when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The view fields below are looked up lazily. onStop clears trackTitleView and seekBar so they
     * are found again, and a null trackTitleView also tells updateSeekBar to reload the title from
     * the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused, so a quick series of mode changes replaces the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /** Whether the audio service is bound */
    private boolean serviceBound = false;
    /**
     * Set when bindService was called before onServiceConnected arrived. Together with
     * serviceBound it stops onStart and playTrackAt from binding twice, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBindRequested = false;
    /**
     * Holds bindService's return value, so a failed bind stays false and the next onStart tries
     * again.
     */
    private boolean cacheServiceBound;

    /**
     * Prefix of every intent action, extra key and preferences file name built in this class; the
     * services and the playlist manager must build the same strings for their intents and
     * broadcasts to match.
     */
    private static final String EXTRA_PREFIX = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.";

    /** Enables track list context menu item to set track as ringtone. */
    private boolean showRingtoneOption = true;
    /** Enables track list context menu item to set track as notification sound. */
    private boolean showNotificationOption = true;
    /** Enables track list context menu item to set track as alarm sound. */
    private boolean showAlarmOption = true;
    /** Enables track list context menu item to share track. */
    private boolean showShareOption = true;
    /** Enables options menu item to share page plus selected track. */
    private boolean showShareAction = true;
    /**
     * Visibility applied on the next blinker tick; it flips after each tick, so the time text
     * alternates between shown and hidden.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from track info callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate resolves it with ColorResolver.resolve(this); the share command passes it
     * back to ColorResolver when the share text comes out empty.
     */
    int defaultTitleIndex = -1;
    /**
     * -1 means no permission request is pending; pendingTrackIndex follows the same rule.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart with the stored default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /** Defines callbacks to handle service connection */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // On connection the seek bar is refreshed, paused playback restarts the blinking, and the
        // playlists are reconciled: an empty service receives this playlist without autoplay, and
        // a service holding the same tracks lends its instance to this screen and the adapter. A
        // fresh start then plays track 0 when the service is stopped or on another playlist.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist means nothing is loaded there, so this one is
                // handed over without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Same tracks: the service's object is adopted so its current index and state
                    // show in the list. A different, non-empty playlist in the service is left
                    // untouched.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Only a fresh start (no saved state) auto-plays track 0. The flag is cleared here
                // and in refreshPlaylistView, so whichever of the two first has both a playlist
                // and the service plays the track, and the other one does not.
                // As in refreshPlaylistView, a service playing or paused on this same playlist is left alone.
                if (needsInitialLoad) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    needsInitialLoad = false;
                }
            }
            // The icons are drawn from the stored modes, which may differ from the modes the
            // service's playlist had.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * A disconnect clears the reference and the bound flag, so the context menu cache commands
     * fall back to started intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            // Selects the cache data file named after this activity right after binding, before
            // this screen makes any other cache call.
            audioCacheService.switchCache("Audio305669_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHelper = null;
            audioCacheService = null;
        }
    };

    /** Used to toggle the visibility of currentTimeView for play/pause blinking. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        // Each tick applies blinkOn to the current time text and then flips it; with no time view
        // nothing changes, not even the flag.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = ! blinkOn;
            }
        }
    });
    /** Code to run when seekbar updater is active */
    private Runnable progressUpdater = new Runnable() {
        // Moves the seek bar and time text to the service position, then schedules itself again
        // after 1000 ms only while the service is playing, so the updates stop once playback
        // pauses or stops until updateSeekBar restarts them. A position of -1 shows 0:00.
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reads REPEAT_MODE from the shared file named EXTRA_PREFIX plus "AudioActivity", defaulting
     * to OFF. The fallback to the playlist, then the service, then OFF applies only when no
     * preferences object is returned. A stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(EXTRA_PREFIX + "AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * Same as loadRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL and falling back
     * to the playlist, the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(EXTRA_PREFIX + "AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Writes the first fully visible row to the activity's own preferences, which are separate
     * from the shared mode file, plus the playlist's playback state name and current index when a
     * playlist exists. Nothing is saved before onCreate has set the layout manager;
     * refreshPlaylistView scrolls back to the stored listIndex.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int firstVisibleTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no fully visible row, is stored as
            // row 0.
            if (firstVisibleTrackIndex == RecyclerView.NO_POSITION) {
                firstVisibleTrackIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisibleTrackIndex);

                    if (playlist != null ) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before this method
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist with the same tracks, whether it is playing,
     * paused or stopped; callers that need actual playback also check the service state.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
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
     * Applies the mode to the service and to this playlist where each exists, then redraws the
     * icon, stores the mode in the shared file and shows the toast. The stored mode changes even
     * when neither playlist exists, so loadRepeatMode returns it later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences(EXTRA_PREFIX + "AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Turning shuffle on reshuffles this playlist. The service's playlist gets the mode too, but
     * is shuffled only when there is no playlist here or its order differs from this one's, so a
     * list that already matches is not shuffled again. The mode is then stored the same way as the
     * repeat mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || ! servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(EXTRA_PREFIX + "AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * OFF and unknown modes show the plain repeat icon in inactiveColor, ONE_TRACK shows the
     * repeat-one icon in accentColor, and ALL_TRACKS shows the plain icon in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // Replaced by the accent color filter.
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only changes the tint and keeps whatever drawable the button already
                // has.
                case SHUFFLE:
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both icons follow the stored modes rather than the live playlist objects.
     */
    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist, so a service playing another playlist leaves play showing here.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only for a non-empty URL with a bound cache service whose file path for that URL exists
     * on disk.
     */
    private boolean hasCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * False for a null URL or one equal to lastFailedUrl, so a live stream whose lookup just
     * failed is not queried again.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && ! url.equals(lastFailedUrl);
    }
    /**
     * Before Android 6.0 there is no separate write-settings grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * Assumes telephony when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager teleMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (teleMgr != null && teleMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // Device can't support cellular telephony.
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /** Stops blinking the current track time and leaves it visible. */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Finds the seek bar if needed, moves it to 0 and shows 0:00.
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

    /* Intent.putExtra(EXTRA_TRACK_INDEX, int) */
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "extra.TRACK_INDEX";
    /* Intent.putExtra(EXTRA_PLAYER_TYPE, int) */
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "extra.PLAYER_TYPE";

    /**
     * Dispatches on the clicked view's id. Play, pause and stop need a connected service, while
     * previous and next fall back to moving the local playlist index when the service is not on
     * this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist on every play click, and the intent
                    // carries the playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Tell Audio Player service to play this playlist
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Tell Audio Player service to pause
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    // Tell Audio Player service to stop
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    // Tell Audio Player service to go to the previous track.
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // Nothing plays here: only the highlighted index moves, and the list is
                    // redrawn to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Tell Audio Player service to go to the next track.
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // As for previous, the local index advances, here with the MANUAL reason, and
                    // only the list is redrawn.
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes starting from the stored value.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /** Listen for changes to AudioService state */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * All service broadcasts are ignored unless the service holds this playlist, so a service
         * playing another list never changes this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ((EXTRA_PREFIX + "broadcast.STATE_CHANGED").equals(action)) {
                    String stateString = intent.getStringExtra(EXTRA_PREFIX + "extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // valueOf throws when the STATE extra is missing or is not a PlaybackState
                    // name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    // Preparing shows the service's now playing text, shows pause, stops any
                    // blinking and resets the position to 0:00.
                    if (state == AudioService.PlaybackState.Preparing) {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Stopped resets the position, shows play and stops blinking; the title is
                        // blanked only when it does not already show the no_track text.
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null
                                && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                    } else if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                    } else if (state == AudioService.PlaybackState.Paused) {
                        updatePlayPauseVisibility(false);
                        startBlinking();
                    }
                    // The rows are redrawn after any state change so their per-track state follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ((EXTRA_PREFIX + "broadcast.POSITION_CHANGED").equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra moves the bar to 0.
                        int newPosition = intent.getIntExtra(EXTRA_PREFIX + "extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                } else if ((EXTRA_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                    String nowPlayingText = intent.getStringExtra(EXTRA_PREFIX + "extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a non-empty text arriving while the service
                    // is stopped becomes empty unless the title already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null
                                    && ! statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitleText(nowPlayingText);
                } else if ((EXTRA_PREFIX + "broadcast.TRACK_CHANGED").equals(action)) {
                } else if ((EXTRA_PREFIX + "broadcast.ERROR").equals(action)) {
                    String errorMessage = intent.getStringExtra(EXTRA_PREFIX + "extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's results: a loaded or expanded playlist replaces this one,
         * a failed load starts expansion, and an expansion error ends the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((EXTRA_PREFIX + "Audio305669.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
                // Computed before the playlist is replaced; also true when the service has no
                // playlist at all.
                boolean wasPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes are applied to the incoming playlist, so a reload keeps the
                // user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist tmpPlaylist = Audio305669_PlaylistManager.getCurrentPlaylist();
                if (tmpPlaylist != null) {
                    playlist = tmpPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Pass the playlist to the AudioService
                    attachPlaylistToService(playlist);
                    // Redraws the list and may start the initial playback described in
                    // refreshPlaylistView.
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded playlist is written back to its file through the manager.
                    savePlaylistToFile();
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Start blinking the current track time TextView.
                        startBlinking();
                    }
                }
            } else if ((EXTRA_PREFIX + "Audio305669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ((EXTRA_PREFIX + "Audio305669.PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, which the expand request already
                // asks for with SAVE_AFTER_EXPANDING.
                boolean wasPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist tmpPlaylist = Audio305669_PlaylistManager.getCurrentPlaylist();
                if (tmpPlaylist != null) {
                    playlist = tmpPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Pass the playlist to the AudioService
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist arrived, so the refresh progress always ends
                // after an expansion.
                hideRefreshAction();
            } else if ((EXTRA_PREFIX + "Audio305669.PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {
            } else if ((EXTRA_PREFIX + "Audio305669.PlaylistManager.broadcast.ERROR").equals(action)) {
                String playlistStatusString = intent.getStringExtra(
                        EXTRA_PREFIX + "PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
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
     * Creates the adapter on first use, passing this activity as context and as both the click and
     * the context menu listener, or gives the existing adapter the current playlist. It then
     * scrolls to the stored listIndex, default 0, and may start the initial playback.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305669));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the scroll position, if any.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsInitialLoad && playlist != null && audioService != null) {
                boolean audioServiceHasSameTracks = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or is
                // paused on a different playlist. For example, a service playing another playlist
                // keeps playing, and one paused on this same playlist stays paused;
                // needsInitialLoad is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && ! audioServiceHasSameTracks) {
                    playTrackAt(0);
                }
                needsInitialLoad = false;
            }

        }
    }
    /**
     * Publishes a playlist carrying this list's id, the stored modes and this class as owner but
     * no tracks, then asks the manager to fill it from the four resource arrays and save it to the
     * JSON file. The refresh action shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(EXTRA_PREFIX + "Audio305669.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305669_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305669/playlist_788346_504518_305669";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio305669_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio305669_track_files);
        intent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305669_track_titles);
        intent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305669_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305669_track_types);
        intent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.FILENAME", "Audio305669_playlist.json");
        intent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Fills the track info dialog from the trackInfo fields each time it is shown, or starts the
     * lookup behind the progress dialog. Each info section hides its heading, line and text
     * together when its field is null or empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = null;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the restored offset is applied after the new
                                // description text is laid out.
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup starts here, when the progress dialog is prepared; the context menu only
            // stores pendingTrackInfoItem and shows that dialog.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream queries its stream metadata unless its URL is lastFailedUrl, in
                // which case the info dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewFailedUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamTrackInfoTask task = new StreamTrackInfoTask(new TrackInfoRequestCallback(this, item));
                        // Kept so cancelling the progress dialog or onDestroy can cancel the
                        // lookup.
                        trackInfoTaskRef = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else { // Not a live stream.
                    // For a non-live track the listener below keeps the item's own title and
                    // description, takes artist, album and year from the returned info, and always
                    // leaves the stream text empty.
                    pendingTrackInfoItem = item;
                    final TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            trackInfoTaskRef = null;
                            pendingTrackInfoItem = null;
                            // Dialog changes are posted to handler, since the task may call back
                            // off the main thread. Without info the fields are left empty.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTaskRef = task;
                        try {
                            String url = item.uri;
                            // Asset paths are relative to the playlist folder: for example folder
                            // "audio" and uri "t1.mp3" open "audio/t1.mp3", while a null or empty
                            // folder uses the uri alone.
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && ! "".equals(path)) {
                                url = path + "/" + url;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            // An asset that cannot be opened still opens the info dialog, with
                            // empty metadata.
                            e.printStackTrace();
                            trackInfoTaskRef = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other non-live track is looked up from its uri by
                        // RemoteTrackInfoTask.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTaskRef = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item, for example after the lookup was cancelled, so the progress
                // dialog is just removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }

    }

    /**
     * Builds the two managed dialogs: a track info alert whose OK or cancel clears
     * showingTrackInfo so it is not saved as open, and an indeterminate progress dialog whose
     * cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == DIALOG_TRACK_INFO) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    // A running lookup is cancelled and its state cleared before the dialog is
                    // removed, so no late callback opens the info dialog.
                    if (trackInfoTaskRef != null) {
                        trackInfoTaskRef.cancel(true);
                        trackInfoTaskRef = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Can be called from a lookup callback off the main thread, so the task fields are cleared at
     * once and all dialog work is posted to the handler. Only metadata that is not the shared
     * TrackMetadata.empty() instance counts as found; it adds the song title under the track title
     * and a stream summary of status, listeners, peak, maximum and bitrate. Artist, album and year
     * are always cleared here.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTaskRef = null;
        pendingTrackInfoItem = null;
        if (handler != null){
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            if (metadata != null &&
                                    metadata != TrackMetadata.empty()) {
                                String newline = System.getProperty("line.separator");
                                // For example a track titled "Radio" with song title "Song" shows
                                // "Radio", two line separators, then "Song"; an empty song title
                                // leaves "Radio" alone.
                                if (metadata.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title
                                            + newline + newline
                                            + metadata.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                StringBuilder builder = new StringBuilder();
                                // A status of 0 reads as offline and any other value as online.
                                builder.append(metadata.status != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline));
                                builder.append(newline);
                                builder.append(getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners));
                                builder.append(newline);
                                builder.append(getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners));
                                builder.append(newline);
                                builder.append(getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners));
                                builder.append(newline);
                                builder.append(getString(R.string.metadata_bitrate,
                                        metadata.bitrate));
                                trackInfoShoutcast = builder.toString();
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
                            showDialog(DIALOG_TRACK_INFO);
                            // Only a failed live lookup for a new URL is recorded, so the next
                            // request for that URL skips the query and opens at once.
                            if ((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream() && isNewFailedUrl(item.uri)) {
                                lastFailedUrl = item.uri;
                            }
                        }
                    });
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text survives until
     * it can be shown or saved.
     */
    private void setTrackTitleText(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Selects the track locally, then, when the adapter has an item at that position and the
     * service is connected, hands the playlist to the service without autoplay and sends a play
     * intent with the index. Without a service nothing is sent and only the local index changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView must already be set, so this relies on onCreate having run.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // Tell Audio Player service to play this track.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(playIntent);

            // Cleared so updateSeekBar reloads the title from the service's now playing text.
            trackTitleView = null;
            // When the connection is not up, the play intent is also used to bind, and
            // onServiceConnected then updates the seek bar.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Enables and updates the seek bar when this playlist is playing,
     * otherwise disables it.
     */
    private void updateSeekBar() {
        // The seek bar is looked up again on every call rather than reusing the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only when the service holds this playlist; otherwise the bar is disabled and
            // left where it was.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress, getPosition and seekTo
                    // share the same units.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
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
                    // Starts the once-a-second progressUpdater only during playback.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else { // no selected track
                    seekBar.setProgress(0);
                }
                // Installed on each call. Only user drags act: they seek the service when it still
                // holds this playlist and update the time text even when it does not.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if( fromUser && audioService != null ) {
                            if(isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // Play and pause visibility follow the service's playing flag.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The intent carries only the filename, so the playlist is passed through the manager's static
     * current playlist, which must be set before the service is started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(EXTRA_PREFIX + "Audio305669.PlaylistManager.action.SAVE", null, this, Audio305669_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.FILENAME", "Audio305669_playlist.json");
        Audio305669_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /** Called when the user clicks an item in the playlist in this window. */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position goes to playTrackAt.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Synchronizes the given playlist with the one in the service and
     * passes it to the service.
     */
    private void attachPlaylistToService(Playlist tmpPlaylist) {
        // Does nothing without a service or a playlist. When the service already has a playlist
        // that does not match this.playlist, it is replaced only if it has the same tracks, and
        // the new playlist is first moved to the service's current track. Both callers assign
        // tmpPlaylist to this.playlist beforehand, so the match check compares the service's
        // playlist with the incoming one.
        if (audioService != null && tmpPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Unless the service has this very playlist, make sure the new
                // playlist is set to the service's current track.
                if (! servicePlaylist.matches(this.playlist)) {
                    // Different tracks: the service keeps its own playlist and this one is not
                    // handed over.
                    if (! servicePlaylist.isSameAs(tmpPlaylist)) {
                        return;
                    }
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    // The service's index is used only when it points at the service's current
                    // item; otherwise that item is searched in the new playlist by item, then by
                    // uri, giving -1 when there is no current item.
                    if (servicePosition == -1
                            || ! AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePosition = tmpPlaylist.indexOf(currentItem);
                            if (servicePosition == -1) {
                                servicePosition = tmpPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            servicePosition = -1;
                        }
                    }
                    // An index not found or out of range leaves the new playlist's current index
                    // unchanged.
                    if (tmpPlaylist.isValidIndex(servicePosition)) {
                        tmpPlaylist.setCurrentIndex(servicePosition);
                    }
                }
                // Copies the service's playback state so the rows show the right state before the
                // next broadcast.
                tmpPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(tmpPlaylist);
            audioService.startIndex = 0;
        }
    }
    /**
     * Builds share text for a track: the title, then artist, album and year in parentheses
     * separated by commas, then the URL when the item has one, all passed into the listening_to
     * string. For example title "T", artist "A" and year "Y" without a URL give "T (A, Y)". With
     * no title the uri is used alone and the parenthesized part is skipped.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text == null || text.length() <= 0) {
                // Without a title, fall back to the URL.
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            } else {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if(hasArtist) {
                        text += trackArtist;
                        if(hasAlbum) {
                            text += ", " + trackAlbum;
                        }
                        if(hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if(hasAlbum) {
                        text += trackAlbum;
                        if(hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if(hasYear) {
                        text += trackYear;
                    }
                    text += ")";
                }
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * A swatch colour of -1 leaves the controls' background alone, but the title colour is still
     * applied to the player tints.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    /** Apply colors to player and other theme button or text UIs */
    private void applyThemeColors( int titleColor) {
        // -1 means: take the accent color from the toolbar theme.
        if (titleColor == -1) {
            // A titleColor of -1 takes accentColor from the primary colour of the toolbar theme;
            // when that theme does not resolve, the current accentColor stays.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = titleColor;
        }
        // inactiveColor starts as accentColor and becomes the toolbar theme's secondary colour
        // when that theme resolves.
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme),
                    accentColor);
        }

        // Shuffle and repeat are tinted inactive below; updateShuffleIcon and updateRepeatIcon
        // retint them when their modes are on.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws, so callers pass only
     * ringtone, notification or alarm.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        String soundTypeLabel;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundTypeLabel;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for a ringtone, that the device has telephony; each
     * failure shows its own toast. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_PREFIX + "SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(EXTRA_PREFIX + "SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra(EXTRA_PREFIX + "SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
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
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305669_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared navigationHelper.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The second argument is a track position, and it is stored in pendingTrackIndex;
     * onRequestPermissionsResult passes that field back as the position. The request code selects
     * the sound type.
     */
    private void requestStoragePermission( int requestCode, int position) {
        // Stored first so the rationale dialog and onRequestPermissionsResult can recover the code
        // and track after the asynchronous request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission( this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the request happens only after the user taps OK;
            // Cancel or dismissing the dialog clears both pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener buttonClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode as it is when the button is
                                        // tapped, which is the code stored above.
                                        ActivityCompat.requestPermissions( Audio305669.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener dialogCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request), buttonClickListener, dialogCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions( this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted: the sound is set at once and the pending fields are
            // cleared, since no permission callback will arrive.
            switch (requestCode) {
                case RINGTONE_REQUEST:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; dismissing the
     * dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog( String message,
                                    DialogInterface.OnClickListener buttonClickListener,
                                    DialogInterface.OnCancelListener cancelListener ) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package; the answer comes back through onActivityResult with WRITE_SETTINGS_REQUEST, which
     * then moves on to the storage permission.
     */
    private void requestWriteSettingsPermission( int requestCode, int position ) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener buttonClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent  = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                buttonClickListener, cancelListener);
    }

    /**
     * Request codes for the permission flow; each also selects the sound type in
     * requestStoragePermission and onRequestPermissionsResult.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;

    /**
     * Kept apart from 1 to 3 so onActivityResult can tell the settings screen's result from the
     * permission requests.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * After the settings screen, a granted write-settings permission continues with the storage
     * permission for the stored request, provided both pending fields are set; a refusal drops the
     * request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Now see if the user has granted permission to write files to external storage.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission( pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * The track comes from pendingTrackIndex, not from the result arrays; a denied or empty result
     * sets nothing, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * If the options menu exists, the refresh item's action view is expanded now; otherwise
     * refreshAnimating records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else { // the options menu hasn't been created yet
            refreshAnimating = true;
        }
    }

    /**
     * Also clears any remembered request, so a later menu creation does not start the progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * Lifecycle state to remember rotation.
     */
    private int lastRotation = -1;

    /**
     * Supplies the screen layout to the superclass.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons, sets up the list, restores
     * saved state and starts or reuses the playlist load. needsInitialLoad is set before the
     * directly built playlist reaches refreshPlaylistView, which reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305669_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the inflated layout; if inflation yields nothing, the stub
            // is hidden.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the list that its own size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultTitleIndex == -1) {
            defaultTitleIndex = ColorResolver.resolve(this);
        }

        boolean trackingTrackInfo = false;
        // Restores the track info fields, flags and title saved by onSaveInstanceState under the
        // same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsInitialLoad = savedInstanceState == null;

        // When the manager is not already loading or expanding, an expandable playlist is
        // requested from the JSON file and a plain one is built at once from the resource arrays.
        if (! Audio305669_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =  Playlist.isExpandable(this, R.array.Audio305669_track_types,
                    R.array.Audio305669_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // A 0 max age disables the age check while track info is involved.
                long maxPlaylistAge = ! showingTrackInfo && ! trackingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                // Try to load it, and if that fails, expand it.
                Intent intent = new Intent(EXTRA_PREFIX + "Audio305669.PlaylistManager.action.LOAD", null, this, Audio305669_PlaylistManager.class);
                intent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.FILENAME", "Audio305669_playlist.json");
                // The default maximum age is one day.
                intent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // starts expansion; PlaylistManagerReceiver is registered in onStart.
                startService(intent);
            } else {
                // Not expandable: the tracks are added from the resource arrays, the stored modes
                // applied, and the list shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio305669/playlist_788346_504518_305669";
                builder = builder.addTracks(this,
                        R.array.Audio305669_track_files,
                        R.array.Audio305669_track_titles,
                        R.array.Audio305669_track_descriptions,
                        R.array.Audio305669_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy; the result arrives through PlaylistManagerReceiver once
            // onStart registers it, and the refresh progress is shown while it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable =  Playlist.isExpandable(this,
                        R.array.Audio305669_track_types,
                        R.array.Audio305669_track_files);
                needsRefreshAction = playlistExpandable;
            }
            if (Audio305669_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a colour.
        applyThemeColors(-1);
    }

    /**
     * Keeps the share action always in the bar, keeps the refresh item only when a refresh action
     * is needed, and then replays any pending progress request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is saved only while the dialog is
     * showing, so otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds both services, registers the receivers for service, ringtone and playlist manager
     * broadcasts, and refreshes the seek bar. Broadcasts sent while the activity is stopped are
     * missed, so updateSeekBar and onServiceConnected catch up on the current state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if(! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true; // Do not call bind service again.
            Intent audioServiceIntent = new Intent(EXTRA_PREFIX + "audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE );
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(EXTRA_PREFIX + "broadcast.STATE_CHANGED");
            filter.addAction(EXTRA_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(EXTRA_PREFIX + "broadcast.POSITION_CHANGED");
            filter.addAction(EXTRA_PREFIX + "broadcast.TRACK_CHANGED");
            filter.addAction(EXTRA_PREFIX + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(EXTRA_PREFIX + "SetRingtoneService.RINGTONE_SET");
            filter.addAction(EXTRA_PREFIX + "SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(EXTRA_PREFIX + "Audio305669.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(EXTRA_PREFIX + "Audio305669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(EXTRA_PREFIX + "Audio305669.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(EXTRA_PREFIX + "Audio305669.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(EXTRA_PREFIX + "Audio305669.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and current track each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) { // If it was expandable last we knew.
            AdManager.refresh();
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters all receivers, drops
     * the cached views, stops blinking and ends the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && ! Audio305669_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind was requested, since bindService registered the connection
        // before it connected.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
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

        // These views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected starts the blinking again after the restart when playback is paused.
        stopBlinking();

        hideRefreshAction();
    }

    /**
     * Cancels a running track info lookup so its callback does not post dialog work for a
     * destroyed activity, and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

    }

    /**
     * Checks the submenu items matching the stored shuffle and repeat modes each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem selectedShuffle = shuffleMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (selectedShuffle != null) {
                    selectedShuffle.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int selection = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        selection = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selection = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selection = R.id.repeat_mode_all;
                        break;
                    default:
                        selection = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedRepeat = repeatMenu.findItem(selection);
                if (selectedRepeat != null) {
                    selectedRepeat.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            // Saves scroll and playback state before rebuilding the playlist from the resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items do nothing without a playlist and then fall through to the
            // superclass.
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
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text comes from the service's now playing text and current item URL when it
            // has a track, otherwise from this playlist's current item, otherwise from the
            // activity title.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && ! title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Falls back to the activity title so the share text is never empty.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            getString(R.string.Audio305669_activity_title));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            // handled stays false here, so after the mode changes the item is also passed to the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Tell Audio Player service to stop
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs the track command chosen in the context menu; a position of -1 or an unknown group goes
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID holds the track position; the group ID holds the command.
        boolean handled;

        int position = item.getItemId();
        AudioItem listItem = null;
        if (position != -1) {
            switch (item.getGroupId()) {
                // Sound commands ask for write-settings access first when it is missing, then for
                // storage access; the sound is set once both are granted.
                case SET_AS_RINGTONE_ID:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission( RINGTONE_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST, position);
                        }
                    }
                    break;
                case SET_AS_NOTIFICATION_SOUND_ID:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission( NOTIFICATION_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST, position);
                        }
                    }
                    break;
                case SET_AS_ALARM_SOUND_ID:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission( ALARM_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_REQUEST, position);
                        }
                    }
                    break;
                case SHARE_ID:
                    if (showShareOption) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            listItem = playlist.getItem(position);
                            if (listItem != null) {
                                String shareText = buildNowPlayingText(listItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ColorResolver.resolve(this, defaultTitleIndex));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
                case TRACK_INFO_ID:
                    if (playlist != null) {
                        listItem = playlist.getItem(position);
                        if (listItem != null) {
                            listItem.type.isLiveStream();
                            // The lookup itself starts in onPrepareDialog for the progress dialog,
                            // which reads pendingTrackInfoItem.
                            pendingTrackInfoItem = listItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download and add differ only in the third downloadItem argument, and in the
                // AUTOPLAY extra when the cache service is not bound and an intent is sent
                // instead. Live streams and non-cacheable items are skipped.
                case CACHE_DOWNLOAD_TRACK_ID:
                    if (playlist != null) {
                        listItem = playlist.getItem(position);
                        if (listItem != null && listItem.isCacheable() && ! listItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(listItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(EXTRA_PREFIX + "AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_PREFIX + "extra.FROM_URI", listItem.uri);
                                downloadIntent.putExtra(EXTRA_PREFIX + "extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CACHE_ADD_TRACK_ID:
                    if (playlist != null) {
                        listItem = playlist.getItem(position);
                        if (listItem != null && listItem.isCacheable() && ! listItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(listItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent(EXTRA_PREFIX + "AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_PREFIX + "extra.FROM_URI", listItem.uri);
                                downloadIntent.putExtra(EXTRA_PREFIX + "extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case CACHE_CANCEL_TRACK_ID:
                    if (playlist != null && audioCacheService != null) {
                        listItem = playlist.getItem(position);
                        if (listItem != null) {
                            audioCacheService.cancelDownload(listItem.uri);
                        }
                    }
                    break;
                // Both play commands behave the same as tapping the row.
                case PLAY_TRACK_ID:
                    // Play specific track in this list
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PLAY_THIS_TRACK_ID:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this playlist and the position is
                // its current track.
                case PAUSE_THIS_TRACK_ID:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs( audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Tell Audio Player service to pause
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case STOP_THIS_TRACK_ID:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs( audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Tell Audio Player service to stop
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case RESTART_THIS_TRACK_ID:
                    if (audioService != null
                            && playlist != null) {
                        boolean restartNow;
                        // For the current track the service seeks to 0 and the cached size is
                        // reset; for any other track only the cached size is reset, which needs
                        // the cache service. The list is redrawn when anything was done.
                        if (playlist.isSameAs( audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            restartNow = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            restartNow = true;
                        } else {
                            restartNow = false;
                        }
                        if (restartNow) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CACHE_DELETE_TRACK_ID:
                    if (playlist != null) {
                        listItem = playlist.getItem(position);
                        if (listItem != null) {
                            // Deletes through the bound cache service, or with a DELETE intent
                            // when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(listItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(EXTRA_PREFIX + "AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(EXTRA_PREFIX + "extra.FROM_URI", listItem.uri);
                                startService(deleteIntent);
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

    /** Group IDs of the track context menu commands. */
    private static final int SET_AS_RINGTONE_ID = 1;
    private static final int SET_AS_NOTIFICATION_SOUND_ID = 2;
    private static final int SET_AS_ALARM_SOUND_ID = 3;
    /** Group ID of option to share now playing info plus this track */
    private static final int SHARE_ID = 4;
    /** Group ID of menu item to show track information */
    private static final int TRACK_INFO_ID = 6;
    /**
     * The group ids must stay distinct, because onContextItemSelected switches on them.
     */
    private static final int CACHE_DOWNLOAD_TRACK_ID = 11;
    private static final int CACHE_ADD_TRACK_ID = 12;
    private static final int CACHE_CANCEL_TRACK_ID = 13;
    private static final int PLAY_TRACK_ID = 14;
    private static final int PLAY_THIS_TRACK_ID = 15;
    private static final int PAUSE_THIS_TRACK_ID = 16;
    private static final int STOP_THIS_TRACK_ID = 17;
    private static final int RESTART_THIS_TRACK_ID = 18;
    private static final int CACHE_DELETE_TRACK_ID = 19;

    /**
     * Builds the context menu for one row: the header shows the track title plus a track info
     * item, or a generic title when the slot is empty; the ringtone item appears only on telephony
     * devices and the other sound and share items when enabled. An invalid position leaves the
     * menu empty, and every item carries the position as its item id for onContextItemSelected.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_ID, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(SET_AS_RINGTONE_ID, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(SET_AS_NOTIFICATION_SOUND_ID, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(SET_AS_ALARM_SOUND_ID, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(SHARE_ID, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }
}
