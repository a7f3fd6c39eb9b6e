/*
 * Lists a fixed set of audio tracks and drives playback through a bound audio service, while a
 * second bound cache service keeps records of downloaded copies. The playlist is built in process
 * from resource arrays, or, when those arrays mark it as expandable, comes from a background
 * playlist manager that loads a saved file or expands and saves one. The manager answers with
 * broadcasts that PlaylistManagerReceiver turns into a new playlist, which is pushed to the
 * service before the list is redrawn. The service broadcasts state, position, title and error
 * changes, and AudioServiceReceiver maps them onto the seek bar, the time texts, the blinking time
 * and the play/pause buttons. Shuffle and repeat modes are stored in shared preferences and copied
 * into both the local and the service playlist. Row context menus start a track-info fetch (a
 * progress dialog, then a details dialog) and a ringtone flow gated by write-settings and storage
 * permissions.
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

public class Audio305514 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.OnTrackContextMenuListener
{

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, so it only reacts while the screen is
     * started. Every action is dropped unless the service holds the same playlist this screen
     * shows, which keeps another screen's playback from moving this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
                            0);
                    // valueOf throws IllegalArgumentException for a name outside PlaybackState and
                    // NullPointerException when the extra is missing, so the service has to send
                    // one of the enum names exactly.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateName);
                    switch (state)
                    {
                        // Stopped resets the bar and time to zero, shows Play, and restarts the
                        // blinking of the current-time view that the Playing and Paused cases
                        // stop.
                        case Stopped:
                            // onStop sets seekBar to null, so it is looked up again before use
                            // here.
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null)
                                    && (currentTimeView != null))
                            {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared only when a real status is shown; a null status
                            // or the "no track" text is left in place, so the empty-playlist hint
                            // is not wiped by a stop.
                            if ((statusText == null)
                                    || (statusText.equals(getString(R.string.no_track))))
                                break;
                            setTrackTitle("");
                            break;

                        // Preparing shows the service's now-playing text and the Pause button, and
                        // blinks 0:00 until the Playing broadcast arrives and stops the blink.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null)
                                    && (currentTimeView != null))
                            {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        // setupSeekBar reads duration and position from the service and schedules
                        // progressUpdater, which keeps moving the bar once a second while the
                        // service plays.
                        case Playing:
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null)
                                    && (currentTimeView != null))
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows Play again and leaves the time visible and still, so the
                        // last position stays readable.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) blinkTimer.stop();
                            if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
                            break;
                    }

                    // Every row is redrawn after any state change, since the adapter may show the
                    // playing row differently from the others.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED"
                        .equals(action))
                {
                    // Position updates are dropped while seekBar is null, until setupSeekBar or
                    // the Stopped case has looked the view up again.
                    if (seekBar != null)
                    {
                        // The position is in the same unit as the duration that setupSeekBar uses
                        // as the bar's maximum, so it can be set as progress without scaling.
                        int seekPosition = intent.getIntExtra(
                                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION",
                               0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action))
                {
                    String nowPlayingText = intent.getStringExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text falls back to the "no track" string, so the title
                    // line is never left blank by this broadcast.
                    if ((nowPlayingText == null)
                            || (nowPlayingText.length() == 0))
                    {
                        nowPlayingText = getString(R.string.no_track);
                    } else
                    {
                        // While the service is stopped and a real status is already shown, the
                        // incoming text is replaced by an empty string, so a stopped player shows
                        // a blank title rather than the next track's name.
                        if (((audioService != null)
                                && (audioService.getState() == AudioService.PlaybackState.Stopped))
                                && (statusText != null)
                                && (!statusText.equals(
                                getString(R.string.no_track))))
                        {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED"
                        .equals(action))
                {
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR"
                        .equals(action))
                {
                    String message = intent.getStringExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    // The error text replaces the title and, through setTrackTitle, is kept in
                    // statusText, so it survives recreation through the saved state.
                    if (message != null) setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET"
                    .equals(action))
            {
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR"
                    .equals(action))
            {
            }
        }
    }

    /**
     * Handles the answers of Audio305514_PlaylistManager; the playlist itself is passed through
     * the manager's static getCurrentPlaylist rather than inside the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305514.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Computed before playlist is replaced: it is true when the service has no
                // playlist or holds one matching the old local playlist, so a service busy with
                // some other playlist is not switched over.
                boolean isService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(playlist)));
                // The repeat and shuffle modes stored in preferences override whatever the loaded
                // playlist carried, so the saved user choice wins over the file.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist =
                        Audio305514_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateExistingPlaylist carries the service's current index and state over to
                    // the new playlist and hands it to the service when the service is bound.
                    updateExistingPlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Saving right after loading writes the playlist back with the modes just
                    // applied.
                    savePlaylist();

                    if (isService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    setupSeekBar();

                    // A service paused on this playlist gets a still time display instead of a
                    // blinking one.
                    if ((audioService != null)
                            && (isPlayingCurrentPlaylist())
                            && (audioService.getState()
                            == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTimer != null) blinkTimer.stop();
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // When no saved playlist could be loaded, the playlist is rebuilt from the
                // resource arrays; that answer arrives later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305514.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same steps as the loaded case but without an explicit save, since expandPlaylist
                // already asks the manager to save after expanding.
                boolean isService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist =
                        Audio305514_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateExistingPlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (isService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back, so a failed expansion
                // does not leave it running.
                stopRefreshSpinner();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305514.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305514.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // Only ERROR_EXPANDING changes anything here; valueOf throws for a status name
                // outside PlaylistStatus.
                String statusName = intent.getStringExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread.
     * doInBackground reads the activity field, so it must hold the screen before execute is
     * called; the result tells onPostExecute whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio305514 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Becomes true as soon as any cache record is changed; onPostExecute only redraws the
            // list when it is true.
            boolean modifiedPlaylist = false;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // With caching turned off, every record marked complete is reset below, even when
                // its file still exists.
                boolean keepDownloaded =
                        CachePreferences.isCacheEnabled();
                boolean resumeQueued =
                        CachePreferences.isAutoDownloadEnabled();
                boolean foundCurrent = false;

                if (activity.audioService != null)
                {
                    // foundCurrent is true only when the service holds this same playlist;
                    // otherwise currentItem is AudioItem.empty(), which the loop compares against
                    // instead of a real playing item.
                    foundCurrent = ((activity.audioService != null)
                            && (activity.playlist.isSameAs(activity.audioService.getPlaylist())));
                    AudioItem currentItem = (foundCurrent)
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so a cancel from onStop stops it
                    // part way and leaves the remaining records untouched.
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String path = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.cacheService.containsItem(path))
                        {
                            CacheItem cacheItem =
                                    activity.cacheService.getCacheItem(path);
                            // A complete record is kept only when caching is enabled and the file
                            // is still on disk. Example: caching on but the file deleted, so
                            // keepFile is false, the record is reset to incomplete and the list is
                            // marked for redraw.
                            if (cacheItem.complete)
                            {
                                boolean keepFile =
                                        ((keepDownloaded)
                                                && (activity.cachedFileExists(path)));
                                if (!keepFile)
                                {
                                    activity.cacheService.setItemComplete(path, false);
                                    modifiedPlaylist = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto download on, queued items start downloading again, but
                            // only cacheable items that are not live streams; this step alone does
                            // not mark the list as changed.
                            if ((resumeQueued)
                                    && (state == CacheItem.CacheState.QUEUED))
                            {
                                if ((item.isCacheable())
                                        && (!item.type.isLiveStream()))
                                    activity.cacheService.downloadItem(item.uri, false,
                                            false);
                            } else if (((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING))
                                    && ((!foundCurrent) || (!isCurrent)))
                            {
                                // A record still marked PLAYING or STREAMING that is not the
                                // service's current item is stale and goes back to STOPPED.
                                activity.cacheService.setItemStatus(path,
                                        CacheItem.CacheState.STOPPED);
                                modifiedPlaylist = true;
                            }
                        }
                        // The current item's record is then set from the service's live state:
                        // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                        // service leaves it as it is.
                        if ((foundCurrent) && (isCurrent))
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setItemStatus(path,
                                            CacheItem.CacheState.STREAMING);
                                    modifiedPlaylist = true;
                                } else
                                {
                                    activity.cacheService.setItemStatus(path,
                                            CacheItem.CacheState.PLAYING);
                                    modifiedPlaylist = true;
                                }
                            } else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(path,
                                        CacheItem.CacheState.PAUSED);
                                modifiedPlaylist = true;
                            }
                        }
                    }
                } else
                {
                    // Without a bound audio service there is no current item to track, so only the
                    // completeness check runs.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String path = item.uri;
                        if (!activity.cacheService.containsItem(path)) continue;
                        CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                        if (cacheItem.complete)
                        {
                            boolean keepFile =
                                    ((keepDownloaded)
                                            && (activity.cachedFileExists(path)));
                            if (!keepFile)
                            {
                                activity.cacheService.setItemComplete(path, false);
                                modifiedPlaylist = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(modifiedPlaylist);
        }

        @Override
        protected void onPostExecute(Boolean modifiedPlaylist)
        {
            // A cancelled task leaves the list alone.
            if (isCancelled()) return;

            // The list is redrawn only when at least one record changed and the view still exists.
            if ((modifiedPlaylist) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static ParentChecker sParentHelper =
            new ParentChecker();

    /**
     * -1 marks the color as not yet resolved; onCreate fills it from ColorResolver.
     */
    int themeColor = -1;

    /**
     * Id of the details dialog; the progress dialog shown while track info is fetched uses the
     * literal id 3.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The list-index, player-state and current-track keys are written by savePlaybackState into
     * the screen's own preferences; refreshList reads back only the list index.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Names the shared preferences file that holds the repeat and shuffle modes for this screen.
     */
    private static final String PLAYBACK_SETTINGS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity";
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The stored key string differs from the constant's name; changing the string would drop the
     * shuffle mode users have already saved.
     */
    private static final String STATE_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * These keys, down to the expandable flag, name values in the saved-state Bundle written by
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOW_TRACK_INFO = "ShowingTrackInfo";
    private static final String CURRENT_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_WHEN_READY = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static boolean sFirstRun = true;
    /**
     * File name the playlist manager uses for saving, loading and expanding, so all three refer to
     * the same stored playlist.
     */
    private static final String PREF_PLAYLIST_FILENAME = "Audio305514_playlist.json";

    /**
     * True when the resource arrays mark the playlist as one to expand through the manager; it
     * selects the load path in onCreate, the ad refresh in onRestart and the save in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * True only for a fresh creation; the first track then plays once, when both playlist and
     * service exist, and the flag is cleared.
     */
    private boolean initialPlaybackPending;
    /**
     * Set when the configuration is retained and reset in onPause.
     */
    private boolean retainingConfiguration;
    /**
     * -1 means no ringtone request is pending; otherwise it holds the menu code 1, 2 or 3 while
     * the write-settings or storage permission flow runs.
     */
    private int pendingRingtoneType = -1;
    /**
     * Row index of the pending ringtone request, or -1; read by onActivityResult and
     * onRequestPermissionsResult to continue the flow.
     */
    private int pendingItemIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private CacheLoader pendingCacheSession;
    private Audio305514.CacheSyncTask cacheSyncTask;

    /**
     * Last text shown as the title; saved across recreation and compared with the "no track"
     * string to decide whether a stop clears it.
     */
    private String statusText;
    /**
     * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes it when
     * false.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * The showing flag and the track-info fields below are filled by showTrackInfo, read by
     * onPrepareDialog and saved across recreation, so an open details dialog reappears with the
     * same contents.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The item whose info is being fetched; non-null means a fetch is pending, and it is saved as
     * a Parcelable so the fetch counts as restored after recreation.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last track whose info lookup returned no metadata; isNewHtml uses it to skip
     * another network fetch for that same stream.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    /**
     * Placeholder tint until applyToolbarTheme, called at the end of onCreate, replaces both
     * colors.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True only between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound;
    /**
     * True from the bindService call until onStop, so a second bind is not requested while the
     * first is still connecting.
     */
    private boolean serviceBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Taken from bindService's return value, so it turns true when the bind request succeeds,
     * before the connection callback sets cacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * A single toast is reused so quick repeated taps replace its text instead of queueing new
     * toasts.
     */
    private Toast toast = null;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Flipped on every blink tick to alternate the time view between visible and invisible.
     */
    private boolean blinkOn = false;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            // The binder is a ServiceBinder whose serviceReference is dereferenced to reach the
            // service object; the calls below expect it to still be there.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            setupSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null) blinkTimer.stop();
            }
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty or absent service playlist is given this screen's playlist with
                    // autoplay off; a matching one replaces the local instance so screen, adapter
                    // and service share one object; a different non-empty one is left untouched.
                    if ((servicePlaylist == null)
                            || (servicePlaylist.size() == 0))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's instance keeps the current index and order the
                        // service already uses.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // On a fresh start the first track plays once, as soon as both the playlist and
                // the service exist. refreshList covers the other order, a playlist arriving after
                // the bind. Both paths clear the flag so playback starts only once. As in
                // refreshList, a service playing or paused on this same playlist is left alone.
                if (initialPlaybackPending)
                {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist()))
                    {
                        playTrack(0);
                    }
                    initialPlaybackPending = false;
                }
            }
            // The icons are refreshed from preferences, which the service's own modes do not
            // override.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            // Selects the cache data file for this screen before any cache lookup made here runs.
            cacheService.switchCache(
                    "Audio305514_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Dropping cacheService makes every later cache action fall back to sending intents to
            // AudioCacheService.
            cacheServiceBound = false;
            cacheService = null;
            pendingCacheSession = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible; the tick interval lives
     * in BlinkTimer, and the Stopped and Preparing broadcasts start it while Playing and Paused
     * stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // blinkOn is read before it is flipped, so the first tick after a start hides the
                // time when blinkOn is false.
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and time text from the service's position and reposts itself one second
     * later while the service plays, so it stops by itself when playback stops or the service goes
     * away.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet; the time shows 0:00 and the bar,
                    // which clamps progress to its range, shows the start.
                    if (position == -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                    // Rescheduling from inside the runnable forms the update loop; setupSeekBar
                    // starts it with the same one-second delay.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Created on the main thread during construction, so every post runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * A negative index, such as a row without a position, plays nothing.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index >= 0)
        {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each menu item carries the action as its group id and the row index as its item id;
     * onContextItemSelected reads both back. Track info needs an item at the index, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if ((playlist != null) && (playlist.isValidIndex(index)))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneMenuEnabled) && (hasTelephony()))
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * -1 means no swatch color was extracted, so the controls keep their background; the contrast
     * color goes on to applyToolbarTheme, which treats -1 as a request to resolve colors from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int contrastSwatchRgb)
    {
        if (swatchRgb != -1)
        {
            toolbarColor = swatchRgb;
            LinearLayout musicControls =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(contrastSwatchRgb);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return sParentHelper.isReachable(this, "material");
    }

    /**
     * Code 50 returns from the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not used; the permission is checked again
     * through canWriteSettings.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // With the permission granted, the pending request moves on to the storage
                // permission step with the same menu code and row.
                if ((pendingRingtoneType != -1)
                        && (pendingItemIndex != -1))
                    requestStoragePermission(pendingRingtoneType,
                            pendingItemIndex);
            } else
            {
                // Without the permission the pending request is dropped.
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio305514_activity_title);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        int id = view.getId();

        // Play always hands this playlist to the service and plays its current index, or index 0
        // without a playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int index = (playlist != null)
                        ? playlist.getCurrentIndex() : 0;
                intent.putExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null,
                        this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null,
                                this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev)
        {
            // Previous and Next move the service only while it holds this playlist; otherwise only
            // the local current index moves and the list is redrawn, and nothing starts playing.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
            // icon.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting each
            // new mode.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode)
            {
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

    /**
     * The item id is the row index and the group id is the action, as set up in
     * onCreateTrackContextMenu; an item id of -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                // Groups 14 and 15 both play the selected row.
                case 14:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Group 6 remembers the item and opens progress dialog 3; onPrepareDialog for id 3
                // then starts the fetch that ends in showTrackInfo.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 1, 2 and 3 share one flow: the write-settings permission comes first when
                // missing, then the storage permission, then setAsSound; the menu code travels
                // through each step.
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, index);
                        } else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, index);
                        } else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, index);
                        } else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Share sends plain text built by buildNowPlayingText; an empty result falls back
                // to listening_to filled with ColorResolver's value for themeColor, and a missing
                // item or playlist only shows a toast.
                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent i = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem =
                                    playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to,
                                            ColorResolver.resolve(this, themeColor));
                                i = new Intent(android.content.Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(android.content.Intent.EXTRA_TEXT,
                                        text);
                            } else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (i != null) startActivity(i);
                    }
                    break;

                // Group 11 downloads a cacheable, non-live item through the bound cache service,
                // or by starting AudioCacheService with AUTOPLAY true when it is not bound.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && (audioItem.isCacheable()))
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadItem(audioItem.uri,
                                            false, true);
                                } else
                                {
                                    Intent intent = new Intent(
                                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
                                            true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                // Group 12 is the same download with AUTOPLAY false and no analytics calls.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && (audioItem.isCacheable()))
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadItem(audioItem.uri,
                                            false, false);
                                } else
                                {
                                    Intent intent = new Intent(
                                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                // Group 16 pauses only when the row is the service's current track on this same
                // playlist; other rows are ignored.
                case 16:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isPlayingCurrentTrack =
                                ((playlist.isSameAs(audioService.getPlaylist()))
                                        && (playlist.isCurrentIndex(index)));

                        if (isPlayingCurrentTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                    audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                // Group 17 stops under the same rule as pause.
                case 17:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isPlayingCurrentTrack =
                                ((playlist.isSameAs(audioService.getPlaylist()))
                                        && (playlist.isCurrentIndex(index)));

                        if (isPlayingCurrentTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                    audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                // Group 18 rewinds the current track to 0 and resets its cached size; for any
                // other row only the cached size is reset, which needs the cache service.
                case 18:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isPlayingCurrentTrack =
                                ((playlist.isSameAs(audioService.getPlaylist()))
                                        && (playlist.isCurrentIndex(index)));
                        boolean needsRefresh = false;

                        if (isPlayingCurrentTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            needsRefresh = true;
                        } else if (cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                            needsRefresh = true;
                        }
                        if (needsRefresh)
                        {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Group 19 deletes the cached copy, through the bound cache service or by starting
                // AudioCacheService with a DELETE action.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(audioItem.uri);
                            } else
                            {
                                Intent intent = new Intent(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305514_activity_title);

        // setInflatedId(NO_ID) lets the inflated controls keep the id from their own layout; a
        // failed inflate hides the stub.
        ViewStub musicControlsStub =
                (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // Buttons missing from the layout are skipped, so the screen still works with a reduced
        // control bar.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton =
                (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = ColorResolver.resolve(this);

        boolean restoredTrackInfo = false;

        // Restored track-info fields, status text and menu flags come back here; any restored
        // dialog or pending fetch also forces a maxAge of 0 below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO);
            restoredTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable(CURRENT_TRACK_INFO);
            // A pending fetch counts as restored track info even when the dialog was not showing.
            if (gettingTrackInfo != null) restoredTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                        savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady =
                    savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_REFRESH_WHEN_READY);
            playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        // Only a fresh creation auto-plays; a recreated screen never starts playback on its own.
        initialPlaybackPending = (savedInstanceState == null);

        // When the manager is not already loading, the screen either asks it for the saved
        // playlist or builds a fixed playlist straight from the resource arrays.
        if (!Audio305514_PlaylistManager.isLoading(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio305514_track_types, R.array.Audio305514_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // maxAge is one day. It drops to 0 while the
                // track info dialog is showing or being restored.
                long maxAge = (!showingTrackInfo)
                        && (!restoredTrackInfo)
                        ? DateUtils.DAY_IN_MILLIS : 0L;
                // The answer arrives later through PlaylistManagerReceiver, so playlist stays null
                // until then.
                loadPlaylist(maxAge);
            } else
            {
                // A non-expandable playlist is built right here and shown at once, without the
                // manager or its saved file.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305514/playlist_788346_504518_305514";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        R.array.Audio305514_track_files,
                        R.array.Audio305514_track_titles,
                        R.array.Audio305514_track_descriptions,
                        R.array.Audio305514_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = loadShuffleMode();
                tracksExpander.repeatMode = loadRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        } else
        {
            // The manager is already busy, so no new load starts; its broadcast fills in the
            // playlist. Expandability is computed only on a fresh create, since a recreation
            // restored it from the bundle.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio305514_track_types, R.array.Audio305514_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // startRefreshSpinner only records the request when the menu item does not exist yet,
            // and onCreateOptionsMenu starts it later.
            if (Audio305514_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdManager.initialize();

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // Resolves control colors from the theme until a toolbar swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    /**
     * The activity keeps each created dialog until removeDialog, so these builders run once per
     * id; onPrepareDialog fills in contents on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public final void onClick(DialogInterface dialog,
                                                      int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so a later save does
                                // not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the running fetch and removes dialog 3,
                // so the next showDialog(3) creates a fresh one; with no running task nothing is
                // cleared.
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Shown means pinned as an always-visible action with the share icon; hidden means removed
        // from the menu.
        if (shareActionVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed starts now that the item is there.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshSpinner();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info fetch and stops the blink timer before dropping the service
     * reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        blinkTimer.stop();
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        String title = "";

        switch (item.getItemId())
        {
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the scroll position and current track, then rebuilds the playlist
            // through the manager.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                title = "";
                // The share text prefers the service's track title, unless it is the "no track"
                // text, plus a local file path. Without a track in the service it uses the
                // playlist's current item. The last fallback is listening_to formatted with the
                // screen title.
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && (!trackTitle.equals(getString(R.string.no_track))))
                    {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasUrl()))
                    {
                        if (title.length() > 0) title = title + " ";
                        title = title + currentItem.uri;
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1))
                {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (title.length() == 0)
                    title = getString(R.string.listening_to,
                            getString(R.string.Audio305514_activity_title));
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(i);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            // The shuffle items leave handled false, so super also sees them and its result is
            // returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // The repeat items need a playlist; without one they are passed on to super.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else
                {
                    handled = false;
                }
                break;

            default:
                break;
        }

        // Anything not handled here, or handled with a false result, is offered to super.
        if ((!handled) && (super.onOptionsItemSelected(item))) handled = true;
        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position and current track are saved on every pause so refreshList can
        // restore them.
        savePlaybackState();
        retainingConfiguration = false;
    }

    /**
     * Runs on every showDialog. For the details dialog it fills each field from the track-info
     * fields and hides the heading, rule and text of any empty one; for id 3 it starts the info
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                TextView trackInfoTitleText =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleText != null)
                {
                    // An empty title shows a placeholder instead of being hidden, unlike the other
                    // fields.
                    if ((trackInfoTitle == null)
                            || (trackInfoTitle.length() <= 0))
                    {
                        trackInfoTitleText.setText(
                                getString(R.string.track_has_no_title));
                    } else
                    {
                        trackInfoTitleText.setText(trackInfoTitle);
                    }
                }
                View trackInfoArtistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistRule =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistText =
                        (TextView)trackInfoView.findViewById(
                                R.id.artist_text);
                if ((trackInfoArtist == null)
                        || (trackInfoArtist.length() <= 0))
                {
                    if (trackInfoArtistHeading != null)
                        trackInfoArtistHeading.setVisibility(View.GONE);
                    if (trackInfoArtistRule != null)
                        trackInfoArtistRule.setVisibility(View.GONE);
                    if (trackInfoArtistText != null)
                        trackInfoArtistText.setVisibility(View.GONE);
                } else
                {
                    if (trackInfoArtistHeading != null)
                        trackInfoArtistHeading.setVisibility(View.VISIBLE);
                    if (trackInfoArtistRule != null)
                        trackInfoArtistRule.setVisibility(View.VISIBLE);
                    if (trackInfoArtistText != null)
                    {
                        trackInfoArtistText.setText(trackInfoArtist);
                        trackInfoArtistText.setVisibility(View.VISIBLE);
                    }
                }
                View trackInfoAlbumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumRule =
                        trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumText =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null)
                        || (trackInfoAlbum.length() <= 0))
                {
                    if (trackInfoAlbumHeading != null)
                        trackInfoAlbumHeading.setVisibility(View.GONE);
                    if (trackInfoAlbumRule != null)
                        trackInfoAlbumRule.setVisibility(View.GONE);
                    if (trackInfoAlbumText != null)
                        trackInfoAlbumText.setVisibility(View.GONE);
                } else
                {
                    if (trackInfoAlbumHeading != null)
                        trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                    if (trackInfoAlbumRule != null)
                        trackInfoAlbumRule.setVisibility(View.VISIBLE);
                    if (trackInfoAlbumText != null)
                    {
                        trackInfoAlbumText.setText(trackInfoAlbum);
                        trackInfoAlbumText.setVisibility(View.VISIBLE);
                    }
                }
                View trackInfoYearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearRule =
                        trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearText =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
                {
                    if (trackInfoYearHeading != null)
                        trackInfoYearHeading.setVisibility(View.GONE);
                    if (trackInfoYearRule != null)
                        trackInfoYearRule.setVisibility(View.GONE);
                    if (trackInfoYearText != null)
                        trackInfoYearText.setVisibility(View.GONE);
                } else
                {
                    if (trackInfoYearHeading != null)
                        trackInfoYearHeading.setVisibility(View.VISIBLE);
                    if (trackInfoYearRule != null)
                        trackInfoYearRule.setVisibility(View.VISIBLE);
                    if (trackInfoYearText != null)
                    {
                        trackInfoYearText.setText(trackInfoYear);
                        trackInfoYearText.setVisibility(View.VISIBLE);
                    }
                }
                View trackInfoShoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastRule =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastText =
                        (TextView)trackInfoView.findViewById(
                                R.id.shoutcast_text);
                if ((trackInfoShoutcast == null)
                        || (trackInfoShoutcast.length() <= 0))
                {
                    if (trackInfoShoutcastHeading != null)
                        trackInfoShoutcastHeading.setVisibility(View.GONE);
                    if (trackInfoShoutcastRule != null)
                        trackInfoShoutcastRule.setVisibility(View.GONE);
                    if (trackInfoShoutcastText != null)
                        trackInfoShoutcastText.setVisibility(View.GONE);
                } else
                {
                    if (trackInfoShoutcastHeading != null)
                        trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                    if (trackInfoShoutcastRule != null)
                        trackInfoShoutcastRule.setVisibility(View.VISIBLE);
                    if (trackInfoShoutcastText != null)
                    {
                        trackInfoShoutcastText.setText(trackInfoShoutcast);
                        trackInfoShoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View trackInfoDescriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionRule =
                        trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionText =
                        (TextView)trackInfoView.findViewById(
                                R.id.description_text);
                if ((trackInfoDescription == null)
                        || (trackInfoDescription.length() <= 0))
                {
                    if (trackInfoDescriptionHeading != null)
                        trackInfoDescriptionHeading.setVisibility(View.GONE);
                    if (trackInfoDescriptionRule != null)
                        trackInfoDescriptionRule.setVisibility(View.GONE);
                    if (trackInfoDescriptionText != null)
                        trackInfoDescriptionText.setVisibility(View.GONE);
                } else
                {
                    if (trackInfoDescriptionHeading != null)
                        trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                    if (trackInfoDescriptionRule != null)
                        trackInfoDescriptionRule.setVisibility(View.VISIBLE);
                    if (trackInfoDescriptionText != null)
                    {
                        trackInfoDescriptionText.setText(trackInfoDescription);
                        trackInfoDescriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its content;
                        // it is restored only when a description is shown.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
            }
        } else if (id == 3)
        {
            // The fetch starts when the progress dialog is prepared, so the dialog is already on
            // screen while it runs.
            if (gettingTrackInfo != null)
            {
                AudioItem audioItem = gettingTrackInfo;
                // A live stream is fetched from the network only when its URI differs from the
                // last one that gave no metadata; otherwise it shows at once with empty metadata.
                if (audioItem.type.isLiveStream())
                {
                    if (isNewHtml(audioItem.uri))
                    {
                        final AudioItem finalAudioItem = audioItem;
                        gettingTrackInfo = finalAudioItem;
                        StreamTrackInfoTask remoteTask =
                                new StreamTrackInfoTask(new Audio305514TrackCallback(this, finalAudioItem));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    } else
                    {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else
                {
                    final AudioItem finalAudioItem = audioItem;
                    gettingTrackInfo = finalAudioItem;
                    // For non-live items the listener is shared by the asset and the remote task,
                    // both reporting back through it.
                    TrackInfoListener listener = new Audio305514TrackInfoListener(this, finalAudioItem);
                    if (audioItem.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String path = audioItem.uri;
                            // An asset path is prefixed with the playlist folder when one is set.
                            // Without a playlist the path is used as it is.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder)))
                                path = folder + "/" + path;
                            // openFd fails with an IOException for a missing asset or one stored
                            // compressed, which lands in the catch below.
                            AssetFileDescriptor assetFileDescriptor =
                                    getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            // The failure is posted, so the dialog removal and toast run on a
                            // later main-thread turn, after this preparation has returned.
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(Audio305514.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    } else
                    {
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null)
            {
                // Without a pending item only a toast is shown.
                handler.post(new Runnable()
                {
                    public final void run()
                    {
                        Toast.makeText(Audio305514.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                int checkId = (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem checkItem = shuffleMenu.findItem(checkId);
                if (checkItem != null) checkItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                int checkId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkItem = repeatMenu.findItem(checkId);
                if (checkItem != null) checkItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the menu codes passed from requestStoragePermission. The
        // pending request is cleared afterwards whatever the outcome, including for codes handled
        // by super.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // pendingItemIndex still holds the row set by requestStoragePermission,
                    // because it is cleared only after this switch.
                    setAsSound(pendingItemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingItemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingItemIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Ads are refreshed on restart only for the expandable playlist.
        if (playlistIsExpandable) AdManager.refresh();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the configuration is being retained; onPause resets the flag.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null)
            outState.putParcelable(CURRENT_TRACK_INFO, gettingTrackInfo);
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOW_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the open dialog, so a rotation keeps the description
        // where it was.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_REFRESH_WHEN_READY, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Each start binds the audio and cache services if needed, registers the three receivers and
     * syncs the seek bar; onStop undoes all of it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The request flag keeps a second bind from being made before the first connects.
        if ((!serviceBound) && (!serviceBindRequested))
        {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305514.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305514.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305514.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Fills the bar right away in case the service is already connected; onServiceConnected
        // calls it again once it connects.
        setupSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The expandable playlist is saved on every stop unless the manager is already saving.
        if ((playlistIsExpandable) && (!Audio305514_PlaylistManager.isSaving(this)))
        {
            savePlaylist();
        }

        // Cancelling the sync task stops its loop at the next check and keeps its result from
        // touching the list.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService needs an earlier bind, which is why the request flag also counts here: a
        // bind can still be pending when the screen stops.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These cached views are dropped and looked up again on the next use.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Reads the stored shuffle mode with SEQUENTIAL as default. valueOf throws for a stored name
     * outside the enum; the playlist, service and SEQUENTIAL fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences =
                getSharedPreferences(PLAYBACK_SETTINGS, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            String modeStr = preferences.getString(
                    STATE_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the local and service playlists, updates the icon, then commits the
     * choice to preferences synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles the local order right away.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist =
                (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when it is not in the same order as the
            // local one, so one object shared by both is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                if ((playlist == null)
                        || (!servicePlaylist.hasSameOrder(playlist)))
                    servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences =
                getSharedPreferences(PLAYBACK_SETTINGS, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(STATE_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * SEQUENTIAL and any other mode set the shuffle drawable with the inactive tint; SHUFFLE only
     * swaps the tint to active and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageView =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup as loadShuffleMode: stored name with OFF as default, and valueOf throws for a
     * name outside the enum.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences =
                getSharedPreferences(PLAYBACK_SETTINGS, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            String modeStr = preferences.getString(
                    STATE_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeStr);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Sets the mode on the service and local playlist, updates the icon, commits it to preferences
     * and toasts only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastMessage)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences =
                getSharedPreferences(PLAYBACK_SETTINGS, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(STATE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * ONE_TRACK uses the repeat-one drawable with the active tint; ALL_TRACKS uses the plain
     * repeat drawable, also active; OFF and anything else use the plain drawable with the inactive
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Saves the first fully visible row, with NO_POSITION stored as 0, plus the playlist's
     * playback state name and current index, into the screen's own preferences.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(STATE_LIST_INDEX, index);
                    if (playlist != null)
                    {
                        editor.putString(STATE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null)
                && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Before API 23 system settings can be written without asking, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id it receives;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Keeps the pending request, then asks the user; OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(final int ringtoneType,
                                                final int index)
    {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int optionId)
                    {
                        switch (optionId)
                        {
                            // Declining or dismissing drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
        }

    /**
     * True when there is no TelephonyManager or its phone type is anything but NONE, so only a
     * device reporting PHONE_TYPE_NONE counts as lacking telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Checks, in order, that external storage is mounted, that the index is valid, that the item
     * is not a live stream and that a ringtone has telephony, then hands the item, folder and type
     * to SetRingtoneService; each failed check shows a toast.
     */
    private void setAsSound(int index, int ringtoneType)
    {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            AudioItem item = (playlist.isValidIndex(index))
                    ? playlist.getItem(index)
                    : null;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if ((!hasTelephony())
                        && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else
                {
                    Intent intent =
                            new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                }
            } else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value; callers only pass those three.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String soundType = null;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundType;
    }

    /**
     * ringtoneType here is the menu code 1, 2 or 3, not a RingtoneManager type, and it doubles as
     * the permission request code that onRequestPermissionsResult switches on.
     */
    private void requestStoragePermission(final int ringtoneType,
                                          final int index)
    {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;

        // With the permission already granted the sound is set at once below; otherwise the
        // request goes through the rationale dialog or straight to the system prompt.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int optionId)
                            {
                                switch (optionId)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRingtoneType when
                                        // the button is pressed.
                                        ActivityCompat.requestPermissions(
                                                Audio305514.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else
        {
            // Menu request codes 1, 2, 3 map to ringtone, notification and alarm sound types.
            switch (ringtoneType)
            {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            // The pending request is finished here, so nothing waits for a permission callback.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * False for a missing cache service or an empty path; otherwise checks the file path the cache
     * service reports for that URI.
     */
    private boolean cachedFileExists(String path)
    {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Prepares a newly loaded playlist to replace the service's: when the service's playlist does
     * not match the current local one, the current index is carried over. It is then handed to the
     * service, unless the service holds some other playlist.
     */
    private void updateExistingPlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    // A service playlist that is neither the old nor the new local playlist is
                    // kept, and the new playlist is not handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item actually
                    // playing. Example: the index says 3 but the playing item differs, so the item
                    // is looked up in the new playlist, first by identity and then by URI.
                    if ((index == -1)
                            || (!AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's live playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The view is looked up on first use and kept until onStop or later code drops it.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Sets the local current index, then starts playback only when the adapter has an item at that
     * index and the service is bound; autoplay is turned off and the index travels as TRACK_INDEX.
     */
    private void playTrack(int listIndex)
    {
        if (playlist != null) playlist.setCurrentIndex(listIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                ? adapter.getItem(listIndex)
                : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", listIndex);
            startService(intent);

            // Dropping the cached title view makes setupSeekBar set the title from the service on
            // its next run.
            trackTitleView = null;
            // When not yet bound, the play intent is also used to bind, and onServiceConnected
            // later syncs the bar.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else
            {
                setupSeekBar();
            }
        }
    }

    /**
     * Stores the text in statusText before showing it, so it is saved even while the view is
     * missing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Enables the bar only while the service holds this playlist. With a track it sets the maximum
     * to the duration, shows position and total (0:00 for -1), and starts progressUpdater one
     * second later when playing; otherwise the bar is disabled.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && (isPlayingCurrentPlaylist()))
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service still holds this playlist;
                // progress set by code leaves playback alone.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress,
                                                          boolean fromUser)
                            {
                                if (fromUser)
                                {
                                    if (audioService != null)
                                    {
                                        if (isPlayingCurrentPlaylist())
                                            audioService.seekTo(progress);
                                        setCurrentTimeText(
                                                TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Counts as playing only when the service holds this playlist, and shows exactly one of Play
     * and Pause.
     */
    private void updatePlayPauseButtons(boolean isPlayingOrPreparing)
    {
        isPlayingOrPreparing = ((isPlayingOrPreparing)
                && (isPlayingCurrentPlaylist()));

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlayingOrPreparing)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlayingOrPreparing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist, and the intent
     * carries only the file name; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305514.PlaylistManager.action.SAVE", null,
                this, Audio305514_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                PREF_PLAYLIST_FILENAME);
        Audio305514_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge goes to the manager in milliseconds; the answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305514.PlaylistManager.action.LOAD", null,
                this, Audio305514_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                PREF_PLAYLIST_FILENAME);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds a playlist shell with this screen's id, modes and owner, which the manager fills from
     * the four resource arrays and saves afterwards; the answer is PLAYLIST_EXPANDED or ERROR, and
     * the spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305514.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio305514_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305514/playlist_788346_504518_305514";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expandingPlaylist = expander.build();
        Audio305514_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio305514_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio305514_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio305514_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio305514_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                PREF_PLAYLIST_FILENAME);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the new playlist, restores the
     * saved scroll row, then handles the first-time auto-play when the service is already bound.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio305514);
                recyclerView.setAdapter(adapter);
            } else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                int index = preferences.getInt(STATE_LIST_INDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            if ((initialPlaybackPending) && (playlist != null)
                    && (audioService != null))
            {
                boolean isPlayingCurrentPlaylist =
                        (playlist.isSameAs(audioService.getPlaylist()));
                // Playback starts at track 0 when the service is stopped or paused on another
                // playlist; the flag is cleared either way, so it happens at most once.
                if ((audioService.isStopped())
                        || (audioService.isPaused() && !isPlayingCurrentPlaylist))
                    playTrack(0);
                initialPlaybackPending = false;
            }
        }
    }

    /**
     * With the menu item present the spinner starts now; otherwise the request is kept for
     * onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a request not yet applied, so onCreateOptionsMenu does not start the spinner
     * afterwards.
     */
    void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Called when a fetch finishes, possibly off the main thread, so all UI work is posted to the
     * handler. It fills the track-info fields, shows the details dialog and remembers a URI that
     * returned no metadata.
     */
    void showTrackInfo(AudioItem track, TrackMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
        final TrackMetadata finalMetadata = metadata;
        final AudioItem finalTrack = track;
        if (handler != null)
            handler.post(new Runnable()
            {
                public final void run()
                {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // Empty metadata is recognized by identity with TrackMetadata.empty(), so only
                    // that shared instance counts as empty.
                    if ((finalMetadata == null)
                            || (finalMetadata == TrackMetadata.empty()))
                    {
                        trackInfoTitle = finalTrack.title;
                        trackInfoShoutcast = "";
                    } else
                    {
                        // A song title is added under the track title after two line separators.
                        // Example: "Intro" and "Live set" give "Intro", a blank line, then "Live
                        // set".
                        if (finalMetadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = finalTrack.title +
                                    newline + newline + finalMetadata.getSongTitle();
                        } else
                        {
                            trackInfoTitle = finalTrack.title;
                        }
                        // The stream block lists online or offline status, then current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast =
                                ((finalMetadata.status != 0)
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + newline +
                                        getString(R.string.metadata_current_listeners,
                                                Integer.valueOf(finalMetadata.currentListeners),
                                                Integer.valueOf(finalMetadata.uniqueListeners))
                                        + newline +
                                        getString(R.string.metadata_peak_listeners,
                                                Integer.valueOf(finalMetadata.peakListeners))
                                        + newline +
                                        getString(R.string.metadata_max_listeners,
                                                Integer.valueOf(finalMetadata.maxListeners))
                                        + newline +
                                        getString(R.string.metadata_bitrate,
                                                Integer.valueOf(finalMetadata.bitrate));
                    }
                    // Artist, album and year are always cleared, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalTrack.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A URI that returned no metadata is remembered, so the next request for it
                    // skips the network fetch.
                    if ((finalMetadata == null || finalMetadata == TrackMetadata.empty()) && isNewHtml(finalTrack.uri))
                        lastBadHtml = finalTrack.uri;
                }
            });
    }

    /**
     * Ignores null or empty text.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 takes the active color from the toolbar theme's primary color, or keeps the previous one
     * when the theme attribute is missing; the inactive color is the theme's secondary color for
     * that active color, or the same color without the attribute.
     */
    private void applyToolbarTheme(int contrastSwatchRgb)
    {
        if (contrastSwatchRgb == -1)
        {
            int resId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (resId != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, resId));
            }
        } else
        {
            activeColor = contrastSwatchRgb;
        }
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, resId), activeColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // later apply the active tint for modes that are on.
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Always returns listening_to filled with a title line. Example: title "A", artist "B", no
     * album, year "2" gives "A (B, 2)", then a space and the URI when the item has one. With no
     * title the URI alone is used, and with neither an empty string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title;
        if (item != null)
        {
            title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if ((hasArtist) || (hasAlbum) || (hasYear))
                {
                    title = title + " (";
                    if (hasArtist)
                    {
                        title = title + artist;
                        if (hasAlbum) title = title + ", " + album;
                        if (hasYear) title = title + ", " + year;
                    } else if (hasAlbum)
                    {
                        title = title + album;
                        if (hasYear) title = title + ", " + year;
                    } else if (hasYear)
                    {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.hasUrl())
                {
                    if (title.length() > 0) title = title + " ";
                    title = title + item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0))
            {
                title = item.uri;
            } else
            {
                title = "";
            }
        } else
        {
            title = "";
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * False for null, and false for the URI stored as lastBadHtml; any other string counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }
}
