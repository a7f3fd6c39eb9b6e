/*
 * Runs a screen that lists a playlist of audio tracks and controls their playback through a bound
 * AudioService, while a second bound AudioCacheService keeps a record of downloaded copies. The
 * playlist is built either straight from resource arrays or by Audio305631_PlaylistManager, which
 * loads or expands it and answers with broadcasts that PlaylistManagerReceiver handles. Either way
 * the result lands in currentPlaylist; syncServicePlaylist hands it to the service and refreshList
 * shows it. Broadcasts about service state and position drive the seek bar, time labels and
 * play/pause buttons, and the time label blinks while playback is paused. Shuffle and repeat modes
 * live in a shared preferences file and are pushed to both the list and the service. A per-track
 * context menu sets system sounds after permission checks, shares text, manages cached copies and
 * shows a track info dialog that background lookup tasks fill.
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
 * Serves as the click listener for the music control buttons and as the PlaylistAdapter's
 * item-click and context-menu listener; refreshList passes this activity to the adapter twice for
 * those two adapter roles.
 */
public class Audio305631 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * -1 until onCreate fills it from ColorResolver.resolve. It is later passed to ColorResolver.resolve
     * for the share text.
     */
    int defaultTheme = -1;

    /**
     * Walks currentPlaylist off the UI thread and brings each track's cache record in line with
     * the current preferences and playback state. It returns whether any record changed, so
     * onPostExecute redraws the list only when needed. The activity field must be assigned before
     * execute, because doInBackground dereferences it without a null check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio305631 activity;

        /**
         * Nothing is checked unless both currentPlaylist and cacheService exist. With a bound
         * audio service each track gets three checks: a complete record loses its complete flag
         * when caching is off or its file is gone; a queued record starts downloading when auto
         * download is on; a PLAYING or STREAMING record for a track the service is not playing is
         * set to STOPPED. Without a service only the first check runs. Both loops test isCancelled
         * before each item, so a cancel from onStop ends the walk early.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if ((activity.currentPlaylist != null) && (activity.cacheService != null))
            {
                boolean cacheFiles = CachePreferences.isCacheEnabled();
                boolean cacheInAdvance = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service plays a different playlist, currentItem is
                    // AudioItem.empty(); each later use of current is combined with
                    // playingPlaylist anyway, so no track here is treated as the one playing.
                    boolean playingPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.currentPlaylist.size();

                    for (int i = 0; (i < n) && (!isCancelled()); ++i)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        boolean current = item.isSameAs(currentItem);

                        if (activity.cacheService.containsItem(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            // delete cached file if settings in preferences change
                            if (cacheItem.complete)
                            {
                                // skipFile becomes true only when caching is enabled, the uri is
                                // non-empty and a file exists at the cache path, so only then does
                                // a complete record stay complete; for example, with caching
                                // switched off in preferences every complete record in the list is
                                // marked incomplete and changed becomes true.
                                boolean skipFile = false;

                                if ((cacheFiles) && (activity.cacheService != null))
                                {
                                    if ((uri != null) && (uri.length() > 0))
                                    {
                                        File file = new File(activity.cacheService.getFilePath(uri));
                                        skipFile = file.exists();
                                    }
                                }

                                if (!skipFile)
                                {
                                    activity.cacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Auto download only touches records still QUEUED and only for
                            // cacheable items that are not live streams; downloadItem gets both
                            // flags false, the same pair the plain download context action (group
                            // 12) passes.
                            if ((cacheInAdvance) && (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                if ((item.isCacheable()) && (!item.type.isLiveStream()))
                                {
                                    activity.cacheService.downloadItem(item.uri, false, false);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                            {
                                // A record still marked PLAYING or STREAMING for a track that is
                                // not the service's current item in this playlist is reset to
                                // STOPPED, so the row stops showing as active after playback moved
                                // on.
                                if ((!playingPlaylist) || (!current))
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current track gets its record from the live state:
                        // STREAMING or PLAYING while playing, PAUSED while paused, and a stopped
                        // service leaves it unchanged. changed is set even when the state was
                        // already the same, so any run that finds the current track playing or
                        // paused triggers a redraw.
                        if ((playingPlaylist) && (current))
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the stale-complete check runs; playback
                    // states in the records are left as they are.
                    int n = activity.currentPlaylist.size();

                    for (int i = 0; (i < n) && (!isCancelled()); ++i)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;

                        if (activity.cacheService.containsItem(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            // delete cached file if settings in preferences change
                            if (cacheItem.complete)
                            {
                                boolean skipFile = false;

                                if ((cacheFiles) && (activity.cacheService != null))
                                {
                                    if ((uri != null) && (uri.length() > 0))
                                    {
                                        File file = new File(activity.cacheService.getFilePath(uri));
                                        skipFile = file.exists();
                                    }
                                }

                                if (!skipFile)
                                {
                                    activity.cacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.currentPlaylist != null)
                {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {

        }

        /**
         * Runs on the UI thread after doInBackground; the adapter is redrawn only when a record
         * changed and the task was not cancelled in between.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            if (!isCancelled())
            {
                if ((changed) && (activity.recyclerView != null))
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Turns broadcasts from the audio service into UI updates. Every action is ignored unless
     * isPlayingPlaylist is true, that is unless the service currently holds a playlist isSameAs
     * currentPlaylist, so playback of another playlist does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (Audio305631.this.isPlayingPlaylist())
            {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant and NullPointerException when the STATE extra is
                    // missing.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Preparing shows the new track's title and, because isPlayingPlaylist
                        // already holds here, the pause button, and zeroes the seek bar and time
                        // label before any POSITION_CHANGED arrives.
                        case Preparing:
                            if (audioService != null)
                                Audio305631.this.setTrackTitle(audioService.getNowPlayingText());
                            Audio305631.this.updatePlayPauseButtons(true);
                            Audio305631.this.stopBlinking();
                            if (Audio305631.this.seekBar != null)
                                Audio305631.this.seekBar.setProgress(0);
                            Audio305631.this.setCurrentTime("0:00");
                            break;
                        // Stopped zeroes progress and shows the play button; the title is blanked
                        // unless statusText is null or equals the no_track string, which is left
                        // on screen.
                        case Stopped:
                            Audio305631.this.resetProgress();
                            Audio305631.this.updatePlayPauseButtons(false);
                            Audio305631.this.stopBlinking();
                            if ((Audio305631.this.statusText != null) && (!Audio305631.this.statusText.equals(
                                    getString(R.string.no_track))))
                            {
                                Audio305631.this.setTrackTitle("");
                            }
                            break;
                        // Playing lets updateProgressControls re-read duration and position and
                        // start the once-a-second progressUpdater, then stops any blinking left
                        // over from a pause.
                        case Playing:
                            isStateTraceEnabled();
                            Audio305631.this.updateProgressControls();
                            Audio305631.this.updatePlayPauseButtons(true);
                            Audio305631.this.stopBlinking();
                            break;
                        // Paused keeps the last position on screen and starts the blink timer that
                        // toggles the current-time label.
                        case Paused:
                            Audio305631.this.updatePlayPauseButtons(false);
                            Audio305631.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list so row markers follow playback;
                    // recyclerView is dereferenced here on the assumption that onCreate found it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The seek bar and current-time label follow the SEEK_POSITION extra (0 when
                    // absent), formatted by TimeFormatter; after onStop has nulled seekBar the
                    // broadcast changes nothing.
                    if (Audio305631.this.seekBar != null)
                    {
                        int position = intent.getIntExtra(
                                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        Audio305631.this.seekBar.setProgress(position);
                        Audio305631.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        isSeekTraceEnabled();
                    }
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    isTextTraceEnabled();
                    // A missing or empty text falls back to the no_track string. A non-empty text
                    // is blanked when the service reports Stopped and the title is not already
                    // no_track, which matches what the Stopped branch above shows.
                    String nowPlayingText = intent.getStringExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null)
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped)
                            {
                                if ((statusText != null) && (!statusText.equals(getString(
                                        R.string.no_track))))
                                {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    Audio305631.this.setTrackTitle(nowPlayingText);
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action))
                {
                    // A non-null error message replaces the track title; a null one leaves the
                    // title as it is.
                    String errorMessage = intent.getStringExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        Audio305631.this.setTrackTitle(errorMessage);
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
            isTraceEnabled();
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the outcomes of the LOAD, EXPAND and SAVE requests sent to
     * Audio305631_PlaylistManager. The playlist itself is not carried in the intent; it is read
     * from the static Audio305631_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playing is computed before currentPlaylist is replaced, so it compares the
                // service with the old list: true when the service has no playlist or holds one
                // isSameAs the old currentPlaylist. With no service it stays false, which also
                // keeps the setPlaylist call below off a null service.
                boolean playing = false;

                if (audioService != null)
                {
                    playing = ((audioService.getPlaylist() == null) || (audioService.getPlaylist() != null) &&
                            (audioService.getPlaylist().isSameAs(Audio305631.this.currentPlaylist)));
                }

                // Repeat and shuffle modes come from the shared preferences and overwrite whatever
                // modes the loaded playlist carried, so the last choice the user made wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio305631_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio305631.this.currentPlaylist = playlist;
                    Audio305631.this.currentPlaylist.repeatMode = repeatMode;
                    Audio305631.this.currentPlaylist.shuffleMode = shuffleMode;

                    // The service is synced first so the index and playback state copied from it
                    // are in place before refreshList draws rows and possibly auto-starts track 0;
                    // the list is then written back through the manager.
                    syncServicePlaylist(Audio305631.this.currentPlaylist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylistToFile();

                    // When playing, the service gets this playlist again with startIndex 0, which
                    // also covers the case where syncServicePlaylist returned early without
                    // handing it over.
                    if (playing)
                    {
                        audioService.setPlaylist(Audio305631.this.currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    isStateTraceEnabled();
                    updateProgressControls();
                    isSeekTraceEnabled();

                    // A service paused on this playlist gets its blinking restarted, since onStop
                    // stopped it.
                    if ((audioService != null) && (Audio305631.this.isPlayingPlaylist()))
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }

                    isTraceEnabled();
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to a fresh expansion from the resource arrays;
                // expandPlaylist shows the refresh spinner until EXPANDED or an ERROR_EXPANDING
                // status arrives.
                Audio305631.this.expandPlaylist();
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Mirrors the LOADED branch except that nothing is saved here, since the EXPAND
                // request already asks the manager to save via SAVE_AFTER_EXPANDING, and progress
                // controls are not refreshed. The spinner stops whether or not a playlist came
                // back.
                boolean playing = false;

                if (audioService != null)
                {
                    playing = ((audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist() != null) && (audioService.getPlaylist().isSameAs(
                                    Audio305631.this.currentPlaylist)));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio305631_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio305631.this.currentPlaylist = playlist;
                    Audio305631.this.currentPlaylist.repeatMode = repeatMode;
                    Audio305631.this.currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio305631.this.currentPlaylist);
                    refreshList();
                    updateModeIndicators();

                    if (playing)
                    {
                        audioService.setPlaylist(Audio305631.this.currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    isTraceEnabled();
                }
                Audio305631.this.stopRefreshing();
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305631.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305631.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus constant (valueOf throws for any other
                // name); only ERROR_EXPANDING acts, stopping the spinner that expandPlaylist
                // started.
                String text = intent.getStringExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (text != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            Audio305631.this.stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static boolean sEnabled = true;

    /**
     * Shared by all instances of this activity; isParentReachable delegates to it.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Result of Playlist.isExpandable on the track type and file arrays. When true the playlist
     * comes from the manager instead of being built in onCreate, the refresh action is offered,
     * onStop saves the list and onRestart refreshes ads. Kept across recreation through instance
     * state.
     */
    private boolean playlistExpandable;

    /**
     * True only after a creation without saved state. Whichever of refreshList and
     * playbackConnection first sees both currentPlaylist and audioService consumes it, possibly
     * starting track 0, so auto-start happens at most once per fresh creation.
     */
    private boolean autoStartPending;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing;
     * AudioServiceReceiver compares it with the no_track string and onCreate restores it from
     * saved state.
     */
    String statusText;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and left null when needRefreshAction
     * is false, in which case startRefreshing only records a pending request.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it through startRefreshing. Saved and restored with instance state.
     */
    private boolean startProgressPending;

    /**
     * Keeps the refresh item in the options menu; set whenever the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * The list the adapter shows and that isPlayingPlaylist compares with the service's playlist.
     * Manager broadcasts replace it, and on service connection it is swapped for the service's own
     * instance when both are the same list.
     */
    private Playlist currentPlaylist;

    private Audio305631.PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private Audio305631.SetRingtoneReceiver ringtoneReceiver;

    private Audio305631.AudioServiceReceiver audioServiceReceiver;

    private CacheLoader cacheLoader;

    /**
     * Taken from the binder in playbackConnection; null until the connection is made and again
     * after onDestroy, so most paths check it first.
     */
    private AudioService audioService;

    /**
     * Null until cacheConnection connects and again after onStop or a disconnect; the context-menu
     * actions then send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService cacheService;

    /**
     * Holds the return value of bindService, so a bind that fails is attempted again on the next
     * onStart.
     */
    private boolean cacheServiceBound;

    /**
     * Title text color from the toolbar swatch, used as the background of the music controls.
     */
    private int toolbarColor;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Uri of the last live stream whose metadata lookup came back empty; onPrepareDialog shows
     * empty info for it without a new lookup. Saved under the key "LastBad7Html".
     */
    volatile String lastBadUrl;

    /**
     * Item whose info is being fetched; non-null means a lookup is in progress. It is saved so a
     * recreated activity knows this, and cleared when a lookup finishes, fails or is cancelled.
     */
    AudioItem infoItem;

    /**
     * The running lookup task, cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * The trackInfo fields hold the text of the info dialog between the lookup and
     * onPrepareDialog, and are saved with instance state so a recreated dialog shows the same
     * content.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog; each new lookup resets it to 0.
     */
    int trackInfoScrollY;

    private static boolean isTraceEnabled()
    {
        return false;
    }

    private static boolean isSeekTraceEnabled()
    {
        return false;
    }

    private static boolean isStateTraceEnabled()
    {
        return true;
    }

    private static boolean isTextTraceEnabled()
    {
        return true;
    }

    /**
     * "Audio".toLowerCase() + "_event" yields "audio_event".
     */
    private static String analyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * type 1, 2 or 3 selects ringtone, notification or alarm and doubles as the permission request
     * code, so onRequestPermissionsResult can tell which sound was asked for. pendingType and
     * pendingIndex carry the request across the asynchronous permission flow. With storage
     * permission already granted the sound is set at once; otherwise a rationale dialog or a
     * direct request follows. Pending values are cleared on every path that ends here, and kept
     * only while a permission answer is awaited.
     */
    private void handleSetSound(final int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(Audio305631.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {

            // The system asks for a rationale when the user refused before; the request is made
            // only after OK, while the negative button or a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio305631.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio305631.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        };
                showPermissionDialog(msg, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(Audio305631.this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else
        {
            // Example: type 2 maps to RingtoneManager.TYPE_NOTIFICATION; a type outside 1 to 3
            // sets nothing but still clears the pending values.
            switch (type)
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
                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * The request code is the type passed from handleSetSound; for example code 3 with a granted
     * result sets the track at pendingIndex as alarm sound. A denied or empty result sets nothing.
     * Pending values are cleared after every result, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Parent class names for the base activity come from the R.array.activity_000_classes string
     * array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A title color of -1 means no swatch color, so the controls keep their background. The body
     * color goes to applyTheme, where -1 means the toolbar theme's color is used instead.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor)
    {
        if (titleTextColor != -1)
        {
            toolbarColor = titleTextColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(bodyTextColor);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio305631_activity_title);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; a back press or
     * outside tap reaches cancelListener instead.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(Audio305631.this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns false for a null url as well as for the remembered one; with lastBadUrl "u", url "u"
     * gives false and url "v" gives true.
     */
    private boolean isNotLastBad(String url)
    {
        return ((url != null) && (!url.equals(lastBadUrl)));
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE makes this
     * false. The result gates the ringtone menu entry and the ringtone branch of setAsSound.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Explains the need first and, on OK, opens the system write-settings page for this package
     * with request code 50; onActivityResult resumes the sound request once writing is allowed.
     * Negative or cancel drops the pending request.
     */
    private void handleWriteSettings(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
        showPermissionDialog(msg, onClickListener, onCancelListener);
    }

    /**
     * Only code 50 is handled here: when writing settings is now allowed and a request is pending,
     * handleSetSound resumes it and may still ask for storage permission; otherwise the pending
     * request is dropped. Every code also reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if ((pendingType != -1) && (pendingIndex != -1))
                    {
                        handleSetSound(pendingType, pendingIndex);
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 (M) writing settings needs no runtime grant, so this is true; from M on it
     * depends on Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(Audio305631.this))
            {
                canWrite = false;
            }
        }

        return canWrite;
    }

    /**
     * Reads "PLAYLIST_MODE" from the shared AudioActivity preferences file, with SEQUENTIAL as the
     * default when the key is absent; a stored name that is not a ShuffleMode constant makes
     * valueOf throw. When the preferences object is null the mode falls back to the playlist's,
     * then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = Audio305631.this.getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                MODE_PRIVATE);

        if (preferences != null)
        {
            String shuffleModeName = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null)
        {
            if (currentPlaylist != null)
            {
                shuffleMode = currentPlaylist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;	// default
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode for "REPEAT_MODE", defaulting to OFF, with the same fallback
     * order ending in OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = Audio305631.this.getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                MODE_PRIVATE);

        if (preferences != null)
        {
            String repeatModeName = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }


        if (repeatMode == null)
        {
            if (currentPlaylist != null)
            {
                repeatMode = currentPlaylist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    repeatMode = audioService.getRepeatMode();
                }
                else
                {
                    repeatMode = Playlist.RepeatMode.OFF;	// default
                }
            }
        }

        return repeatMode;
    }

    /**
     * With -1 the active color is the primary color of the toolbar theme attribute, and stays as
     * it was when that attribute does not resolve. The inactive color is the theme's secondary
     * color derived from the active one, or equals it when there is no theme. Active tints the
     * transport buttons and time labels; inactive tints the shuffle and repeat indicators, which
     * the update methods retint per mode.
     */
    private void applyTheme(int color)
    {
        if (color == -1)
        {
            int activeThemeAttrRes = ThemeUtils.resolveResourceId(Audio305631.this, R.attr.toolbar_theme);
            if (activeThemeAttrRes != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Audio305631.this, activeThemeAttrRes));
            }
        }
        else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int activeThemeAttrRes = ThemeUtils.resolveResourceId(Audio305631.this, R.attr.toolbar_theme);
        if (activeThemeAttrRes != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(Audio305631.this, activeThemeAttrRes), activeColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) this.findViewById(R.id.track_title);
        if (text != null) text.setTextColor(activeColor);

        text = (TextView) this.findViewById(R.id.time_current);
        if (text != null) text.setTextColor(activeColor);

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        text = (TextView) this.findViewById(R.id.time_total);
        if (text != null) text.setTextColor(activeColor);
    }

    private int activeColor = -536870913;

    private int inactiveColor = -536870913;

    /**
     * A single Toast is reused, so quick successive mode changes replace the shown text instead of
     * queueing toasts; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service, the playlist, the indicator and the preferences. commit
     * writes synchronously, so a getRepeatMode right afterwards sees the new value. The menu path
     * passes null to stay silent; the indicator button passes a message for a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = Audio305631.this.getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * SHUFFLE reorders currentPlaylist in place first. The service's playlist is reshuffled only
     * when its order now differs from currentPlaylist's; when they already share the same order,
     * for example when both are the same instance, the second shuffle is skipped so both keep one
     * order. Switching to SEQUENTIAL only sets the mode fields here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }

        Playlist playlist = null;
        if (audioService != null)
        {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffle = true;
                if (currentPlaylist != null)
                {
                    boolean playingPlaylist = playlist.hasSameOrder(currentPlaylist);
                    shuffle = (!playingPlaylist);
                }
                if (shuffle)
                {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = Audio305631.this.getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, ALL_TRACKS the repeat icon in the active color; any other value is drawn like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(Audio305631.this,
                            R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * The pause button shows only when playing is true and the service holds this playlist; in
     * every other case the play button shows. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean stream = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (stream)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (stream)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL resets the icon and tints it inactive; SHUFFLE only retints it active and keeps
     * the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * blinkTimer runs the runnable defined with it; stopBlinking also forces the label visible, so
     * a stop during the hidden phase does not leave the time hidden.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * seekBar is looked up again because onStop nulls it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist playlist)
    {
        if ((audioService != null) && (playlist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist does not match currentPlaylist, the hand-over goes
                // ahead only if it isSameAs the given playlist; otherwise the method returns
                // without calling setPlaylist and the service keeps its own list.
                if (!servicePlaylist.matches(currentPlaylist))
                {
                    if (!servicePlaylist.isSameAs(playlist))
                    {
                        return;
                    }
                    // Picks the playing track's index in the new playlist: the service's own index
                    // when its item there is the service's current item, otherwise the current
                    // item looked up with indexOf and then by uri. Example: the service is at
                    // index 4 but getCurrentItem is a different item found at 7 in playlist, so
                    // playlist's current index becomes 7. An invalid index such as -1 leaves it
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so saveListPosition stores the state the
                // service reports.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Type 1 to 3 and track index of a sound request waiting on a permission; -1 when nothing is
     * pending.
     */
    private int pendingType = -1;

    private int pendingIndex = -1;

    /**
     * Replaced in each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * bindPending is set as soon as bindService is called and serviceBound only in
     * onServiceConnected; onStop unbinds when either is set, so a bind that has not connected yet
     * is still released.
     */
    private boolean serviceBound = false;

    private boolean bindPending = false;

    /**
     * These enabled flags gate the matching context-menu entries and their handling; none is
     * reassigned in this class.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareActionVisible = true;

    /**
     * True while the info dialog (id 2) is showing; its OK button or a cancel clears it. Saved
     * with instance state, and in onCreate it makes the playlist load request pass a max age of 0.
     */
    boolean showingTrackInfo;

    private Audio305631.CacheSyncTask cacheSyncTask;

    /**
     * Cached title view; onStop and playTrack null it, and updateProgressControls treats null as a
     * sign that the title must be refreshed from the service.
     */
    private TextView trackTitleView;

    private TextView currentTimeView;

    private SeekBar seekBar;

    private TextView totalTimeView;

    private View trackInfoView;

    /**
     * Blink phase: each tick shows the label when true and hides it when false, then flips the
     * value.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so it posts to the thread that created it; lookup results are
     * moved onto the UI thread through it.
     */
    private final Handler handler = new Handler();

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // blink
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                blinkOn = (!blinkOn);
            }
        }
    });


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared parentChecker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the custom toolbar title
        setToolbarTitle(R.string.Audio305631_activity_title);

        // The music_controls stub is inflated with the music_controls layout; NO_ID as the
        // inflated id leaves the inflated root with the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // recyclerView is assumed present in the audio_main layout; several later paths
        // dereference it without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTheme == -1)
        {
            defaultTheme = ColorResolver.resolve(this);
        }

        // notLoadingTrackInfo turns false when a lookup was in progress at save time; together
        // with showingTrackInfo it decides the playlist max age below.
        boolean notLoadingTrackInfo = true;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) notLoadingTrackInfo = false;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore menu action state
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            notLoadingTrackInfo = true;
        }

        autoStartPending = (savedInstanceState == null);

        // When the manager is not already loading, an expandable playlist is requested with LOAD.
        // maxAgeMillis is 24 * 60 * 60 * 1000 = 86,400,000 ms, but 0 is sent while the info dialog
        // is showing or a lookup is pending. The result arrives as a broadcast to
        // PlaylistManagerReceiver.
        if (!Audio305631_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio305631_track_types,
                    R.array.Audio305631_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load the saved playlist
                long maxAgeMillis = 0L;
                if ((!showingTrackInfo) && (notLoadingTrackInfo))
                {
                    maxAgeMillis = (24 * 60 * 60 * 1000);	// 1 day
                }

                Intent intent = new Intent(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305631.PlaylistManager.action.LOAD",
                        null, Audio305631.this, Audio305631_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                        "Audio305631_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                startService(intent);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // tagged with this class name, given the stored modes and shown at once without a
                // manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio305631.this);
                expander.playlistId =
                        "Audio305631/playlist_788346_504518_305631";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio305631_track_files,
                        R.array.Audio305631_track_titles,
                        R.array.Audio305631_track_descriptions,
                        R.array.Audio305631_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                this.currentPlaylist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // The manager is already busy, for example after a recreation during a load. On a
            // fresh start expandability is recomputed, and an expansion in progress gets the
            // spinner, which waits as a pending request until the menu exists.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio305631_track_types,
                        R.array.Audio305631_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio305631_PlaylistManager.isExpanding(this))
            {
                startRefreshing();
            }
        }

        // Volume control stream - set the hardware volume keys to control music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdManager.initialize();

        WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display mDisplay = mWindowManager.getDefaultDisplay();
        if (mDisplay != null)
        {
            lastRotation = mDisplay.getRotation();
        }

        // Colors are first derived from the toolbar theme; onToolbarSwatchReady may replace them
        // later.
        applyTheme(-1);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The list scroll position is saved on every pause so refreshList can scroll back to it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The dialog's scroll offset is read from the live view only while the info dialog is showing;
     * otherwise no TrackInfoScrollY entry is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (infoItem != null) outState.putParcelable("GettingTrackInfo", infoItem);

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null))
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

        // save menu action state
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers three receivers. Each step is guarded by a flag or a null
     * check, so a repeated onStart does not bind or register twice, and onStop undoes each one.
     * The audio service is bound with PLAYER_TYPE 0. The closing updateProgressControls usually
     * finds no service yet; onServiceConnected repeats it once connected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if ((!serviceBound) && (!bindPending))
        {
            // BIND_AUTO_CREATE starts the service if it's not already running
            bindPending = true;
            Intent intent = new Intent(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null,
                    Audio305631.this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio305631.AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio305631.SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305631.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305631.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305631.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio305631.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updateProgressControls();
    }

    /**
     * Saves the playlist when it is expandable and the manager is not already saving, cancels the
     * cache sync task, unbinds both services and unregisters the receivers. Nulling seekBar makes
     * progressUpdater stop rescheduling itself, and nulling trackTitleView makes the next
     * updateProgressControls refresh the title.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if ((playlistExpandable) && (!Audio305631_PlaylistManager.isSaving(this)))
        {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if ((serviceBound) || (bindPending))
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected starts the blinking again after the restart when playback is paused.
        stopBlinking();

        stopRefreshing();
    }

    /**
     * Cancels any running info lookup so its result is not delivered to a destroyed activity, then
     * drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable)
        {
            AdManager.refresh();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /*
     * Set the current TRACK title text
     */
    private void setTrackTitle(String title)
    {
        // statusText is stored even when the view is missing, so saved state and the receiver's
        // no_track checks see the latest title.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /*
     * Set the current TIME text
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /*
     * Set the total TIME text
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Play hands currentPlaylist to the service and sends the play action with the playlist's
     * current index, or 0 without a playlist. Prev and next go to the service when it plays this
     * playlist; otherwise they only move the local playlist's current index and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                                (currentPlaylist != null)
                                        ? currentPlaylist.getCurrentIndex() : 0);
                        intent.putExtra(
                                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
                                0);
                        startService(intent);

                        analyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (currentPlaylist != null)
                        {
                            currentPlaylist.previous();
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
                    break;
                case R.id.next:
                    if (isPlayingPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (currentPlaylist != null)
                        {
                            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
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
                    break;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF, with a toast for each step.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    break;
            }
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm;
     * setAsSound only receives those three from this class.
     */
    private String soundTypeName(int soundType)
    {
        String name = null;

        switch (soundType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid position, not a live
     * stream, and telephony for ringtones; each failure shows its own toast. Only when all pass is
     * the item, the playlist folder and the sound type handed to SetRingtoneService.
     */
    private void setAsSound(int position, int soundType)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (currentPlaylist != null)
            {
                AudioItem audioItem =
                        (currentPlaylist.isValidIndex(position)) ?
                                currentPlaylist.getItem(position) : null;

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(Audio305631.this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if ((!this.hasTelephony()) &&
                            (soundType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(Audio305631.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent msgIntent = new Intent(Audio305631.this, SetRingtoneService.class);
                        msgIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        msgIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        msgIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(msgIntent);
                    }
                }
                else
                {
                    Toast.makeText(Audio305631.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio305631.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio305631.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative indexes are ignored; any other index starts that track through playTrack.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index >= 0)
        {
            playTrack(index);

            analyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the info dialog text for a live stream from its metadata. infoTask and infoItem are
     * cleared first so the activity no longer counts a lookup as pending. The UI work is posted to
     * handler, so it runs on the activity's thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackMetadata metadata)
    {
        infoTask = null;
        infoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);	// Remove the progress dialog

                    String br = System.getProperty("line.separator");

                    // Without metadata only the item title shows and the stats block stays empty,
                    // which onPrepareDialog hides. Otherwise a song title is appended after two
                    // line separators: item title "Station" with song "Song" becomes "Station", a
                    // blank line, then "Song".
                    if ((metadata == null) || (metadata == TrackMetadata.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + br + br + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // The stats block has five lines: online when status is non-zero and
                        // offline otherwise, then current and unique listeners, peak listeners,
                        // max listeners and bitrate.
                        trackInfoShoutcast =
                                ((metadata.status != 0) ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + br +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners) + br +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) + br +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) + br +
                                        getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio305631.this.showDialog(2);	// Show the track info dialog
                    // An empty result is remembered as lastBadUrl unless it is already that url,
                    // so the next info request for the same stream shows this empty info straight
                    // away without a lookup.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && isNotLastBad(item.uri))
                    {
                        lastBadUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Each entry's item id is the track index and its group id the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 info), which onContextItemSelected reads back. An invalid
     * index adds no entries, and the ringtone entry needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int itemId)
    {
        if ((currentPlaylist != null) && (currentPlaylist.isValidIndex(itemId)))
        {
            AudioItem item = currentPlaylist.getItem(itemId);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneEnabled) && (hasTelephony()))
            {
                contextMenu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                contextMenu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                contextMenu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                contextMenu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the track position; -1 goes straight to the base class. Groups 1 to 3
     * first check the write-settings grant and go through handleWriteSettings without it. Groups
     * not listed return the base class's answer directly; all listed groups count as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;

        int position = item.getItemId();

        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case 1:	// ringtone
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            handleSetSound(1, position);
                        else
                            handleWriteSettings(1, position);
                    }
                    break;
                case 2: // notification
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            handleSetSound(2, position);
                        else
                            handleWriteSettings(2, position);
                    }
                    break;
                case 3:	// alarm
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            handleSetSound(3, position);
                        else
                            handleWriteSettings(3, position);
                    }
                    break;
                case 4:	// share
                    if (shareEnabled)
                    {
                        // A null nowPlayingText marks a failure already reported by a toast and
                        // stops the share intent from being sent.
                        Intent intent = null;
                        String nowPlayingText = "";

                        if (currentPlaylist != null)
                        {
                            AudioItem audioItem =
                                    currentPlaylist.getItem(position);
                            if (audioItem != null)
                            {
                                nowPlayingText = buildNowPlayingText(audioItem);
                            }
                            else
                            {
                                Toast.makeText(Audio305631.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                nowPlayingText = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio305631.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            nowPlayingText = null;
                        }

                        if (nowPlayingText != null)
                        {
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to,
                                        ColorResolver.resolve(Audio305631.this, defaultTheme));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            startActivity(intent);
                        }
                    }
                    break;
                // Setting infoItem and showing the progress dialog (id 3) is all that happens
                // here; onPrepareDialog starts the matching lookup.
                case 6:	// track info menu action
                    if (currentPlaylist != null)
                    {
                        AudioItem audioItem =
                                currentPlaylist.getItem(position);

                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();

                            infoItem = audioItem;
                            Audio305631.this.showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads with autoplay (third argument and AUTOPLAY extra true) and
                // group 12 without; each goes through the bound cache service when connected and
                // otherwise through a DOWNLOAD intent. Only cacheable items that are not live
                // streams qualify.
                case 11:
                    if (currentPlaylist != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(position);

                        if ((audioItem != null) && audioItem.isCacheable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadItem(audioItem.uri,
                                            false, true);
                                }
                                else
                                {
                                    Intent intent = new Intent(
                                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                            null,
                                            Audio305631.this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
                                            true);
                                    startService(intent);
                                }

                                analyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (currentPlaylist != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(position);

                        if ((audioItem != null) && audioItem.isCacheable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadItem(audioItem.uri,
                                            false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent(
                                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                            null,
                                            Audio305631.this.getApplicationContext(),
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
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if ((currentPlaylist != null) && (cacheService != null))
                    {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                {
                    playTrack(position);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15:
                {
                    playTrack(position);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Groups 16 (pause) and 17 (stop) act only on the track currently playing in this
                // playlist, and turn autoplay off before sending the action.
                case 16:
                    if (audioService != null)
                    {
                        if (currentPlaylist != null)
                        {
                            boolean currentAudioItem = ((isPlayingPlaylist()) &&
                                    (currentPlaylist.isCurrentIndex(position)) ? true : false);

                            if (currentAudioItem)
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null)
                    {
                        if (currentPlaylist != null)
                        {
                            boolean currentAudioItem = ((isPlayingPlaylist()) &&
                                    (currentPlaylist.isCurrentIndex(position)) ? true : false);

                            if (currentAudioItem)
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Group 18 seeks the playing track back to 0 when it is the current one; in either
                // case the cache record size for the track is set to 0, and the list is redrawn
                // when anything changed.
                case 18:
                    if (audioService == null) break;
                    else
                    {
                        if (currentPlaylist != null)
                        {
                            boolean currentAudioItem = ((isPlayingPlaylist()) &&
                                    (currentPlaylist.isCurrentIndex(position)) ? true : false);
                            boolean updatesDetected = false;

                            if (currentAudioItem)
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (cacheService != null)
                                {
                                    cacheService.setItemSize(
                                            currentPlaylist.getUri(position),
                                            0);
                                }
                                updatesDetected = true;
                            }
                            else
                            {
                                if (cacheService != null)
                                {
                                    cacheService.setItemSize(
                                            currentPlaylist.getUri(position),
                                            0);
                                    updatesDetected = true;
                                }
                            }

                            if (updatesDetected)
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
                // Group 19 deletes the cached copy through the bound service, or with a DELETE
                // intent when it is not connected.
                case 19:
                    if (currentPlaylist != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                        null,
                                        Audio305631.this.getApplicationContext(),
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
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Before the options menu exists only the request is remembered; onCreateOptionsMenu calls
     * this again once refreshMenuItem is set.
     */
    private void startRefreshing()
    {
        if (refreshMenuItem == null)
        {
            startProgressPending = true;
        }
        else
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
    }

    private void stopRefreshing()
    {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressPending = false;
    }

    /**
     * The share item shows as an action with its icon when shareActionVisible is true and is
     * removed otherwise. The refresh item is kept only when needRefreshAction is true, and a
     * spinner request made earlier is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(
                        android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(
                            android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                startRefreshing();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds "title (album, artist, year)" with empty parts left out, appends a space and the uri
     * when the item has a url, and uses the uri alone when there is no title. Example: title "T",
     * no album, artist "A", year "Y" gives "T (A, Y)". The result is wrapped in the listening_to
     * string even when empty.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum =
                        ((album != null) && (album.length() > 0));
                boolean hasArtist =
                        ((artist != null) && (artist.length() > 0));
                boolean hasYear =
                        ((year != null) && (year.length() > 0));

                nowPlayingText = title;

                if ((hasAlbum) || (hasArtist) || (hasYear))
                {
                    nowPlayingText += " (";
                    if (hasAlbum)
                    {
                        nowPlayingText += album;
                        if (hasArtist)
                        {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        nowPlayingText += artist;
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.hasUrl())
                {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += audioItem.uri;
                }
            }
            else
            {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId())
        {
            // Refresh saves the scroll position before expandPlaylist replaces the list, so
            // refreshList can return to it.
            case R.id.refresh:
            {
                saveListPosition();

                expandPlaylist();

                analyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;
            // The shuffle items leave handled false so the base class also sees them; the repeat
            // items count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
            // The share text prefers the service's now-playing text unless it is empty or
            // no_track, followed by its current item's uri; without a service track it uses the
            // playlist's current item. The last fallback is the activity title in the listening_to
            // string.
            case R.id.share:
            {
                String nowPlayingText = "";

                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String displayName = audioService.getNowPlayingText();
                    if ((displayName != null) && (displayName.length() > 0) &&
                            (!displayName.equals(getString(R.string.no_track))))
                    {
                        nowPlayingText = getString(R.string.listening_to, displayName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasUrl()))
                    {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += audioItem.uri;
                    }
                }
                else
                {
                    if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1))
                    {
                        AudioItem audioItem = currentPlaylist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(audioItem);
                    }
                }

                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to,
                            getString(R.string.Audio305631_activity_title));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return ((handled) || (super.onOptionsItemSelected(item)));
    }

    /**
     * Creates the managed dialogs: id 2 is the track info dialog and id 3 the indeterminate
     * progress dialog shown during a lookup. A dialog is created once per id and reused, while
     * onPrepareDialog runs on every showDialog; removeDialog(3) discards the progress dialog so it
     * is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                trackInfoView =
                        (LayoutInflater.from(Audio305631.this)).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio305631.this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int item)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audio305631.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling the progress dialog stops the running lookup and
                                // clears its state; it acts only when a task exists.
                                if (infoTask != null)
                                {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    infoItem = null;

                                    Audio305631.this.removeDialog(3);
                                }
                            }
                        };
                progressDialog.setOnCancelListener(onCancelListener);

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For id 2 fills the info view from the trackInfo fields; for id 3 starts the lookup for
     * infoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                TextView textView;
                View headingView;
                View lineView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, the stats block and description each use a heading, divider
                // and text triple that is shown when the value is non-empty and hidden entirely
                // otherwise.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll restore is posted so it runs after the dialog has laid out
						// its text; an immediate scrollTo would not have the content height yet.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
            }
        }
        else if (id == 3)
        {
            AudioItem audioItem = this.infoItem;

            if (audioItem != null)
            {
                // Live streams use StreamTrackInfoTask unless the uri is the last one that
                // returned nothing, in which case the empty info is shown directly.
                if (audioItem.type.isLiveStream())
                {
                    if (isNotLastBad(audioItem.uri))
                    {
                        infoItem = audioItem;

                        infoTask = new StreamTrackInfoTask(new TrackMetadataCallback(this, audioItem));
                        ((StreamTrackInfoTask) infoTask).execute(new String[] {audioItem.uri});
                    }
                    else
                    {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    infoItem = audioItem;
                    TrackInfoListener listener =
                            new Audio305631.InfoTaskFinishedListener(this, audioItem);

                    // Asset files are opened relative to the playlist folder when one is set:
                    // folder "audio" with uri "a.mp3" opens "audio/a.mp3". An IOException from
                    // openFd clears the lookup state, closes the progress dialog and shows an
                    // error toast.
                    if (audioItem.isAsset())
                    {
                        infoTask = new AssetTrackInfoTask(listener);
                        try
                        {
                            String fileName = audioItem.uri;

                            String audioFolder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                            if ((audioFolder != null) && (!"".equals(audioFolder)))
                            {
                                fileName = audioFolder + "/" + fileName;
                            }

                            ((AssetTrackInfoTask) infoTask).execute(new AssetFileDescriptor[] {this.getAssets().openFd(fileName)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            infoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Audio305631.this.removeDialog(3);
                                        Toast.makeText(Audio305631.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Other items are looked up from their uri by RemoteTrackInfoTask.
                        infoTask = new RemoteTrackInfoTask(listener);
                        ((RemoteTrackInfoTask) infoTask).execute(new String[] {audioItem.uri});
                    }
                }
            }
            else
            {
                // With no item to look up, the progress dialog is closed through a posted runnable
                // instead of inside the prepare call.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Audio305631.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; an unexpected
     * repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                menuItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int idResource;

                switch (repeatMode)
                {
                    case OFF:
                        idResource = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idResource = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idResource = R.id.repeat_mode_all;
                        break;
                    default:
                        idResource = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(idResource);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The adapter is created once and later just given the new playlist. The list scrolls to
     * "listIndex" from this activity's own preferences, which saveListPosition writes. Auto-start
     * runs here only when the service is already bound; otherwise onServiceConnected handles it.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        Audio305631.this,
                        Audio305631.this,
                        currentPlaylist,
                        R.layout.audio_list_row_audio305631));
            }
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null)
                {
                    playlistAdapter.setPlaylist(currentPlaylist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            boolean playing = false;
            if (autoStartPending)
            {
                if ((currentPlaylist != null) && (audioService != null))
                {
                    playing = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // Track 0 starts when the service is stopped or is paused on another playlist;
                    // a service paused on this playlist, or one playing anything, is left alone.
                    if ((audioService.isStopped()) ||
                            ((audioService.isPaused()) && (!playing)))
                    {
                        playTrack(0);
                    }

                    autoStartPending = false;
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state and its current index in
     * this activity's preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, so 0 is stored instead.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE request starts, since
     * the intent carries only the file name.
     */
    private void savePlaylistToFile()
    {
        String filename = "Audio305631_playlist.json";

        Intent intent = new Intent(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305631.PlaylistManager.action.SAVE", null,
                Audio305631.this, Audio305631_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                filename);

        Audio305631_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    /**
     * index is used both for the playlist's current index and for the adapter lookup. Playing
     * needs a track found by the adapter and a connected service; otherwise only the index moves.
     * Nulling trackTitleView makes updateProgressControls fetch the new title, and when unbound
     * the bind's onServiceConnected does that update instead.
     */
    private void playTrack(int index)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem =
                (adapter != null) ? adapter.getItem(index) : null;

        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                    index);
            startService(intent);

            // update UI
            this.trackTitleView = null;
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateProgressControls();
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist that carries the id, source, modes and owner class,
     * and sends EXPAND with the resource array ids, file name and a request to save afterwards.
     * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        final String playlistID = "Audio305631/playlist_788346_504518_305631";

        Intent intent = new Intent(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305631.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio305631_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio305631.this);
        expander.playlistId = playlistID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = Audio305631.this.getClass().getName();

        Audio305631_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio305631_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio305631_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio305631_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio305631_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305631_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // progress feedback
        startRefreshing();
    }

    /**
     * The seek bar is looked up again on each call and enabled only while the service plays this
     * playlist. Its maximum is the service duration. A position of -1 shows as 0 and "0:00", as
     * does a total of -1. While playing, progressUpdater is posted to run after 1000 ms.
     */
    private void updateProgressControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && (isPlayingPlaylist()))
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int capturedProgress = audioService.getPosition();
                    if (capturedProgress != -1)
                    {
                        seekBar.setProgress(capturedProgress);
                        setCurrentTime(TimeFormatter.format(capturedProgress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int length = audioService.getDuration();
                    if (length != -1)
                    {
                        setTotalTime(TimeFormatter.format(length));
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

                // The listener is replaced on each call; only user drags seek, and only while the
                // service plays this playlist, but the time label follows the drag whenever a
                // service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                Audio305631.this.setCurrentTime(TimeFormatter.format(progress));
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
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Updates the seek bar and time label from the service and posts itself again after 1000 ms
     * while the service is playing; it stops when playback stops or onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int capturedProgress = audioService.getPosition();
                    if (capturedProgress != -1)
                    {
                        seekBar.setProgress(capturedProgress);
                        setCurrentTime(TimeFormatter.format(capturedProgress));
                    }
                    else
                    {
                        seekBar.setProgress(capturedProgress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    isSeekTraceEnabled();
                }
            }
        }
    };

    /**
     * True only when both the service and currentPlaylist exist and the service's playlist
     * isSameAs currentPlaylist.
     */
    private boolean isPlayingPlaylist()
    {
        boolean playing = false;

        if ((audioService != null) && (currentPlaylist != null))
        {
            playing = (currentPlaylist.isSameAs(audioService.getPlaylist()));
        }

        return playing;
    }

    /**
     * On connection the progress controls, blinking, playlist and mode indicators are brought in
     * line with the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateProgressControls();
            isSeekTraceEnabled();

            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if ((currentPlaylist != null) && (audioService != null))
            {
                Playlist playlist = audioService.getPlaylist();

                // A service with a non-empty playlist keeps it: when it is the same list the
                // activity adopts the service's instance, with its index and state, and points the
                // adapter at it; a different list is left untouched. An empty or missing service
                // playlist is replaced by currentPlaylist.
                if ((playlist != null) && (playlist.size() != 0))
                {
                    if (currentPlaylist.isSameAs(playlist))
                    {
                        currentPlaylist = playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        isTraceEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                isTraceEnabled();

                // Auto-start happens once per fresh creation. As in refreshList, a service playing or paused
                // on this same playlist is left alone.
                if (autoStartPending)
                {
                    if ((audioService.isStopped()) || (!currentPlaylist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }

            // update repeat, shuffle modes
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // Each connection switches the cache service to this screen's record file,
            // "Audio305631_cache.dat".
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio305631_cache.dat");
            isTraceEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheLoader = null;
            cacheService = null;
            isTraceEnabled();
        }
    };

    /**
     * Static class that holds the activity and the item it was created for. On success the file's
     * tags are shown; a failed lookup closes the progress dialog with an error toast.
     */
    private static final class InfoTaskFinishedListener
            implements TrackInfoListener
    {
        /**
         * activity is held until the lookup finishes; audioItem supplies the description shown
         * alongside the tags.
         */
        Audio305631 activity;
        AudioItem audioItem;
        InfoTaskFinishedListener(final Audio305631 activity, final AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        /**
         * Clears infoTask and infoItem at once, then posts the UI work. A null info closes the
         * progress dialog with an error toast; otherwise title, album, artist and year come from
         * the tags, the stats block is blanked so it stays hidden, and the info dialog opens at
         * scroll offset 0.
         */
        @Override
        public void onTrackInfo(final TrackInfo info)
        {
            activity.infoTask = null;
            activity.infoItem = null;
            if (activity.handler == null)
            {
                return;
            }
            activity.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    activity.removeDialog(3);
                    if (info == null)
                    {
                        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        return;
                    }
                    activity.trackInfoTitle = info.title;
                    activity.trackInfoAlbum = info.album;
                    activity.trackInfoArtist = info.artist;
                    activity.trackInfoYear = info.year;
                    activity.trackInfoShoutcast = "";
                    activity.trackInfoDescription = audioItem.description;
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(2);
                }
            });
        }
    }
}
