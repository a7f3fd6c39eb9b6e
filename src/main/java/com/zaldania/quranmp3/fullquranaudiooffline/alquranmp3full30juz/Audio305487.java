/*
 * An Android screen that plays a fixed set of audio tracks. It builds or loads a playlist from
 * resource arrays, shows it in a RecyclerView, and drives playback through a bound AudioService.
 * Broadcasts from that service keep the seek bar, play/pause buttons, blinking time and title in
 * step. A bound AudioCacheService tracks downloads, and Audio305487_PlaylistManager loads, expands
 * and saves the playlist through intents and broadcasts. The screen can also set a track as
 * ringtone, notification or alarm sound after write-settings and storage permission steps, and it
 * persists shuffle and repeat modes in shared preferences. onStart binds the services and
 * registers the receivers, and onStop releases them.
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
 * Receives clicks from the control buttons, and row clicks and row context-menu requests from
 * PlaylistAdapter; each handler below works on the shared playlist and audioService fields.
 */
public class Audio305487 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Tint for play, pause, prev, next, the track title and both time labels; applyToolbarColors
     * replaces it before any view is tinted.
     */
    private int activeColor = -536870913;
    /**
     * Background of the music controls bar, taken from the toolbar swatch in onToolbarSwatchReady
     * when one is given.
     */
    private int controlsBackgroundColor;
    /**
     * Tint for the shuffle and repeat icons while their mode is off; defaults to activeColor
     * unless the toolbar theme gives a secondary color.
     */
    private int inactiveColor = -536870913;

    /**
     * Carry the chosen sound type and track index across the write-settings screen and the storage
     * permission prompt; -1 in both means nothing is pending, and every outcome resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsAndSet and
     * matched again in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * -1 means not resolved yet; onCreate resolves it once through ColorResolver, and the share
     * fallback text uses it.
     */
    int defaultColor = -1;

    private static boolean defaultFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * True when the track resources need expanding by the playlist manager; it is kept across
     * recreation and decides whether onStop saves the playlist and onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * The list shown here, replaced as a whole when the manager broadcasts a loaded or expanded
     * list, or swapped for the service's own instance in onServiceConnected.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True only on a fresh start (no saved state); whichever of onServiceConnected or
     * refreshPlaylistView first sees both playlist and service may play track 0, then clears it.
     */
    private boolean pendingScrollToTrack;
    /**
     * Screen rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Set true when the activity hands over a non-configuration instance and back to false in
     * onPause.
     */
    private boolean retainingConfiguration;

    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * Last text given to setTrackTitle; it is saved in instance state and compared with the
     * no_track string when deciding whether to blank the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Null until the options menu keeps a refresh item; while null, startRefreshAnimation only
     * records the wish in startProgressWhenActionReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenActionReady;
    private boolean needRefreshAction;
    private TextView totalTimeView;
    private TextView currentTimeView;

    /**
     * True while the track info dialog is up; it and the trackInfo fields below are saved and
     * restored so the dialog's content survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last live stream whose metadata fetch gave no data; isNewHtml uses it to skip
     * fetching again for that same uri.
     */
    volatile String lastBadHtml;
    /**
     * The running track info fetch; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched; non-null means the progress dialog still has work to start
     * or finish, and it is saved as a parcelable.
     */
    AudioItem gettingTrackInfoItem;
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the info dialog, restored after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * One Toast reused by showToast, so quick mode changes replace the text instead of stacking
     * messages.
     */
    private Toast toast = null;

    /**
     * Bound means the connection callback has run; requested means bindService was called. onStop
     * unbinds when either is set, so a binding still in progress is released too.
     */
    private boolean audioServiceBound = false;
    private boolean serviceBindingRequested = false;
    /**
     * Each menu flag gates both adding the context menu entry and acting on it when selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * Receivers are created and registered in onStart only while null, then unregistered and set
     * back to null in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Flipped on each blinker tick to alternate the current time label between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity and used to post dialog and toast work onto the main thread.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder whose serviceReference holds the AudioService;
            // the cast fails otherwise.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            // Runs only after audioService is set, because setupSeekBar reads duration and
            // position from it.
            setupSeekBar();

            // A paused service leaves the current time steady and visible instead of blinking.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                stopBlinker();
            }
            if (playlist != null && audioService != null)
            {
                // A non-empty service playlist that isSameAs reports as this one is adopted, so
                // the screen and the service share one current index and state. A different
                // non-empty list is left playing and this screen keeps its own.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Take over the tracks of the playlist the service is already using.
                        playlist = servicePlaylist;
                        // Every hand-off in this class sets startIndex to 0 and turns auto-play
                        // off together.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist yet.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // On a fresh start the first track is played as soon as the service is bound. As in
                // refreshPlaylistView, a service playing or paused on this same playlist is left alone. The
                // flag is cleared so neither path plays again.
                if (pendingScrollToTrack)
                {
                    // Example: the service is paused on this same playlist, so nothing is played;
                    // if it is stopped, or on another list, track 0 starts.
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist()))
                    {
                        playTrackAt(0);
                    }
                    pendingScrollToTrack = false;
                }
            }

            // Shuffle and repeat icons are drawn from the saved preferences, not from the adopted
            // playlist.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Cache binding state mirrors the audio service pair: requested on bindService, bound once
     * connected.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindingRequested;

    private AudioCacheService cacheService;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheSession;

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Each new connection points the cache service at this screen's cache file before any
            // item query.
            cacheService.switchCache("Audio305487_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // The service reference and the session are dropped, so later cache calls see null and
            // take their fallback paths.
            cacheServiceBound = false;
            cacheService = null;
            cacheSession = null;
        }
    };

    /**
     * Each tick flips the current time label, so the time flashes while preparing or stopped;
     * stopBlinker ends it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
        {
            @Override
            public final void run()
            {
                // The label is null until setCurrentTime first looks it up, so ticks before then
                // do nothing.
                if (currentTimeView != null)
                {
                    if (blinkOn)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });

    /**
     * Reads the service position once a second and reposts itself only while the service reports
     * playing, so it stops on its own after a pause or stop; setupSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
        {
            @Override
            public final void run()
            {
                if (audioService != null)
                {
                    // After onStop sets seekBar to null, a pending run does nothing and does not
                    // repost.
                    if (seekBar != null)
                    {
                        int currentPosition = audioService.getPosition();
                        // -1 means the service has no position; the bar clamps it to its minimum
                        // and the label reads 0:00.
                        if (currentPosition != -1)
                        {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(TimeFormatter.format(currentPosition));
                        }
                        else
                        {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

    /*
     * Nested classes
     */

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the controls from service broadcasts for the five actions registered in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only react to events for the playlist shown here.
            if (isPlayingCurrentPlaylist())
            {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action))
                {
                    String value = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the name of a PlaybackState constant, or valueOf
                    // throws.
                    switch (AudioService.PlaybackState.valueOf(value))
                    {
                        // A new track is starting: title from the service, pause button shown,
                        // time reset to 0:00 and blinking until playback starts.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            restartBlinker();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Seek bar and time reset, play button shown, time label blinking.
                        case Stopped:
                            {
                                resetSeekBar();
                                updatePlayPauseButtons(false);
                                restartBlinker();

                                // Clear the status unless it already shows the "no track" text.
                                if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        // setupSeekBar reads the new duration and restarts the once-a-second
                        // progress updates.
                        case Playing:
                            {
                                setupSeekBar();
                                updatePlayPauseButtons(true);
                                stopBlinker();
                            }
                            break;

                        // Play button shown, blink stopped so the paused time stays readable.
                        case Paused:
                            {
                                updatePlayPauseButtons(false);
                                stopBlinker();
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so their playing or paused marks
                    // follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing extra seeks the display to 0.
                        int currentPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String newText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows the no_track string.
                    if (newText == null || newText.length() == 0)
                    {
                        newText = getString(R.string.no_track);
                    }
                    else
                    {
                        // While the service is stopped, the title stays blank, as in the Stopped
                        // case, unless it already shows no_track. Example: stopped with statusText
                        // "" gives "", but stopped with statusText equal to no_track shows the new
                        // text.
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            newText = "";
                        }
                    }
                    setTrackTitle(newText);
                }
                else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action))
                {
                    String error = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    // A null message leaves the current title in place.
                    if (error != null)
                    {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Syncs each playlist item's cache record with the files on disk and with what the service
     * plays, off the main thread. The activity field must be set before execute, since every step
     * reads through it.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Integer, Object>
    {
        Audio305487 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            // Tracks whether anything changed so the list can be refreshed.
            boolean something_has_changed;

            // With no playlist or no cache service there is nothing to compare, so the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // With caching off, every complete item is marked incomplete; with caching on,
                // only items whose cached file no longer exists are.
                boolean cacheCleanupRequested = CachePreferences.isCacheEnabled();
                boolean cacheDownloadRequested = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // For another playlist a placeholder item is used, so no row is taken as the
                    // current one.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    something_has_changed = false;
                    // The loop stops early once cancelled; the result then covers only the items
                    // seen so far.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // Example: caching on and the file deleted, so complete is
                                // cleared; caching on and the file present, so it stays complete.
                                if (cacheItem.complete && !(cacheCleanupRequested && activity.isCachedFileAvailable(uri)))
                                {
                                    activity.cacheService.setItemComplete(uri, false);

                                    something_has_changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items start downloading only when auto-download is on and
                                // the item is cacheable and not a live stream.
                                if (cacheDownloadRequested && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    // This item is no longer the one being played or streamed.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                                    something_has_changed = true;
                                }
                            }

                            // The current item's status is written on every pass while playing or
                            // paused, so the result is true whenever it plays or pauses, even if
                            // the status was already the same.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);

                                        something_has_changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);

                                        something_has_changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

                                    something_has_changed = true;
                                }
                            }
                        }
                    }
                }
                else // if audioService == null
                {
                    // Without the audio service, only completeness is rechecked; play states are
                    // left as they are.
                    final int count = activity.playlist.size();
                    something_has_changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;

                            if (activity.cacheService.containsItem(uri) && activity.cacheService.getCacheItem(uri).complete
                                && !(cacheCleanupRequested && activity.isCachedFileAvailable(uri)))
                            {
                                activity.cacheService.setItemComplete(uri, false);

                                something_has_changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                something_has_changed = false;
            }

            // Boxed so onPostExecute can read it back from the Object result.
            return new Boolean(something_has_changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean something_has_changed = (Boolean) result;
            // Runs on the main thread; the rows are redrawn only if the task was not cancelled and
            // something changed.
            if (!isCancelled() && something_has_changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
     * Control methods
     */

    /*
     * Builds the "listening to" text for an audio item from its
     * title, artist, album and year, falling back to its URI.
     */
    private String buildTrackDescription(AudioItem audioItem)
    {
        // Example: title "A", artist "B", no album, year "2000", URL uri "u" gives "A (B, 2000) u"
        // before the listening_to wrapping.
        String description = "";
        if (audioItem != null)
        {
            description = audioItem.title;
            if (description == null || description.length() <= 0)
            {
                // Without a title the uri is used on its own, with no metadata and no second uri.
                description = audioItem.uri;
                if (description == null || description.length() <= 0)
                {
                    description = "";
                }
            }
            else
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear)
                {
                    description += " (";

                    if (haveArtist)
                    {
                        description += artist;
                        if (haveAlbum)
                        {
                            description += (", " + album);
                        }
                        if (haveYear)
                        {
                            description += (", " + year);
                        }
                    }
                    else if (haveAlbum)
                    {
                        description += album;
                        if (haveYear)
                        {
                            description += (", " + year);
                        }
                    }
                    else if (haveYear)
                    {
                        description += year;
                    }

                    description += ")";
                }

                // The uri is appended only when a title exists, so it never appears twice.
                if (audioItem.hasUrl())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            }
        }

        // Both branches, and a null item, end up wrapped in the listening_to format string.
        description = getString(R.string.listening_to, description);

        return description;
    }

    private void showToast(String toastText)
    {
        // Null or empty text shows nothing.
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int swatchTextColor)
    {
        // -1 means no swatch color. If the toolbar theme attribute also resolves to 0, activeColor
        // keeps its current value, which is the field's initial value on the first call.
        if (swatchTextColor == -1)
        {
            // No swatch color: take the text color from the toolbar theme, if any.
            int toolbarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarResId != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarResId));
            }
        }
        else
        {
            activeColor = swatchTextColor;
        }

        // This defaults to the active color, then can be overridden if we have a toolbar theme.
        inactiveColor = activeColor;

        // getSecondaryColor receives activeColor as a fallback argument; without a toolbar theme
        // both tints stay equal.
        int toolbarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarResId), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator later re-tint them by mode.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    public void onClick(View v)
    {
        // A null view is ignored; the view id chooses the action.
        if (v != null)
        {
            final int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The shown playlist is handed to the service before every play, so play
                    // always starts this screen's list at its current index, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // The action comes from the service and the class from its runtime type, so
                    // startService reaches the bound instance.
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", currentTrack);
                    startIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this playlist, the service moves to the previous track;
                // otherwise only the local current index moves and the rows redraw, with no
                // playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Same split as prev: the service advances, or else the local index moves with a
                // MANUAL reason.
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles from the saved preference rather than the playlist field, so it works
                // before any playlist exists.
                if (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Steps through OFF, ONE_TRACK, ALL_TRACKS, and back to OFF
                Playlist.RepeatMode newMode;
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // Example: saved ONE_TRACK gives ALL_TRACKS with the "repeating all songs" toast.
                switch (repeatMode)
                {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex)
    {
        // Negative indexes, such as -1 for no position, are ignored.
        if (trackIndex >= 0)
        {
            playTrackAt(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int id)
    {
        // Each entry's group says which action it is, and its item id carries the track index;
        // onContextItemSelected decodes both. Invalid indexes get no menu.
        if (playlist != null && playlist.isValidIndex(id))
        {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists; a missing item still gets a
                // generic header and the sound and share entries.
                menu.add(Menu.FIRST + 5, id, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony (see hasTelephony) as well as its flag.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(Menu.FIRST + 0, id, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(Menu.FIRST + 1, id, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(Menu.FIRST + 2, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(Menu.FIRST + 3, id, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean retValue;

        final int id = item.getItemId();

        // An item id of -1 carries no track, so the superclass handles it.
        if (id != -1)
        {
            retValue = true;

            switch (item.getGroupId())
            {
                case Menu.FIRST + 0:
                    {
                        if (ringtoneMenuEnabled)
                        {
                            // With write-settings access the storage permission step runs now;
                            // otherwise the user is first sent to the system settings screen, and
                            // onActivityResult resumes from the pending fields.
                            if (canWriteSettings())
                            {
                                setSoundWithStoragePermission(PERMISSIONS_REQUEST_RINGTONE, id);
                            }
                            else
                            {
                                requestWriteSettingsAndSet(PERMISSIONS_REQUEST_RINGTONE, id);
                            }
                        }
                    }
                    break;

                case Menu.FIRST + 1:
                    {
                        if (notificationMenuEnabled)
                        {
                            if (canWriteSettings())
                            {
                                setSoundWithStoragePermission(PERMISSIONS_REQUEST_NOTIFICATION, id);
                            }
                            else
                            {
                                requestWriteSettingsAndSet(PERMISSIONS_REQUEST_NOTIFICATION, id);
                            }
                        }
                    }
                    break;

                case Menu.FIRST + 2:
                    {
                        if (alarmMenuEnabled)
                        {
                            if (canWriteSettings())
                            {
                                setSoundWithStoragePermission(PERMISSIONS_REQUEST_ALARM, id);
                            }
                            else
                            {
                                requestWriteSettingsAndSet(PERMISSIONS_REQUEST_ALARM, id);
                            }
                        }
                    }
                    break;

                case Menu.FIRST + 3:
                    {
                        // Shares the built track description as plain text through the system
                        // chooser flow for ACTION_SEND.
                        if (shareMenuEnabled)
                        {
                            Intent sendIntent = null;
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(id);
                                if (audioItem != null)
                                {
                                    String description = buildTrackDescription(audioItem);
                                    // An empty description falls back to the listening_to text
                                    // built with the resolved default color.
                                    if (description.length() == 0)
                                    {
                                        description = getString(R.string.listening_to, ColorResolver.resolve(this, defaultColor));
                                    }
                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (sendIntent != null)
                            {
                                startActivity(sendIntent);
                            }
                        }
                    }
                    break;

                case Menu.FIRST + 5:
                    {
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(id);
                            if (track != null)
                            {
                                track.type.isLiveStream();
                                // The item is remembered and the progress dialog is shown;
                                // onPrepareDialog starts the fetch for it.
                                gettingTrackInfoItem = track;
                                showDialog(TRACK_INFO_PROGRESS_ID);
                            }
                        }
                    }
                    break;

                case Menu.FIRST + 10:
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            // Downloads apply only to cacheable items that are not live streams.
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                            {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent starts it with the uri and an AUTOPLAY extra of true.
                                if (cacheService != null)
                                {
                                    cacheService.downloadItem(audioItem.uri, false, true);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case Menu.FIRST + 11:
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    // Same as the entry above, but the download is sent with
                                    // auto-play false.
                                    cacheService.downloadItem(audioItem.uri, false, false);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                case Menu.FIRST + 12:
                    {
                        // Cancelling needs a bound cache service; there is no intent fallback.
                        if (playlist != null && cacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null)
                            {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case Menu.FIRST + 13:
                    {
                        // This group and the next both start playback of the chosen track.
                        playTrackAt(id);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case Menu.FIRST + 14:
                    {
                        playTrackAt(id);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case Menu.FIRST + 15:
                    {
                        // Only act on this track if it's the current track in the current playlist.
                        if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case Menu.FIRST + 16:
                    {
                        if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case Menu.FIRST + 17:
                    {
                        // Rewinds the current track to 0 when the row is current in the service's
                        // playlist, and resets the row's cached size to 0 when a cache service is
                        // bound. Rows redraw only if either happened.
                        boolean playingCurrentTrack = false;
                        boolean updatedIcon = false;

                        if (audioService != null && playlist != null)
                        {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                            {
                                playingCurrentTrack = true;
                            }

                            if (playingCurrentTrack)
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                audioService.seekTo(0);

                                if (cacheService != null)
                                {
                                    cacheService.setItemSize(playlist.getUri(id), 0);
                                }

                                updatedIcon = true;
                            }
                            else if (cacheService != null)
                            {
                                cacheService.setItemSize(playlist.getUri(id), 0);

                                updatedIcon = true;
                            }

                            if (updatedIcon)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                case Menu.FIRST + 18:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                // A bound cache service deletes at once; otherwise a DELETE intent
                                // starts the service with the uri.
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    retValue = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            retValue = super.onContextItemSelected(item);
        }

        return retValue;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio305487_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screens come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: if access is now granted, the pending sound request
        // continues to the storage permission step; if not, the pending request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305487_activity_title);

        // setInflatedId(View.NO_ID) keeps the inflated layout's own ids; if inflation yields
        // nothing the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and wired to onClick; updatePlayPauseButtons reuses the
        // cached play and pause fields.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since it is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (defaultColor == -1)
        {
            defaultColor = ColorResolver.resolve(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // Restores the track info fields and flags written by onSaveInstanceState; the bundle
            // keys must match exactly.
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as pending if a fetch was in progress or the dialog was showing.
            trackInfoPending = gettingTrackInfoItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The restored title is shown at once, before the service reconnects.
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }
        // Only a fresh start may play the first track automatically.
        pendingScrollToTrack = savedInstanceState == null;

        // While the manager is idle, an expandable list is requested from the saved JSON file; a
        // plain list is built from resources here and shown at once.
        if (!Audio305487_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305487_track_types, R.array.Audio305487_track_files);
            if (playlistExpandable)
            {
                // needRefreshAction keeps the refresh action in the options menu.
                needRefreshAction = true;

                // Reuse the saved playlist regardless of age while track info is being shown.
                long maxAge = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
                // Example: fresh start with no dialog gives a maximum age of DAY_IN_MILLIS,
                // 86,400,000 ms; an older saved file leads to PLAYLIST_NOT_LOADED and a fresh
                // expand.
                Intent loadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305487.PlaylistManager.action.LOAD", null, this, Audio305487_PlaylistManager.class);
                loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305487_playlist.json");
                // A maximum age of 0 is passed when track info is showing
                // or pending.
                loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio305487/playlist_788346_504518_305487";
                // Files, titles, descriptions and types come from four parallel resource arrays;
                // the modes come from the saved preferences.
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio305487_track_files, R.array.Audio305487_track_titles, R.array.Audio305487_track_descriptions, R.array.Audio305487_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadPlaylistMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Attaches the adapter and may play track 0 if the service is already bound.
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is still loading from an earlier instance, so its broadcast will bring
            // the list; the flags are recomputed only on a fresh start, and a running expand shows
            // the spinner.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio305487_track_types, R.array.Audio305487_track_files);
            }
            if (Audio305487_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // Initial tint with no swatch; onToolbarSwatchReady re-tints when one arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Two managed dialogs share the ids below; any other id goes to the superclass.
        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which)
                        {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            case TRACK_INFO_PROGRESS_ID:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                // Cancelling the progress dialog stops the fetch and removes the
                                // dialog so the next request builds a fresh one.
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    removeDialog(TRACK_INFO_PROGRESS_ID);
                                }
                            }
                        });
                }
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an always-visible action with the share icon, or removed when
        // showShareAction is false.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only when the list is expandable; a refresh
        // asked for before the menu existed starts its spinner now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A running fetch is cancelled so its callback does not touch a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        // Stops the blink ticks and drops the service reference; unbinding already happened in
        // onStop.
        blinker.stop();
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
                {
                    String description = "";

                    // With a loaded track, the service's now-playing text, unless it is no_track,
                    // plus the item's URL form the text.
                    if (audioService != null && audioService.hasTrack())
                    {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        {
                            description = getString(R.string.listening_to, title);
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.hasUrl())
                        {
                            if (description.length() > 0)
                            {
                                description += " ";
                            }
                            description += audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        description = buildTrackDescription(playlist.getCurrentItem());
                    }
                    // Example: nothing playing and no current index gives "listening to" plus the
                    // activity title.
                    if (description.length() == 0)
                    {
                        description = getString(R.string.listening_to, getString(R.string.Audio305487_activity_title));
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                    startActivity(sendIntent);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                // Repeat changes need a playlist; shuffle changes only need the preferences and
                // work without one.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                // Only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                {
                    // Saves the list position first so the refreshed list reopens at the same row.
                    savePlaybackState();

                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                }
                break;

            // Stops playback if bound; the item counts as handled even without a service.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on every pause gives refreshPlaylistView a scroll position to restore when the
        // list is rebuilt.
        savePlaybackState();

        retainingConfiguration = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Managed dialogs are reused, so every showing refills each field; a section with no text
        // is hidden with its heading and line.
        if (id == TRACK_INFO_DIALOG_ID)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll applies after the text is laid out; scrolling
                            // earlier would be clamped to the old height.
                            scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        // Restore the scroll position once the layout is done.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS_ID)
        {
            // The progress dialog starts the fetch for the remembered item.
            final AudioItem audioItem = gettingTrackInfoItem;

            if (audioItem != null)
            {
                // Live streams fetch station metadata only when the uri differs from the last one
                // that gave none; otherwise the dialog opens at once with empty metadata.
                if (audioItem.type.isLiveStream())
                {
                    if (isNewHtml(audioItem.uri))
                    {
                        gettingTrackInfoItem = audioItem;
                        // RemoteTrackCallback receives the result for this activity and item.
                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new RemoteTrackCallback(this, audioItem));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { audioItem.uri });
                    }
                    else
                    {
                        showTrackInfoDialog(audioItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    gettingTrackInfoItem = audioItem;
                    // File tracks go through this callback, which closes the progress dialog and
                    // fills the fields before the info dialog opens.
                    TrackInfoListener audioCallback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Tags when the file was readable, else the item's own title and description.
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_ID);
                            // Example: tag title "" gives the item's own title; a null info gives
                            // empty artist, album and year.
                            trackInfoTitle = info != null && info.title.length() > 0 ? info.title : audioItem.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    };

                    // Asset tracks are read from the APK; the path is prefixed by the playlist
                    // folder when it has one. Example: folder "audio" and uri "a.mp3" give
                    // "audio/a.mp3".
                    if (audioItem.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(audioCallback);
                        trackInfoTask = assetTask;

                        try
                        {
                            String uri = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfoDialog(audioItem, TrackMetadata.empty());
                                        }
                                    });
                            }
                        }
                    }
                    else
                    {
                        // Any other non-live item is fetched by its uri.
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(audioCallback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else if (handler != null)
            {
                handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(TRACK_INFO_PROGRESS_ID);
                            Toast.makeText(Audio305487.this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                        }
                    });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the submenu entries that match the saved shuffle and repeat modes.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                MenuItem checkedItem = submenu.findItem(loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                int id;
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = submenu.findItem(id);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Each request code maps to one sound type and reuses the track index stored before the
        // prompt.
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending fields are cleared whatever the outcome, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Ads are refreshed only for expandable playlists.
        if (playlistExpandable)
        {
            AdManager.refresh();
        }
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
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The in-progress item is saved only when set; onCreate reads a missing key as null.
        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        // The key must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Scroll is read only while the dialog shows; otherwise no value is saved and onCreate
        // defaults it to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The play mode preference is reread on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Guarded by both flags so a start that follows no stop does not bind twice.
        if (!audioServiceBound && !serviceBindingRequested)
        {
            serviceBindingRequested = true;
            // The bind intent carries the START action and player type 0.
            final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindingRequested)
        {
            cacheBindingRequested = true;
            // The cache service is bound without an action; its connection callback selects this
            // screen's cache file.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            // Each receiver's filter also requires the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305487.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305487.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305487.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service is usually not connected yet, so this disables the bar; onServiceConnected
        // calls it again.
        setupSeekBar();
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the shown one, a
     * missing saved list starts an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the new playlist to the service if it isn't playing another playlist.
                boolean updateService = true;
                // Measured against the old playlist before it is replaced: the service is updated
                // only if it has no list or holds this same list.
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                Playlist loadedPlaylist = Audio305487_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The saved file may carry other modes, so the preferences win.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncs the service and keeps its current track; then the rows, the icons and
                    // the saved file are brought up to date.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    setupSeekBar();

                    // A paused service on this list keeps its time label steady.
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        stopBlinker();
                    }
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list, or one older than the maximum age, so the list is expanded from
                // resources.
                expandPlaylist();
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                Playlist expandedPlaylist = Audio305487_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    // Same as the loaded case except nothing is saved here, since the expand
                    // request asked the manager to save afterwards.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305487.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String resultText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (resultText != null)
                {
                    // The STATUS extra must be a PlaylistStatus constant name, or valueOf throws;
                    // only ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(resultText);
                    switch (playlistStatus)
                    {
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

    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving.
        if (playlistExpandable && !Audio305487_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinds even when only requested, so a pending bind does not outlive the screen.
        if (audioServiceBound || serviceBindingRequested)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            serviceBindingRequested = false;
        }
        if (cacheServiceBound || cacheBindingRequested)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindingRequested = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart; with seekBar null, a
        // pending progress update stops reposting.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor)
    {
        // -1 means no swatch background; the text color is applied either way.
        if (swatchBackgroundColor != -1)
        {
            controlsBackgroundColor = swatchBackgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Called by the base activity in place of the usual setContentView.
        setContentView(R.layout.audio_main);
    }

    /*
     * Non-interface methods
     */

    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23, M), writing system settings needs no runtime grant, so
        // access counts as given.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void expandPlaylist()
    {
        // Builds a playlist shell with the id, source, saved modes and owner class, and hands it
        // to the manager as its current list. The EXPAND intent then names the resource arrays and
        // the file to save to; the result arrives as PLAYLIST_EXPANDED.
        Intent refreshIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305487.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305487_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio305487/playlist_788346_504518_305487";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        builder.shuffleMode = loadPlaylistMode();
        builder.repeatMode = loadRepeatMode();

        builder.ownerClassName = getClass().getName();

        // Must be set before startService, because the manager expands its current playlist.
        Audio305487_PlaylistManager.setCurrentPlaylist(builder.build());
        refreshIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305487_track_files);
        refreshIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305487_track_titles);
        refreshIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305487_track_descriptions);
        refreshIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305487_track_types);
        refreshIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305487_playlist.json");
        refreshIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);

        // The spinner runs until the EXPANDED or expand-error broadcast stops it.
        startRefreshAnimation();
    }

    void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            // The first call creates the adapter with this activity as click and context-menu
            // listener; later calls only swap its playlist.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305487));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                // Restores the first fully visible row saved by savePlaybackState, or 0.
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // On a fresh start, play the first track unless the service is already busy with this playlist.
            if (pendingScrollToTrack && playlist != null && audioService != null)
            {
                boolean sameListAsService = playlist.isSameAs(audioService.getPlaylist());

                // Example: service paused on a different list gives track 0; paused on this list,
                // nothing. Either way the flag is cleared.
                if (audioService.isStopped() || audioService.isPaused() && !sameListAsService)
                {
                    playTrackAt(0);
                }

                pendingScrollToTrack = false;
            }
        }
    }

    private static String getEventName()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int ringtoneType)
    {
        String typeName;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three RingtoneManager types are named; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as having telephony; only PHONE_TYPE_NONE counts as a
        // device without it.
        return telManager == null || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean isNewHtml(String html)
    {
        // Null counts as not new, so no fetch starts for a null uri.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True whenever the service holds this same playlist, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(String uri)
    {
        // Needs a bound cache service and a non-empty uri; otherwise it is false without touching
        // the disk.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    private void requestWriteSettingsAndSet(int requestCode, int trackIndex)
    {
        // The request is remembered so onActivityResult can resume it after the settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case Dialog.BUTTON_POSITIVE:
                            {
                                // Opens the system page for this app's write-settings access; the
                                // result returns to onActivityResult with WRITE_SETTINGS_REQUEST.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                            }
                            break;

                        // Declining or dismissing drops the pending request.
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setItemAsSound(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise a toast names the sound type that could not
        // be set.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (audioItem != null)
                {
                    // Live streams cannot become a sound, and a ringtone needs telephony; each
                    // case gets its own toast.
                    if (audioItem.type.isLiveStream())
                    {
                        String description = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, description, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // SetRingtoneService gets the item, the playlist folder and the type; it
                        // reports back through broadcasts that SetRingtoneReceiver listens for.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                        ringtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String description = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, description, Toast.LENGTH_LONG).show();
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // The mode goes to the service, the playlist, the icon and the preferences, so
        // loadRepeatMode returns it from now on.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a following loadRepeatMode already sees the new
                // value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;
            // Turning shuffle on reorders the shown list; turning it off only changes the mode and
            // keeps the current order.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's list also gets the mode.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playlistMode;
            // The service's own list is shuffled only when hasSameOrder says it differs from the shown
            // list, or when there is no shown list.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata trackMetadata)
    {
        // Cleared at once; the dialog work itself is posted through the handler so it runs on the
        // main thread.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(TRACK_INFO_PROGRESS_ID);
                        setTrackInfo(audioItem, trackMetadata);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG_ID);
                        // A live stream with no metadata records its uri, so the next info request
                        // opens the dialog without another fetch.
                        if ((trackMetadata == null || trackMetadata == TrackMetadata.empty()) && audioItem.type.isLiveStream() && isNewHtml(audioItem.uri)) {
                            lastBadHtml = audioItem.uri;
                        }
                    }
                });
        }
    }

    /*
     * Fills the track info fields from the item and, for streams, its station metadata.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata)
    {
        // Example: item title "Radio" and song "X" give "Radio", two line breaks, then "X"; the
        // station block lists status, listeners, peak, maximum and bitrate, one per line.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty())
        {
            String newLine = System.getProperty("line.separator");
            if (trackMetadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = audioItem.title + newLine + newLine + trackMetadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast = new StringBuilder()
                .append(trackMetadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                .append(newLine)
                .append(getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners)).append(newLine)
                .append(getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)).append(newLine)
                .append(getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)).append(newLine)
                .append(getString(R.string.metadata_bitrate, trackMetadata.bitrate)).toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blank on this path; the description comes from the
        // item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Updates the shuffle indicator icon for the given shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            // Sequential, and any unlisted mode, restores the plain icon with the inactive tint;
            // shuffle keeps the drawable and applies the active tint.
            switch (shuffleMode)
            {
                default:
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat indicator icon for the given repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            // Off uses the plain icon with the inactive tint; one-track switches to the repeat-one
            // icon; all-tracks uses the plain icon with the active tint.
            switch (repeatMode)
            {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators()
    {
        // Both icons follow the saved preferences, not the current playlist object.
        updateShuffleIndicator(loadPlaylistMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    private void restartBlinker()
    {
        // Needs the time label already looked up; otherwise nothing starts.
        if (blinker != null && currentTimeView != null)
        {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinker()
    {
        if (blinker != null)
        {
            blinker.stop();
        }
        if (currentTimeView != null)
        {
            // The label is left visible, since the blinker may have stopped while it was hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar()
    {
        // Looks up the bar if it was dropped, then shows position 0 and 0:00.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /*
     * Hands a newly loaded playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // With no service playlist, the new list is handed over directly with no index work.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Both callers assign newPlaylist to playlist first, so this compares the service
                // list with the new one. A list that neither matches nor isSameAs is left alone
                // and the method returns without handing over.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service list's own index is kept if it still points at the service's
                    // current item; otherwise the item is looked up in the new list, first as an
                    // item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // Example: the service plays item 4 of its copy and index 4 still matches, so
                    // the new list selects 4; an item found nowhere leaves the index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so its rows show the right
                // marks.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void setupSeekBar()
    {
        // The bar is looked up again each time, since onStop drops the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Disabled when there is no service or the service holds another playlist.
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the title view was dropped, which
                    // playTrackAt and onStop do.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // -1 means unknown duration and shows 0:00.
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // Only user drags seek, and only on this screen's playlist; the label
                            // follows the drag either way.
                            if (fromUser && audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });

                // The buttons then follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setSoundWithStoragePermission(int requestCode, int trackIndex)
    {
        // Stored first because the permission result and the rationale dialog read them back.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system wants a rationale, the explanation dialog asks first; otherwise the
            // permission prompt opens directly. Either way onRequestPermissionsResult finishes the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case Dialog.BUTTON_POSITIVE:
                                    // Reads the pending code when the button is clicked, so it
                                    // still names the requested sound type.
                                    ActivityCompat.requestPermissions(Audio305487.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;

                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // Permission already granted: the sound is set now and the pending request is cleared.
            switch (requestCode)
            {
                case PERMISSIONS_REQUEST_RINGTONE:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_NOTIFICATION:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_ALARM:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setCurrentTime(String timeValue)
    {
        // The label is looked up once and cached; the blinker and the progress updates use the
        // same field.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeValue);
        }
    }

    private void setTotalTime(String timeValue)
    {
        // Cached like the current time label.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeValue);
        }
    }

    private void setTrackTitle(String title)
    {
        // Recorded even when the view is missing, so the text can be saved and restored later.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            // The index is set even if playback cannot start, so the row selection still moves.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Playback needs an adapter row at the index and a service; without either only the index
        // change remains.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Dropping the view makes the next setupSeekBar refresh the title from the service.
            trackTitleView = null;

            // An unbound service is bound with the same play intent; a bound one just gets its
            // seek bar refreshed.
            if (!audioServiceBound)
            {
                serviceBindingRequested = true;
                bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                setupSeekBar();
            }
        }
    }

    /*
     * Saved shuffle and repeat modes
     */

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // Modes live in a preferences file named for AudioActivity, not this class; the stored
        // text is a RepeatMode name written by setRepeatMode and defaults to OFF.
        SharedPreferences sharedPreferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadPlaylistMode()
    {
        Playlist.ShuffleMode playlistMode = null;

        // Same file as the repeat mode; the stored text is a ShuffleMode name and defaults to
        // SEQUENTIAL.
        SharedPreferences sharedPreferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            playlistMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /*
     * Update/post methods
     */

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, as with an empty list, so position 0 is saved.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1)
            {
                first = 0;
            }

            // getPreferences is private to this activity; refreshPlaylistView reads listIndex back
            // from it.
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", first);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305487.PlaylistManager.action.SAVE", null, this, Audio305487_PlaylistManager.class);
        saveIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305487_playlist.json");
        // The manager saves its current playlist, so it must be set before the SAVE intent is
        // sent.
        Audio305487_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows the pause button while the current playlist is playing, the play button otherwise.
     *
     * @param isPlaying whether the player is currently playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Example: playing, but the service holds another playlist, shows the play button here.
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // Expands the refresh item's action view and clears the deferred flag.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else
        {
            // Start it once the options menu has been created.
            startProgressWhenActionReady = true;
        }
    }

    void stopRefreshAnimation()
    {
        // Also clears the deferred flag, so a menu created later does not start the spinner.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenActionReady = false;
    }

    /*
     * Class constants
     */

    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    /**
     * Request codes 1 to 3 go to requestPermissions and map to ringtone, notification and alarm;
     * the dialog ids reuse 2 and 3, which is harmless because dialogs and permissions have
     * separate callbacks.
     */
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_ID = 3;
}
