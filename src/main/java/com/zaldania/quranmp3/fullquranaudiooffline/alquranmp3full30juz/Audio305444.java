/*
 * Runs a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView, binds to AudioService for playback and to AudioCacheService for downloads, and
 * reflects the player's broadcasts in a seek bar, play and pause buttons, a blinking time label
 * and a title line. onStart binds both services and registers the broadcast receivers, and onStop
 * saves an expandable playlist, unbinds the services and unregisters the receivers. A playlist
 * either comes straight from resource arrays in onCreate or is loaded and expanded by
 * Audio305444_PlaylistManager, whose broadcasts replace the shared playlist field and hand it to
 * the service. Repeat and shuffle modes live in shared preferences and are copied into both the
 * local playlist and the service's one. Context-menu actions can set a track as a ringtone,
 * notification or alarm sound after storage and write-settings permission steps, share it, show
 * its metadata in a dialog, or drive downloads in the cache service.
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
import android.graphics.Color;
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

import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.CacheItem.CacheState;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.AdvanceReason;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.PlaylistSource;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.RepeatMode;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio305444 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Dialog ids passed to showDialog; onCreateDialog builds the matching dialog and
     * onPrepareDialog refills it each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request codes for the set-as-sound actions. They are sent with the storage permission
     * request and kept in pendingRequestCode, and onRequestPermissionsResult maps each one back to
     * its RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult checks for it, and it
     * lies outside the 1 to 3 range used by the sound requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean initialized = true;

    /**
     * True from playerConnection's onServiceConnected until onServiceDisconnected or the unbind in
     * onStop. serviceBindRequested covers the gap between bindService and the connection callback.
     */
    private boolean serviceBound;

    /**
     * Set right after bindService in onStart, before any connection exists, so it means a bind was
     * requested. onStop uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;

    /**
     * Taken from the binder's serviceReference in the connection callbacks. Both fields can be
     * null before a connection, and audioService is cleared in onDestroy, so most uses check for
     * null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private TextView trackTitleView;

    private SeekBar seekBar;

    private View trackInfoView;

    /**
     * trackInfoShowing tells whether the info dialog is open. It is saved along with the scroll
     * offset so that onPrepareDialog can refill and rescroll the dialog after the activity is
     * recreated.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;

    /**
     * Texts for the track info dialog. applyTrackMetadata writes them, onPrepareDialog reads them,
     * and a null or empty field hides its heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when a bind to the player service has been started, so that onStart and playTrack do not
     * bind a second time before the connection arrives. onStop clears it after unbinding.
     */
    private boolean serviceBindRequested;

    private int lastRotation = -1;

    private int toolbarColor;

    /**
     * refreshMenuItem is non-null only when needRefreshAction was true as the menu was built.
     * progressPending records a refresh animation asked for before that item existed, and
     * onCreateOptionsMenu starts it then.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needRefreshAction;
    /**
     * The last text passed to setTrackTitle, even when no title view was found. It is compared
     * with the no-track string to decide whether a stop blanks the title, and it is saved across
     * recreation.
     */
    private String statusText;

    /**
     * The item whose metadata DIALOG_GET_TRACK_INFO is fetching. The context menu sets it, and it
     * is cleared when showTrackInfo runs, when the fetch is cancelled, or when opening an asset
     * fails.
     */
    AudioItem pendingItem;

    /**
     * lastTrackUrl holds the uri of the last stream whose info came back empty. isNewInfoUrl
     * compares against it so that the same stream is not queried again.
     */
    TrackInfoTask infoTask;
    volatile String lastTrackUrl;

    private boolean retainingConfig;

    /**
     * playlistExpandable is true when Playlist.isExpandable reports that the resource arrays need
     * expanding. In that case the playlist manager loads and saves the list, and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only when there is no saved state, so a recreation such as a rotation never
     * starts auto-play.
     */
    private boolean freshStart;

    /**
     * The set-as-sound request that is waiting on a permission step, or -1 when none is waiting.
     * It is kept across the rationale dialog, the settings screen and the permission callback, and
     * each of those resets it to -1 when it finishes.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private static ParentChecker parentChecker = new ParentChecker();

    private Playlist playlist;

    private CacheLoader pendingTask;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Stays -1 until onCreate resolves it through ColorResolver. The share action in
     * onContextItemSelected falls back to it when describeItem gives empty text.
     */
    int defaultTitleRes = -1;

    /**
     * Tints for the controls. onCreate calls applyToolbarColors, which replaces both values, so
     * these initial values apply only until then.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Switches for the track actions. onCreateTrackContextMenu adds an entry only when its switch
     * is on, and onContextItemSelected checks the switch again before acting; showShareMenuItem
     * controls the toolbar share item.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;

    /**
     * Created with the activity on the main thread, so the runnables posted to it run there.
     * showTrackInfo and onPrepareDialog use it to move fetch results and failures onto the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless the service
     * holds this screen's playlist, so playback of another list does not touch this seek bar or
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {

                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
                            0);

                    // A missing or unknown state name makes valueOf throw, so the state extra has
                    // to carry a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Playing re-reads the duration and position through updateSeekBar, which
                        // also posts progressUpdater again, and keeps the time label steady.
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            stopBlinker();
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            stopBlinker();
                            break;
                        // Stopped rewinds the display and starts the blinking time label. It also
                        // blanks the title, unless the title already shows the no-track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayButtons(false);
                            startBlinker();
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        // Preparing shows the new now-playing text right away and zeroes the
                        // position before the track's duration is known. It passes true to
                        // updatePlayButtons, so pause is shown during preparation.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            startBlinker();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                    }
                    // All rows are rebound after each state change, not only the row of the
                    // current track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // Position broadcasts move the bar and the label directly, in addition to the
                    // once-a-second polling done by progressUpdater.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String text = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string. A non-empty text is blanked while
                    // the service is stopped and the title shows something other than no-track,
                    // which matches what the Stopped case does.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    // A null error message leaves the title unchanged.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * Reacts to the playlist manager. A loaded or expanded list replaces the playlist field, a
     * missing saved list starts an expansion, and an expansion error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced. The new list goes to the
                // service when the service has no list or holds the old one, and nothing is pushed
                // when there is no service or it plays a different list.
                boolean updatePlayer = audioService == null ? false
                        : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(playlist);

                // The modes are read from preferences, so the user's saved choices override
                // whatever the loaded file carried.
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();

                Playlist list = Audio305444_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Copies the service's current index and playback state into the new list
                    // before the adapter shows it.
                    syncPlaylist(playlist);

                    refreshList();
                    updateModeIcons();
                    // Writes the list back through the manager so the file carries the modes just
                    // applied.
                    savePlaylist();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            stopBlinker();
                        }
                    }

                }

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was found, so one is built from the resource arrays through the
                // manager. The manager's PLAYLIST_EXPANDED broadcast then arrives in the branch
                // below.
                expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like the loaded case, except that nothing is saved here, because
                // expandPlaylist asks the manager to save after expanding. The refresh animation
                // ends whether or not a list arrived.
                boolean updatePlayer = audioService == null
                        ? false
                        : audioService.getPlaylist() == null
                        ? true
                        : audioService.getPlaylist().isSameAs(playlist);

                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();

                Playlist list = Audio305444_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncPlaylist(playlist);

                    refreshList();
                    updateModeIcons();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // Only ERROR_EXPANDING is acted on. valueOf throws on a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Polls the service's position while it plays and reposts itself on the seek bar every 1000
     * ms. It stops rescheduling as soon as isPlaying is false, and updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int duration = audioService.getPosition();
                    // A position of -1 means there is none; the label then shows 0:00.
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setCurrentTimeText(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(duration);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible, so the label flashes while
     * playback is stopped or preparing. stopBlinker forces the label back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    /**
     * Handles the player service binding. On connect it reconciles the service's list with this
     * screen's list and may auto-play on a fresh launch.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference, which has to be cast to
            // AudioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A paused service keeps its time label steady rather than blinking.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinker();
            }

            if (playlist != null && audioService != null) {
                Playlist playlistInService = audioService.getPlaylist();

                // There are three cases. A service with no list or an empty list gets this list
                // without auto-play. A service holding the same list gives its own instance, so
                // both sides share one object and its current index. A service holding a different
                // list is left alone.
                if (playlistInService == null || playlistInService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(playlistInService)) {
                    playlist = playlistInService;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlistInService);
                    }
                }

                // Auto-play of track 0 happens once per fresh launch. Whichever of this callback
                // or refreshList first sees both a list and a service does it, and the flag is
                // then cleared so a later reconnect does not restart playback. As in refreshList,
                // a service playing or paused on this same playlist is left alone.
                if (freshStart) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    freshStart = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Switches the cache service to this screen's cache file as soon as it connects, so later
     * calls such as containsItem and downloadItem act on this playlist's records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio305444_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
            pendingTask = null;
        }
    };

    /**
     * Reconciles the cache records with the playlist off the main thread and returns whether any
     * record changed, so onPostExecute rebinds rows only when needed. It reads everything through
     * owner, which has to be assigned before execute.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio305444 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateList = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // A record marked complete is reset to incomplete when caching is disabled or when
                // its file is no longer on disk.
                boolean deleteFiles = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // When the service holds this list, its current item decides which row gets
                    // the PLAYING, STREAMING or PAUSED mark. Otherwise AudioItem.empty() is
                    // compared, and playingList being false already stops the marking below.
                    boolean playingList = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    AudioItem currentItem = playingList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.complete && (!deleteFiles || !owner.isCachedFile(uri))) {
                                    owner.cacheService.setItemComplete(uri, false);
                                    updateList = true;
                                }

                                CacheState state = cacheItem.state;
                                // With auto-download on, queued items start downloading, except
                                // live streams and items that are not cacheable. A row still
                                // marked playing or streaming that is no longer the service's
                                // current track is reset to STOPPED.
                                if (autoDownload && state == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    if (!playingList || !isCurrentItem) {
                                        owner.cacheService.setItemStatus(uri, CacheState.STOPPED);
                                        updateList = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, depending on isStreaming, and PAUSED while it is
                            // paused. A stopped service leaves the record as it is.
                            if (playingList && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheState.STREAMING);
                                        updateList = true;
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheState.PLAYING);
                                        updateList = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the completion flags are checked.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.complete && (!deleteFiles || !owner.isCachedFile(uri))) {
                                    owner.cacheService.setItemComplete(uri, false);
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updateList);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            // A cancelled task skips the redraw even when records changed.
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private CacheStatusTask cacheStatusTask;

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * cache path the service gives for that uri.
     */
    private boolean isCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Marks index as current, hands the list to the service and starts a play intent that carries
     * the index. When there is no adapter row or no service, it only moves the current index. The
     * same intent is used to bind when no connection exists yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar fetch the view again and
            // write the now-playing text, because it calls setTrackTitle only when this field is
            // null.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private Toast toast;

    /**
     * Reuses a single Toast, so each new message replaces the text of the same toast. Null or
     * empty text shows nothing.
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
     * Receives a fetch result, possibly on a background thread. It clears the task state at once
     * and posts the dialog work to the main thread. An empty result for a uri other than
     * lastTrackUrl records that uri.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next metadata
                    // request builds a new one through onCreateDialog.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    applyTrackMetadata(item, info);

                    trackInfoScrollY = 0;
                    trackInfoShowing = true;

                    showDialog(DIALOG_TRACK_INFO);
                    if ((info == null || info == TrackMetadata.empty()) && isNewInfoUrl(item.uri)) {
                        lastTrackUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * With metadata, the song title is appended to the item title after a blank line, and the
     * status, listener and bitrate lines fill trackInfoShoutcast. Without metadata only the title
     * and the description are kept. Artist, album and year are cleared in both cases. For example,
     * item title A and song title B give A, an empty line, then B.
     */
    private void applyTrackMetadata(AudioItem item, TrackMetadata info) {
        if (info != null && info != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            StringBuilder sb = new StringBuilder();
            // A non-zero status reads as online and zero reads as offline.
            sb.append(info.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline));
            sb.append(separator);
            sb.append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners));
            sb.append(separator);
            sb.append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners));
            sb.append(separator);
            sb.append(getString(R.string.metadata_max_listeners,
                    info.maxListeners));
            sb.append(separator);
            sb.append(getString(R.string.metadata_bitrate,
                    info.bitrate));
            trackInfoShoutcast = sb.toString();
            trackInfoDescription = item.description;
        } else {
            trackInfoTitle = item.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
        }
    }

    /**
     * Looks up the seek bar again on each call, because onStop drops the reference. The bar is
     * enabled for the service's track when the service holds this list, and disabled otherwise.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Max and progress both come straight from the service's duration and
                    // position, so a dragged progress value can go directly to seekTo.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setCurrentTimeText(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only the user's drags seek, and only while this list is the one playing. The
                // label follows the drag whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this list.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the bar only if it was dropped, then zeroes the bar and the label.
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

    /**
     * Builds the share text. It takes the title, then any of artist, album and year in parentheses
     * separated by commas, then the uri when the item has one; with no title it uses just the uri.
     * For example, title Song and album Best with no uri give Song (Best), wrapped in the
     * listening_to string. A null item gives that string with empty text.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;

            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean me = artist != null && artist.length() > 0;
                boolean ma = album != null && album.length() > 0;
                boolean my = year != null && year.length() > 0;
                if (me || ma || my) {
                    text += " (";

                    if (me) {
                        text += artist;
                        if (ma) {
                            text += ", " + album;
                        }
                        if (my) {
                            text += ", " + year;
                        }
                    } else if (ma) {
                        text += album;
                        if (my) {
                            text += ", " + year;
                        }
                    } else if (my) {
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
            } else {
                String url = item.uri;
                text = (url != null && url.length() > 0) ? item.uri : "";
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Does nothing until setCurrentTimeText has found and cached the time view.
     */
    private void startBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinker() {
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Preferences are the source of truth, and OFF is used when nothing is saved. The fallbacks to
     * the playlist or the service apply only when prefs is null. valueOf throws on a stored name
     * that RepeatMode does not define.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeat = null;

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeat = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the default when no mode is saved.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffle = null;

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffle = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Publishes the list in the manager's static slot before startService, so the manager finds it
     * when it handles SAVE, and names the json file to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager.action.SAVE", null, this,
                Audio305444_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305444_playlist.json");
        Audio305444_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist that has this screen's id, modes and owner class but no
     * tracks added. It then sends the four resource arrays for the manager to fill in, and asks it
     * to save the result to the json file. The outcome comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio305444_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio305444/playlist_788346_504518_305444";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio305444_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305444_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305444_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305444_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305444_track_types);

        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305444_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Starts the spinner now, or defers it through progressPending until the menu exists.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its list, then scrolls to
     * the row that saveListState stored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio305444));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Unlike the connection callback, this leaves alone a service that is playing another
            // list. freshStart stays set until both a list and a service exist.
            if (freshStart) {
                if (playlist != null && audioService != null) {
                    boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                        playTrack(0);
                    }
                    freshStart = false;
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, along with the list's
     * playback state and current index, in the activity's private preferences. commit writes
     * synchronously before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Guards most player actions. It is true only when the service exists and its list isSameAs
     * this screen's list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Throws for anything other than the three RingtoneManager types, so callers pass only those.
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
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and for ringtones that the device has a phone
     * radio. Each failure ends with a long toast. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void setAsSound(int position, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else {
                    boolean isWifi = !hasTelephony();
                    if (isWifi && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
    }

    /**
     * The same listener gets both buttons, so it has to switch on which. Cancelling the dialog
     * goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request first so the permission callbacks can resume it. When storage permission
     * is already granted it runs at once and clears the record. Otherwise it asks for the
     * permission, first showing a rationale dialog when the platform says one is due.
     */
    private void startSetSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is sent as the request code, so
                                        // onRequestPermissionsResult can tell which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio305444.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }

                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with primaryColor. Off restores the
     * shuffle drawable and tints it with secondaryColor.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SHUFFLE:
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and the other modes use the plain repeat drawable.
     * OFF and unknown modes are tinted with secondaryColor, the others with primaryColor.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Prepares list for the service. If the service's list neither matches the playlist field nor
     * isSameAs list, the service is left untouched. Otherwise the current index is carried over
     * and the playback state copied, then list goes to the service. When the service has no list,
     * list is simply handed over.
     */
    private void syncPlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist listInService = audioService.getPlaylist();
            if (listInService != null) {
                Playlist.prepare();
                if (!listInService.matches(playlist)) {
                    if (!listInService.isSameAs(list)) {
                        return;
                    }

                    int current = listInService.getCurrentIndex();
                    // When the service's index no longer points at its current track, the track is
                    // looked up in list, first as an item and then by uri. For example, a service
                    // index of 3 whose item is the current track gives list index 3, while a moved
                    // track is found at its new position.
                    if (current == -1 || !AudioItem.areSame(listInService.getItem(current), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            current = list.indexOf(track);
                            if (current == -1) {
                                current = list.indexOfUri(track.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }

                    if (list.isValidIndex(current)) {
                        list.setCurrentIndex(current);
                    }
                }

                list.playbackState = audioService.getState();
            }

            audioService.setPlaylist(list);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this list to the service and plays from the list's current index, or from 0
     * without a list. Prev and next go through the service only when it holds this list; otherwise
     * they move the local cursor and redraw the rows.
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
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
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

                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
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
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes. The repeat button cycles from
                // OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service, the playlist, the icon and preferences, and getRepeatMode
     * later reads the preferences. A null or empty text skips the toast.
     */
    private void setRepeatMode(RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Shuffles the local list, and also the service's list unless it already has the same order.
     * When both sides share one instance, the second shuffle is skipped. Turning shuffle off only
     * changes the mode and does not restore the order here.
     */
    private void setShuffleMode(ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist list = audioService != null ? audioService.getPlaylist() : null;
        if (list != null) {
            list.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean isSameList = playlist != null ? list.hasSameOrder(playlist) : false;
                if (!isSameList) {
                    list.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Removes the share and refresh items when they are not wanted. The refresh item is kept in
     * refreshMenuItem so the animation can expand it, and a deferred animation starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenuItem) {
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
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Refresh saves the scroll position before expanding the playlist again. Share prefers the
     * service's now-playing text and url, then the playlist's current item, then the screen title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.refresh) {
            saveListState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        } else if (id == R.id.share) {
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
                String name = audioService.getNowPlayingText();
                if (name != null && name.length() > 0 &&
                        !name.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, name);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = describeItem(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, getString(R.string.Audio305444_activity_title));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
            handled = true;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is about to be
     * shown, so they follow changes made with the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu sub = shuffleMenu.getSubMenu();
            if (sub != null) {
                ShuffleMode mode = getShuffleMode();
                MenuItem item = sub.findItem(mode == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu sub = repeatMenu.getSubMenu();
            if (sub != null) {
                RepeatMode mode = getRepeatMode();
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
                MenuItem item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each item carries the row position as its item id and the action as its group id; groups 1
     * to 4 and 6 match those added in onCreateTrackContextMenu. An id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {

                // Groups 1 to 3 first need write-settings access on API 23 and later. Without it
                // the user is sent to the system screen, and onActivityResult resumes the request.
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            startSetSoundWithPermission(REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            startSetSoundWithPermission(REQUEST_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            startSetSoundWithPermission(REQUEST_SET_ALARM, position);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_SET_ALARM, position);
                        }
                    }
                    break;
                // The share text comes from describeItem, with the default title as a fallback
                // when that text is empty.
                case 4:
                    if (showShareOption) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String text = describeItem(track);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorResolver.resolve(this, defaultTitleRes));
                                }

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
                // Stores the item and opens the progress dialog, whose onPrepareDialog starts the
                // metadata fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingItem = selectedItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                // Downloads the track with autoplay. Items that are not cacheable and live streams
                // are skipped, and the request goes out as an intent when the cache service is not
                // bound.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(selectedItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Same as 11, but without autoplay.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(selectedItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancels the item's download only while the cache service is bound.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when the row is the current track of the list the service holds.
                case 16:
                    boolean isSameList = audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isSameList) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                // Stops under the same condition as pause.
                case 17:
                    isSameList = audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isSameList) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                // For the current track of the playing list it rewinds to 0 and zeroes the cached
                // size. For other rows it only zeroes the size, which needs the cache service. The
                // rows are redrawn after either change.
                case 18:
                    if (audioService != null && playlist != null) {
                        isSameList = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean changed = false;
                        if (isSameList) {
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
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, sending a DELETE intent when the cache service is not
                // bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group counts as handled, even when its switch or its checks kept it
            // from acting.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Rows outside the playlist get no entries. The info entry appears only for a real item, and
     * the ringtone entry only on a device with telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Looks the view up once and caches it, and startBlinker needs that cached view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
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

    /**
     * Records the text in statusText even when no title view is found, so it still reaches
     * onSaveInstanceState.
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

    private TextView currentTimeView;

    private TextView totalTimeView;

    private boolean blinkVisible;

    /**
     * Without a menu item yet, the request is kept in progressPending for onCreateOptionsMenu to
     * start.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * On return from the write-settings screen, the pending request resumes if access was granted
     * and is dropped otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    startSetSoundWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305444_activity_title);

        // Inflates the control bar into its stub before the findViewById calls below look for the
        // buttons.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleRes == -1) {
            defaultTitleRes = ColorResolver.resolve(this);
        }

        // Restores the dialog, title and menu state that onSaveInstanceState wrote, using the same
        // keys.
        if (savedInstanceState != null) {

            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        freshStart = savedInstanceState == null;

        // When the manager is not already loading, an expandable list is loaded from the json file
        // through the manager, and a plain list is built straight from the resource arrays.
        if (!Audio305444_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305444_track_types,
                    R.array.Audio305444_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A day-long max age is passed only when no info dialog is showing or pending;
                // otherwise the age is 0.
                boolean loadRemote = !trackInfoShowing && pendingItem == null;
                long maxAge = loadRemote ? DateUtils.DAY_IN_MILLIS : 0L;

                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager.action.LOAD", null, this,
                        Audio305444_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305444_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.playlistId = "Audio305444/playlist_788346_504518_305444";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio305444_track_files,
                        R.array.Audio305444_track_titles,
                        R.array.Audio305444_track_descriptions,
                        R.array.Audio305444_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // While the manager is still loading, a fresh launch recomputes the two flags, and a
            // running expansion restarts the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio305444_track_types,
                        R.array.Audio305444_track_files);
            }

            if (Audio305444_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // White asks applyToolbarColors to take the tints from the toolbar theme.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * White selects the toolbar theme's primary color, and any other value is used as it is.
     * secondaryColor is derived from the theme when one is set and otherwise equals the primary
     * color. Play, pause, prev, next and the time and title texts take the primary color; shuffle
     * and repeat take the secondary one.
     */
    private void applyToolbarColors(int titleColor) {
        if (titleColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = titleColor;
        }
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Cancelling the progress dialog stops the running info task and removes the dialog. Closing
     * or cancelling the info dialog clears trackInfoShowing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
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

        // Refills each section from the trackInfo fields every time the dialog is shown. A section
        // with empty text hides its heading, divider and text.
        if (id == DIALOG_TRACK_INFO) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View div = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                div = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                div = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                div = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                div = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after layout, which restores the
                            // saved offset.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream is queried only when its uri differs from lastTrackUrl; otherwise
                    // the dialog opens with empty metadata.
                    if (isNewInfoUrl(item.uri)) {
                        pendingItem = item;
                        StreamTrackInfoTask task = new StreamTrackInfoTask(new TrackInfoLoader(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Non-stream items are fetched with a TrackInfoShower listener, from the app's
                    // assets when the item is an asset and from its uri otherwise.
                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoShower(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        infoTask = task;
                        try {
                            String streamUri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are taken relative to a non-empty playlist folder. For
                            // example, folder a and uri b.mp3 give a/b.mp3.
                            if (folder != null && !"".equals(folder)) {
                                streamUri = folder + "/" + streamUri;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(streamUri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoResetter(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so TrackInfoFailure is posted.
                if (handler != null) {
                    handler.post(new TrackInfoFailure(this));
                }
            }
        }
    }

    /**
     * False for a null url, so such an item is never queried.
     */
    private boolean isNewInfoUrl(String url) {
        return url != null && !url.equals(lastTrackUrl);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and playlist state each time the screen leaves the foreground.
        saveListState();

        retainingConfig = false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds the player with a START intent only when neither a connection nor a bind request
        // already exists.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheServiceBound = true;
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
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from whatever service state is already known.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable list unless the manager is already saving, then undoes what onStart
        // set up.
        if (playlistExpandable && !Audio305444_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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

        // Dropping the title and seek bar views makes updateSeekBar fetch them again and rewrite
        // the title on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any metadata fetch so that its result does not reach a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        stopBlinker();
        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads refresh on restart only for an expandable playlist.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys match the ones read in onCreate. The scroll offset is read from the live view
        // only while the info dialog is shown.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastTrackUrl);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bgDkMuted, int titleColor) {
        // A non-white swatch colors the control bar. The title color then decides the control
        // tints.
        if (bgDkMuted != Color.WHITE) {
            toolbarColor = bgDkMuted;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Records the request and asks the user to open the system write-settings page for this
     * package. The answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }

                });
    }

    /**
     * Uses pendingPosition because the callback carries only the request code. The pending request
     * is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE reports
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305444_activity_title);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
}
