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

public class Audio305552 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable is its only
     * caller in this class.
     */
    private static ParentChecker navigationHelper = new ParentChecker();

    /**
     * The value -1 means not resolved yet; onCreate fills it once from
     * ColorResolver.resolve(this), and the context-menu share action hands it back to
     * ColorResolver.resolve to get fallback text when a track label is empty.
     */
    int defaultSource = -1;

    /**
     * -1 in both means no request is waiting. pendingTrackIndex holds the playlist index of
     * the track the request is for.
     */
    private int pendingRequestCode = -1;
    /**
     * Both fields are written together by ensureStoragePermission and
     * ensureWriteSettingsPermission, and cleared together by each dialog cancel, every
     * onRequestPermissionsResult call and a failed write-settings check in onActivityResult.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart, so a changed preference takes effect the
     * next time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and then reused, so successive shuffle and repeat messages
     * update one Toast object instead of building a new one each time.
     */
    private Toast toast = null;

    /**
     * The starting values are replaced by applyThemeColors; the primary color tints the transport
     * buttons, title and time labels, and the secondary color tints the shuffle and repeat
     * indicators when their mode is off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true as soon as
     * bindService is called and is only cleared in onStop, so onStart never binds twice and onStop
     * unbinds even when the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Obtained from the ServiceBinder in serviceConnection; it stays null until the first
     * connection and is set back to null in onDestroy, so nearly every use checks it first.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * cacheServiceBound holds the return value of bindService, and cacheService is only set once
     * cacheConnection reports the connection; both are cleared in onStop and on disconnect.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheLoader pendingCacheTask;

    /**
     * Each receiver is registered in onStart only while its field is null and is unregistered and
     * nulled in onStop, which keeps the register and unregister calls paired.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Read by onCreateTrackContextMenu to decide which entries to add and again by
     * onContextItemSelected before acting; shareMenuEnabled decides in onCreateOptionsMenu whether
     * the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * recyclerView is looked up once in onCreate and used without a null check by playTrack, the
     * prev and next handlers and the broadcast receivers, so onCreate must run before any of them.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * needRefreshAction decides whether the refresh menu item survives onCreateOptionsMenu;
     * startProgressWhenReady remembers a refresh indicator that was requested before that menu
     * item existed, so the menu can show it once created.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it and onCreate can put it back.
     */
    private String statusText;

    /**
     * Toggled by the blink task on each run; its starting value only decides whether the first run
     * shows or hides the label.
     */
    private boolean blinkVisible = false;

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Shows the label when blinkVisible is set and hides it otherwise, then flips the
                // flag, so each run of the timer inverts the label's visibility.
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);

                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = (blinkVisible == false);
            }
        }
    });

    /**
     * Created during activity construction, so it posts to the main thread; showTrackInfo and the
     * track-info error paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * One pass copies the service's position into the seek bar and the current-time label, then
     * reschedules itself one second later only while the service reports isPlaying, so the loop
     * ends on its own after a pause or stop.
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
                    int seekPosition = audioService.getPosition();

                    // A position of -1 means the service has no position to report; the label then
                    // falls back to 0:00 instead of formatting the negative value.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduled through the seek bar, so the delayed runnable is tied to that
                    // view; onStop drops the seekBar field but does not remove callbacks already
                    // posted.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * The activity's own playlist; it is replaced when the playlist manager broadcasts a loaded or
     * expanded list and when onServiceConnected adopts the service's instance of the same
     * playlist.
     */
    private Playlist playlist;

    private CacheStatusTask cacheStatusTask;

    /**
     * playlistExpandable comes from Playlist.isExpandable for the track resource arrays; when true
     * the list goes through the playlist manager, is saved to file in onStop and ads are refreshed
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch (no saved state); refreshPlaylistView and onServiceConnected
     * each try to start track 0 and clear it, so at most one of them auto-plays.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedInstance;

    /**
     * Filled from onToolbarSwatchReady when a background color is supplied; displayRotation
     * records the display rotation seen in onCreate.
     */
    private int toolbarColor;
    private int displayRotation = -1;

    /**
     * Cached view lookups filled lazily by the setters below; onStop nulls seekBar and
     * trackTitleView, and playTrack nulls trackTitleView so the next updateSeekBar reads the title
     * from the service again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Builds the share and status label: the title followed by any of album, artist and year in
     * parentheses, then the item's URL when it has one, all placed inside the listening_to string
     * resource.
     */
    private String formatTrackLabel(AudioItem item)
    {
        String trackText = "";

        if (item != null)
        {
            String trackTitle = item.title;

            // With no title the metadata is skipped and the URI alone becomes the label; with
            // neither title nor URI the text stays empty.
            if ((trackTitle == null) || (trackTitle.length() <= 0))
            {
                String trackUri = item.uri;

                if ((trackUri != null) && (trackUri.length() > 0))
                    trackText = item.uri;
            }

            else
            {
                trackText = trackTitle;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // For example title "A", no album, artist "B" and year "2001" gives "A (B, 2001)";
                // with all three missing no parentheses are added at all.
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackText += " (";

                    if (hasAlbum)
                    {
                        trackText += album;

                        if (hasArtist)
                            trackText += ", " + artist;

                        if (hasYear)
                            trackText += ", " + year;
                    }

                    else if (hasArtist)
                    {
                        trackText += artist;

                        if (hasYear)
                            trackText += ", " + year;
                    }

                    else if (hasYear)
                        trackText += year;

                    trackText += ")";
                }

                // The URL is appended after a single space, and only in the titled branch; an
                // untitled item already used its URI as the whole label.
                if (item.hasUrl())
                {
                    int trackLen = trackText.length();

                    if (trackLen > 0)
                        trackText += " ";

                    trackText += item.uri;
                }
            }
        }

        // The track text is passed to listening_to even when it is empty, so the returned string
        // is the resource's wording with an empty argument in that case.
        String startText = getString(R.string.listening_to, trackText);

        return startText;
    }

    /**
     * An overrideColor of -1 asks for the toolbar theme's primary color; any other value is used
     * as given. If the theme attribute resolves to 0 under -1, primaryColor keeps whatever value
     * it had before.
     */
    private void applyThemeColors(int overrideColor)
    {
        if (overrideColor == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        }

        else
            primaryColor = overrideColor;

        // secondaryColor starts equal to the primary color and is only replaced when a toolbar
        // theme exists, in which case ThemeUtils derives it from that theme and the primary color.
        secondaryColor = primaryColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        // Each control is looked up and tinted separately, so a layout missing any of these views
        // simply leaves that one untinted.
        ImageView imageButton = (ImageView) findViewById(R.id.play);

        if (imageButton != null)
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageButton = (ImageView) findViewById(R.id.pause);

        if (imageButton != null)
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(primaryColor);

        imageButton = (ImageView) findViewById(R.id.prev);

        if (imageButton != null)
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageButton = (ImageView) findViewById(R.id.next);

        if (imageButton != null)
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // The shuffle and repeat indicators take the secondary color here; updateShuffleIndicator
        // and updateRepeatIndicator switch them to the primary color when their mode is active.
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
            imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imageButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageButton != null)
            imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        String activityType = "Audio";
        String eventName = activityType.toLowerCase() + "_event";

        return eventName;
    }

    /**
     * Overridden with an empty body, so the superclass implementation of this callback is not
     * invoked.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Cancels a running track-info task and clears its pending item so nothing restarts the fetch,
     * stops the blink timer and drops the service reference after the superclass has torn down.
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

        // Cleared even when no task was running, so a later onPrepareDialog finds no item to
        // fetch.
        pendingTrackInfoItem = null;

        if (blinkTask != null)
            blinkTask.stop();

        audioService = null;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Runs off the main thread to reconcile the cache service's records with files on disk and
     * with the service's current track, returning Boolean true when any record changed so
     * onPostExecute can redraw the list.
     */
    final class CacheStatusTask extends AsyncTask
    {
        /**
         * Must be assigned before execute; doInBackground dereferences it without a null check.
         */
        Audio305552 activity;

        @Override
        protected Object doInBackground(Object[] paramsIgnored)
        {
            boolean needsUpdate = false;

            // Without both a playlist and a bound cache service nothing is checked and the task
            // returns false.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    AudioItem currentItem;
                    Playlist activePlaylist = activity.audioService.getPlaylist();
                    // When the service holds another playlist, AudioItem.empty() stands in for the
                    // current item, so no row of this playlist counts as current.
                    boolean serviceMatch = activity.playlist.isSameAs(activePlaylist);

                    if (serviceMatch)
                        currentItem = activity.audioService.getCurrentItem();

                    else
                        currentItem = AudioItem.empty();

                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; ++i)
                    {
                        // Checked once per track so a cancel(true) from onStop ends the pass at
                        // the next item.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String itemUri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            boolean cacheHit = activity.cacheService.containsItem(itemUri);
                            boolean hasCacheFile = false;

                            boolean needsStatusUpdate = false;

                            if (cacheHit)
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);

                                // Complete records are checked against the file on disk only while
                                // caching is enabled and the URI is non-empty; otherwise
                                // hasCacheFile stays false and the record is marked incomplete
                                // below.
                                if (cacheItem.complete)
                                {
                                    if (cachingEnabled && (activity.cacheService != null) && (itemUri != null) && (itemUri.length() > 0))
                                    {
                                        String itemFilePath = activity.cacheService.getFilePath(itemUri);
                                        File itemFile = new File(itemFilePath);

                                        hasCacheFile = itemFile.exists();
                                    }

                                    if (hasCacheFile == false)
                                    {
                                        activity.cacheService.setItemComplete(itemUri, false);
                                        needsStatusUpdate = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, queued cacheable items that are not live
                                // streams are handed to downloadItem with both flags false.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable())
                                    {
                                        if (item.type.isLiveStream() == false)
                                            activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                }

                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    if ((serviceMatch == false) || (itemIsCurrent == false))
                                    {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        needsStatusUpdate = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service state; these set needsStatusUpdate on every pass while
                            // something is playing, so the list redraws each time the task runs.
                            if (serviceMatch && itemIsCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        needsStatusUpdate = true;
                                    }

                                    else
                                    {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        needsStatusUpdate = true;
                                    }
                                }

                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    needsStatusUpdate = true;
                                }
                            }

                            if (needsStatusUpdate)
                                needsUpdate = true;
                        }
                    }
                }

                else
                {
                    // Without a bound audio service only the disk check runs; playback statuses
                    // are left as they are.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null)
                        {
                            String trackUri = trackItem.uri;
                            boolean hasTrackInCache = activity.cacheService.containsItem(trackUri);
                            boolean hasTrackInCacheFile = false;

                            if (hasTrackInCache)
                            {
                                CacheItem cacheInfo = activity.cacheService.getCacheItem(trackUri);

                                if (cacheInfo.complete)
                                {
                                    if (cachingEnabled && (activity.cacheService != null) && (trackUri != null) && (trackUri.length() > 0))
                                    {
                                        String fileName = activity.cacheService.getFilePath(trackUri);
                                        hasTrackInCacheFile = new File(fileName).exists();
                                    }

                                    if (hasTrackInCacheFile == false)
                                    {
                                        activity.cacheService.setItemComplete(trackUri, false);
                                        needsUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The primitive flag is boxed because AsyncTask passes the result to onPostExecute as
            // an Object.
            Boolean result;

            if (needsUpdate)
                result = true;
            else
                result = false;

            return result;
        }

        @Override
        protected void onCancelled()
        {
            ;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Runs on the main thread; a cancelled task or a missing RecyclerView skips the
            // redraw.
            Boolean needsUpdate = (Boolean) result;

            if (!isCancelled() && needsUpdate && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Attaches the playlist to the list, creating the adapter with this activity as its click,
     * context-menu and listener target on first use and swapping the playlist into the existing
     * adapter afterwards.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        // The adapter is built only once; later calls keep it and only call setPlaylist, which
        // keeps the adapter instance stable across reloads.
        if (recyclerView.getAdapter() == null)
        {
            Playlist listItems = playlist;
            int itemResId = R.layout.audio_list_row_audio305552;

            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, listItems, itemResId);

            recyclerView.setAdapter(adapter);
        }

        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restores the scroll position stored under "listIndex" by savePlaybackState, defaulting
        // to the top row when nothing was saved.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null)
        {
            final String key = "listIndex";
            int listIndex = settings.getInt(key, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play runs only on a fresh launch with both a playlist and a bound service, and
        // starts track 0 when the service is stopped or is paused on a different playlist; the
        // flag is cleared either way.
        if (autoPlayPending && (playlist != null) && (audioService != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            boolean playlistMatch = playlist.isSameAs(servicePlaylist);

            if (audioService.isStopped() || (audioService.isPaused() && (playlistMatch == false)))
            {
                int requestedIndex = 0;
                playTrack(requestedIndex);
            }

            autoPlayPending = false;
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file named after AudioActivity, defaulting to
     * OFF; setRepeatMode writes the same key, so the stored choice outranks the playlist's and the
     * service's own modes.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        String prefsFile = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        Playlist.RepeatMode mode = null;

        if (prefs != null)
        {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String repeatMode = prefs.getString("REPEAT_MODE", defaultValue);

            // valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }

        // The playlist and service fallbacks are reached only when no preferences object is
        // returned.
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;

            else if (audioService != null)
                mode = audioService.getRepeatMode();

            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, but the shuffle mode is stored under the key PLAYLIST_MODE
     * with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        String prefsFile = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        Playlist.ShuffleMode mode = null;

        if (prefs != null)
        {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            // valueOf throws IllegalArgumentException when the stored name is not a ShuffleMode
            // constant.
            String shuffleMode = prefs.getString("PLAYLIST_MODE", defaultValue);

            mode = Playlist.ShuffleMode.valueOf(shuffleMode);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;

            else if (audioService != null)
                mode = audioService.getShuffleMode();

            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Persists, in this activity's private preferences, the first fully visible row plus the
     * playlist's playback state name and current index; onPause and the refresh action call it.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;

        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example in an empty list, so the top row is saved instead.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (index == -1)
            index = 0;

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor edit = settings.edit();

            if (edit != null)
            {
                final String listIndexKey = "listIndex";
                edit.putInt(listIndexKey, index);

                if (playlist != null)
                {
                    // Stored as the enum name, so reading it back needs the same constant names.
                    final String playerStateKey = "playerState";
                    String stateValue = playlist.playbackState.name();
                    edit.putString(playerStateKey, stateValue);

                    final String currentTrackKey = "currentTrack";
                    int currentTrackValue = playlist.getCurrentIndex();
                    edit.putInt(currentTrackKey, currentTrackValue);
                }

                // commit writes synchronously, so the values are on disk before onPause returns.
                edit.commit();
            }
        }
    }

    /**
     * showingTrackInfo is true while the info dialog is up; pendingTrackInfoItem is the track
     * whose details are being fetched; trackInfoTask is the running fetch so it can be cancelled.
     * All three survive rotation through the instance state.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * URI of the last live stream whose fetch returned no metadata; a repeat request for the same
     * URI shows the basic dialog without another network task. Volatile makes writes visible
     * across threads.
     */
    volatile String lastBadHtml;

    /**
     * Returns true only for a non-null value that differs from lastBadHtml; for example with
     * lastBadHtml "x", "x" gives false, "y" gives true and null gives false.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean isNewBadHtml = false;

        if (html != null)
            isNewBadHtml = (html.equals(lastBadHtml) == false);

        return isNewBadHtml;
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The inflated content of the info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * reach its views, and the scroll offset restored into its ScrollView.
     */
    View trackInfoView;
    int trackInfoScrollY;

    /**
     * Section texts written by showTrackInfo and saved across rotation; onPrepareDialog hides any
     * section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Builds the two managed dialogs; their contents are filled or their work started later in
     * onPrepareDialog, which runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // The info layout is inflated once per dialog instance; both OK and cancel clear
            // showingTrackInfo so a rotation afterwards does not bring the dialog back.
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                int layoutId = R.layout.audio_track_info;

                trackInfoView = inflater.inflate(layoutId, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            // An indeterminate progress dialog; the actual fetch starts in onPrepareDialog, not
            // here.
            case DIALOG_GET_TRACK_INFO:
            {
                Context context = this;
                ProgressDialog progressDialog = new ProgressDialog(context);

                dialog = progressDialog;

                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);

                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the fetch and removes the dialog so the next request
                        // creates a fresh one; if no task exists yet the cancel does nothing more.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For the info dialog, copies each stored text into its section and shows or hides that
     * section's heading, divider line and text together. For the progress dialog, picks and starts
     * the fetch task for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // The sections are filled only while showingTrackInfo is set and the content view exists.
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleTextView != null)
                    {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            titleTextView.setText(trackInfoTitle);

                        else
                        {
                            String noTitleText = getString(R.string.track_has_no_title);
                            titleTextView.setText(noTitleText);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, shoutcast and description follow the same pattern:
                    // non-empty text makes heading, line and text VISIBLE, otherwise all three
                    // become GONE.
                    boolean hasArtist = false;

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                        hasArtist = true;

                    if (hasArtist)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);

                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    boolean hasAlbum = false;

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                        hasAlbum = true;

                    if (hasAlbum)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    boolean hasYear = false;

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                        hasYear = true;

                    if (hasYear)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    boolean hasShoutcast = false;

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                        hasShoutcast = true;

                    if (hasShoutcast)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    boolean hasDescription = false;

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                        hasDescription = true;

                    if (hasDescription)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied through post so it runs after the
                            // new text has been laid out; an immediate scrollTo could be limited
                            // by the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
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

                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);

                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (id == DIALOG_GET_TRACK_INFO)
        {
            // The fetch depends on the item type: live streams use StreamTrackInfoTask, assets use
            // AssetTrackInfoTask on an opened file descriptor, and anything else uses
            // RemoteTrackInfoTask on the URI.
            final AudioItem trackInfoItem = pendingTrackInfoItem;

            if (trackInfoItem != null)
            {
                if (trackInfoItem.type.isLiveStream())
                {
                    // A live stream whose URI equals lastBadHtml skips the network and goes
                    // straight to showTrackInfo with empty metadata.
                    if (isNewBadHtml(trackInfoItem.uri) == false)
                        showTrackInfo(trackInfoItem, TrackMetadata.empty());

                    else
                    {
                        pendingTrackInfoItem = trackInfoItem;

                        // trackInfoTask is stored before execute so the progress dialog's cancel
                        // listener can cancel it.
                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new Audio305552RemoteCallback(this, trackInfoItem));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackInfoItem.uri});
                    }
                }

                else
                {
                    pendingTrackInfoItem = trackInfoItem;

                    TrackInfoListener acceptor = new Audio305552TrackInfoCallback(this, trackInfoItem);

                    // The item is kept in pendingTrackInfoItem so a rotation during the fetch can
                    // restart it from saved state.
                    if (trackInfoItem.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(acceptor);
                        trackInfoTask = assetTask;

                        try
                        {
                            String itemFileName = trackInfoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String filePath;

                            // A null or empty folder uses the file name alone; for example folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3" from the assets.
                            if ((folder != null) && !"".equals(folder))
                                filePath = folder + "/" + itemFileName;

                            else
                                filePath = itemFileName;

                            AssetFileDescriptor assetFile = getAssets().openFd(filePath);

                            assetTask.execute(new AssetFileDescriptor[]{assetFile});
                        }

                        catch (IOException e)
                        {
                            // On failure the task and pending item are dropped and the dialog
                            // removal and error toast are posted to run after this callback
                            // returns.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        Toast.makeText(Audio305552.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    }

                    else
                    {
                        // Non-asset items are fetched by URI on a background task; its callback
                        // leads back to showTrackInfo through the acceptor.
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(acceptor);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
            }

            else
            {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the next main-thread turn.
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name = null;

        switch (ringtoneType)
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Validates the request and hands the work to SetRingtoneService; each failure shows a long
     * toast instead. The order of checks is external storage, playlist, valid index and item, live
     * stream, then phone capability.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        AudioItem item = null;

        String extStoreState = Environment.getExternalStorageState();

        // External storage must report MEDIA_MOUNTED; any other state reports the error with the
        // type's display name.
        if (Environment.MEDIA_MOUNTED.equals(extStoreState))
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null)
                {
                    // Live streams are refused because there is no fixed file to install as a
                    // sound.
                    if (item.type.isLiveStream())
                    {
                        String ringtoneName = getRingtoneTypeName(ringtoneType);
                        String errorText = getString(R.string.unable_to_set_live_stream, ringtoneName);

                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    }

                    else
                    {
                        boolean hasPhoneService = hasPhoneService();

                        // Only the ringtone type needs a phone; notification and alarm sounds are
                        // set on devices without telephony too.
                        if (hasPhoneService || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent launchIntent = new Intent(this, SetRingtoneService.class);

                            launchIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                            launchIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            launchIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            // The item, its playlist folder and the ringtone type travel as
                            // extras; the service reports back through the RINGTONE_SET and ERROR
                            // broadcasts registered in onStart.
                            startService(launchIntent);
                        }

                        else
                        {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);

                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                else
                {
                    String message = getString(R.string.error_could_not_get_selected_item);

                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }

            else
            {
                String message = getString(R.string.error_no_playlist);

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }

        else
        {
            String ringtoneName = getRingtoneTypeName(ringtoneType);
            String errorText = getString(R.string.unable_to_set_no_external_storage, ringtoneName);

            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These codes double as the selector of the RingtoneManager type in ensureStoragePermission
     * and onRequestPermissionsResult.
     */
    private static final int REQUEST_GET_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_GET_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_GET_ALARM_SOUND_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * On API 23 and later asks Settings.System.canWrite; earlier versions grant writing system
     * settings at install time, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            boolean flag = Settings.System.canWrite(this);

            if (flag)
                canWrite = true;
        }

        else
            canWrite = true;

        return canWrite;
    }

    /**
     * Second step of setting a sound: records the request, then either asks for the storage
     * permission or, when it is already granted, sets the sound at once and clears the pending
     * state.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex)
    {
        String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Saved first because the answer arrives later in onRequestPermissionsResult or through
        // the rationale dialog, neither of which carries the track index.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, storagePermission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When the system advises a rationale, the explanation dialog is shown and the request
            // is only made on OK; otherwise the permission is requested directly with the given
            // code.
            boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission);

            if (show)
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // One listener serves both buttons, so the button constant picks the
                        // action; Cancel and any other value drop the pending request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio305552.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, positiveButtonListener, cancelListener);
            }

            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }

        else
        {
            // The request codes map to RingtoneManager types here: 1 ringtone, 2 notification, 3
            // alarm.
            switch (requestCode)
            {
                case REQUEST_GET_RINGTONE_PERMISSION:
                {
                    int ringtoneType = RingtoneManager.TYPE_RINGTONE;

                    setAsRingtone(trackIndex, ringtoneType);
                    break;
                }

                case REQUEST_GET_NOTIFICATION_SOUND_PERMISSION:
                {
                    int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;

                    setAsRingtone(trackIndex, ringtoneType);
                    break;
                }

                case REQUEST_GET_ALARM_SOUND_PERMISSION:
                {
                    int ringtoneType = RingtoneManager.TYPE_ALARM;

                    setAsRingtone(trackIndex, ringtoneType);
                    break;
                }
            }

            // Reached only when the permission was already granted; the pending values were used
            // by the switch above and are no longer needed.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when system settings cannot be written: explains why, and on OK opens this
     * package's write-settings screen; onActivityResult continues to ensureStoragePermission if
     * the user enabled it.
     */
    private void ensureWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent launchIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The package URI makes the settings screen open on this app's own toggle.
                        launchIntent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(launchIntent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, positiveButtonListener, cancelListener);
    }

    /**
     * Both buttons share one click listener that tells them apart by the button constant;
     * dismissing by back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveButtonListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveButtonListener)
                .setNegativeButton(android.R.string.cancel, positiveButtonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Acts on the track index kept in pendingTrackIndex, since the result carries only the
     * request code. A grant result of 0 equals PackageManager.PERMISSION_GRANTED, and an empty
     * result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Each ringtone-type code sets the matching sound only when the first result is granted; a
        // denial or empty result leaves the sound unchanged.
        switch (requestCode)
        {
            case REQUEST_GET_RINGTONE_PERMISSION:
            {
                if (grantResults.length > 0)
                {
                    final int STORAGE_PERMISSION_ACCEPTED_STATE = 0;

                    if (grantResults[0] == STORAGE_PERMISSION_ACCEPTED_STATE)
                    {
                        int ringtoneType = RingtoneManager.TYPE_RINGTONE;

                        setAsRingtone(pendingTrackIndex, ringtoneType);
                    }
                }

                break;
            }

            case REQUEST_GET_NOTIFICATION_SOUND_PERMISSION:
            {
                if (grantResults.length > 0)
                {
                    final int STORAGE_PERMISSION_ACCEPTED_STATE = 0;

                    if (grantResults[0] == STORAGE_PERMISSION_ACCEPTED_STATE)
                    {
                        int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;

                        setAsRingtone(pendingTrackIndex, ringtoneType);
                    }
                }

                break;
            }

            case REQUEST_GET_ALARM_SOUND_PERMISSION:
            {
                if (grantResults.length > 0)
                {
                    final int STORAGE_PERMISSION_ACCEPTED_STATE = 0;

                    if (grantResults[0] == STORAGE_PERMISSION_ACCEPTED_STATE)
                    {
                        int ringtoneType = RingtoneManager.TYPE_ALARM;

                        setAsRingtone(pendingTrackIndex, ringtoneType);
                    }
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending state is cleared after every result, including codes passed to the
        // superclass and denials.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Starts playback of one track: moves the playlist's cursor, hands the whole playlist to the
     * service and sends its play action with the index in TRACK_INDEX. Nothing is sent if the
     * adapter has no item at that index or the service is not bound yet.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The item comes from the adapter rather than the playlist, so this requires
        // refreshPlaylistView to have attached an adapter first.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
            item = adapter.getItem(trackIndex);

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            // Every hand-over in this class resets startIndex to 0 and turns auto-play off,
            // leaving the explicit play intent as the only trigger.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Addressed to the service's own class with its play action, so the command goes
            // through onStartCommand instead of a direct method call.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            // Dropping the cached title view makes the next updateSeekBar fetch the new track's
            // now-playing text.
            trackTitleView = null;

            // If the service is not bound yet the same intent binds it; the connection callback
            // then refreshes the seek bar, otherwise it is refreshed now.
            if (serviceBound == false)
            {
                int bindFlags = Context.BIND_AUTO_CREATE;

                serviceBinding = true;
                bindService(playIntent, serviceConnection, bindFlags);
            }

            else
                updateSeekBar();
        }
    }

    /**
     * Negative positions, such as -1 when the adapter no longer knows the clicked row, are
     * ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Context menu group ids; the menu item id carries the playlist index, so
     * onContextItemSelected knows which track the action applies to.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;

    private static final int CONTEXT_TRACK_INFO = 6;

    /**
     * onCreateTrackContextMenu adds only the ringtone, notification, alarm, share and track-info
     * groups; the remaining ids are handled in onContextItemSelected when an item with them
     * arrives.
     */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PLAY_2 = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET = 18;
    private static final int CONTEXT_DELETE_CACHE_ITEM = 19;

    /**
     * Builds the long-press menu for one track; an invalid index or a missing playlist leaves the
     * menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                // A null item keeps the generic header and gets no track-info entry, but the sound
                // and share entries are still added.
                AudioItem item = playlist.getItem(index);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
                }

                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                // The ringtone entry also requires a phone, matching the check in setAsRingtone.
                if (ringtoneEnabled && hasPhoneService())
                    menu.add(CONTEXT_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);

                if (notificationEnabled)
                    menu.add(CONTEXT_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);

                if (alarmEnabled)
                    menu.add(CONTEXT_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);

                if (shareEnabled)
                    menu.add(CONTEXT_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns the localized activity title from resources.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        int resId = R.string.Audio305552_activity_title;
        String activityTitle = getString(resId);

        return activityTitle;
    }

    /**
     * Fixed type string, the same word getEventName lowercases.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        String activityType = "Audio";

        return activityType;
    }

    /**
     * Returns false, so the superclass does not apply a custom window color here.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        boolean handleCustomWindowColor = false;

        return handleCustomWindowColor;
    }

    /**
     * Reads the parent activity class names from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        int resId = R.array.activity_000_classes;
        String[] parentClassName = getResources().getStringArray(resId);

        return parentClassName;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Marks the instance as retained and returns the superclass's object unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;

        Object retainFragment = super.onRetainCustomNonConfigurationInstance();

        return retainFragment;
    }

    /**
     * Sets up views and restores saved state, then obtains the playlist either by asking the
     * playlist manager to load it or by building it from resources, and finally applies colors.
     * Service binding is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305552_activity_title);

        // The controls stub is replaced by music_controls; if inflation returns nothing the stub
        // is hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(0xFFFFFFFF);

            View inflated = controls.inflate();

            if (inflated == null)
                controls.setVisibility(View.GONE);
        }

        // Play and pause are looked up only when not cached yet; the other buttons are found and
        // wired each time.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener(this);

        // A fixed-size RecyclerView with a vertical LinearLayoutManager; layoutManager is also
        // used for saving and restoring the scroll row.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance because -1 marks it unresolved.
        if (defaultSource == -1)
            defaultSource = ColorResolver.resolve(this);

        boolean trackInfoPending = false;

        // Restores the track-info dialog state, status text and menu flags written by
        // onSaveInstanceState; the keys must match those used there exactly.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling "LastBad7Html" must stay identical to the one onSaveInstanceState
            // writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // trackInfoPending is true when a fetch was underway or the info dialog was showing;
            // either way the cache age below becomes 0.
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;

            else
                trackInfoPending = showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            // These flags let the menu show the refresh indicator again after rotation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Any saved state counts as a restore, so auto-play happens only on a genuinely fresh
        // launch.
        autoPlayPending = (savedInstanceState == null);

        // While the manager is already loading, its result broadcast will deliver the playlist, so
        // no second load is started.
        if (Audio305552_PlaylistManager.isLoading(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305552_track_types, R.array.Audio305552_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A cached playlist is reused for 24 hours unless track info is being restored
                long maxAge;

                if (!showingTrackInfo && !trackInfoPending)
                    maxAge = DateUtils.DAY_IN_MILLIS;

                else
                    maxAge = 0L;

                // The LOAD request names the JSON file and passes the maximum age in milliseconds;
                // DAY_IN_MILLIS is 86,400,000. The answer arrives as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                Intent loadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305552.PlaylistManager.action.LOAD",
                        null, this, Audio305552_PlaylistManager.class);

                loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                        "Audio305552_playlist.json");
                loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);

                startService(loadIntent);
            }

            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.playlistId = "Audio305552/playlist_788346_504518_305552";

                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio305552_track_files,
                        R.array.Audio305552_track_titles,
                        R.array.Audio305552_track_descriptions,
                        R.array.Audio305552_track_types);

                // The stored shuffle and repeat modes are applied before build so the new playlist
                // starts in the user's chosen modes.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }

        else
        {
            // Without saved state the expandable flag is recomputed; after a restore the saved
            // value is kept.
            if (savedInstanceState == null)
            {
                int resourceId = R.array.Audio305552_track_types;
                int filesId = R.array.Audio305552_track_files;

                playlistExpandable = Playlist.isExpandable(this, resourceId, filesId);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is still expanding, the refresh indicator is shown or queued until
            // the menu exists.
            if (Audio305552_PlaylistManager.isExpanding(this))
                showRefreshIndicator();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdManager.initialize();

        // Assumes getSystemService returns a WindowManager; only the display is null-checked.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();

        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 asks applyThemeColors for the toolbar theme's colors; onToolbarSwatchReady may
        // replace them later.
        applyThemeColors(-1);
    }

    /**
     * Inflates the list menu, then keeps or removes the share and refresh items according to the
     * feature flags before the superclass adds its own entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        boolean showHelpMenu = false;

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown as a toolbar action with the
        // share icon; otherwise it is removed.
        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                int shareAlways = MenuItem.SHOW_AS_ACTION_ALWAYS;

                shareMenuItem.setShowAsAction(shareAlways);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(shareAlways);

                    int iconResource = R.drawable.ic_share_black_24dp;
                    shareMenuItem.setIcon(iconResource);
                }
            }
        }

        else
        {
            final int shareMenuItemResId = R.id.share;

            menu.removeItem(shareMenuItemResId);
        }

        // refreshMenuItem is kept only while the refresh action applies; a queued indicator
        // request is honored now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                showRefreshIndicator();
        }

        else
        {
            refreshMenuItem = null;

            final int refreshMenuItemResId = R.id.refresh;

            menu.removeItem(refreshMenuItemResId);
        }

        // Calls the superclass's three-argument variant with the help menu turned off.
        boolean result = super.onCreateOptionsMenu(inflater, menu, showHelpMenu);

        return result;
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus to match the stored modes each
     * time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final int menuNotFound = -1;

        int menuItemResId = R.id.shuffle_mode;
        MenuItem item = menu.findItem(menuItemResId);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeMenuItemId = menuNotFound;

                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    modeMenuItemId = R.id.shuffle_mode_off;

                else
                    modeMenuItemId = R.id.shuffle_mode_on;

                item = subMenu.findItem(modeMenuItemId);

                if (item != null)
                    item.setChecked(true);
            }
        }

        menuItemResId = R.id.repeat_mode;
        item = menu.findItem(menuItemResId);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeMenuItemId = menuNotFound;

                // An unexpected repeat mode falls back to checking the off entry.
                switch (mode)
                {
                    case OFF:
                        modeMenuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeMenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeMenuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        modeMenuItemId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(modeMenuItemId);

                if (item != null)
                    item.setChecked(true);
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Dispatches control-bar clicks; playback commands go to the service as intents, while prev
     * and next only move the local cursor when the service is not on this playlist.
     */
    @Override
    public void onClick(View view)
    {
        if ((view != null))
        {
            int viewId = view.getId();

            // Play hands the playlist to the service and plays its current index; with no bound
            // service the click does nothing.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = 0;

                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();

                    // PLAYER_TYPE is sent as 0 alongside the track index.
                    final int defaultPlayerType = 0;
                    playIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", defaultPlayerType);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }
            }

            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
            }

            else if (viewId == R.id.prev)
            {
                // When the service holds this playlist, it performs the skip; otherwise the
                // playlist's cursor moves locally and the list redraws without starting playback.
                if (isPlaybackActive())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(prevIntent);
                }

                else
                {
                    // With no playlist the user gets an error toast instead.
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    else
                    {
                        String text = getString(R.string.error_no_playlist);
                        int duration = Toast.LENGTH_LONG;

                        Toast.makeText(this, text, duration).show();
                    }
                }
            }

            else if (viewId == R.id.next)
            {
                if (isPlaybackActive())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(nextIntent);
                }

                else
                {
                    if (playlist != null)
                    {
                        Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
                        playlist.next(advanceReason);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    else
                    {
                        String text = getString(R.string.error_no_playlist);
                        int duration = Toast.LENGTH_LONG;

                        Toast.makeText(this, text, duration).show();
                    }
                }
            }

            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);

                    setShuffleMode(shuffleMode, message);
                }

                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);

                    setShuffleMode(shuffleMode, message);
                }
            }

            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new mode.
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String messageOff = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, messageOff);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        String messageSingle = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, messageSingle);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        String messageAll = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, messageAll);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Fills the track-info fields from the item and optional stream metadata and shows the info
     * dialog, replacing the progress dialog. The UI work is posted to the handler so it runs on
     * the main thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Cleared before posting so a cancel of the progress dialog no longer reaches the finished
        // task.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String shoutcastInfo;

                    // Metadata is compared by reference with TrackMetadata.empty(), so only that
                    // exact instance counts as no metadata.
                    if ((metadata != null) && (metadata != TrackMetadata.empty()))
                    {
                        String br = System.getProperty("line.separator");

                        // A song title from the stream is appended after two line separators; for
                        // example item "Radio" and song "X" give "Radio", a blank line, then "X".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + br + br + metadata.getSongTitle();

                        else
                            trackInfoTitle = item.title;

                        String format;
                        int resId;
                        Object args[];

                        // Any non-zero status counts as online; the listener, peak, max and
                        // bitrate lines follow, each formatted into its own string resource.
                        if (metadata.status != 0)
                            resId = R.string.metadata_status_online;

                        else
                            resId = R.string.metadata_status_offline;

                        format = getString(resId);
                        shoutcastInfo = format + br;

                        resId = R.string.metadata_current_listeners;
                        args = new Object[2];
                        args[0] = Integer.valueOf(metadata.currentListeners);
                        args[1] = Integer.valueOf(metadata.uniqueListeners);
                        String listeners = getString(resId, args);
                        shoutcastInfo += listeners + br;

                        resId = R.string.metadata_peak_listeners;
                        args = new Object[1];
                        args[0] = Integer.valueOf(metadata.peakListeners);
                        String peakListeners = getString(resId, args);
                        shoutcastInfo += peakListeners + br;

                        resId = R.string.metadata_max_listeners;
                        args = new Object[1];
                        args[0] = Integer.valueOf(metadata.maxListeners);
                        String maxListeners = getString(resId, args);
                        shoutcastInfo += maxListeners + br;

                        resId = R.string.metadata_bitrate;
                        args = new Object[1];
                        args[0] = Integer.valueOf(metadata.bitrate);
                        String bitrate = getString(resId, args);
                        shoutcastInfo += bitrate;
                    }

                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;

                    // Artist, album and year are emptied so their sections are hidden; only title,
                    // stream details and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // An empty result for a new URI is remembered in lastBadHtml, so the next
                    // request for that stream skips the fetch.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && isNewBadHtml(item.uri))
                    {
                        lastBadHtml = item.uri;
                    }
                }
            });
    }

    /**
     * Handles the toolbar actions; anything not marked handled is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();

        // This action only shows the no_current_track toast.
        if (id == R.id.goto_current_track)
        {
            String format = getString(R.string.no_current_track);
            int duration = Toast.LENGTH_LONG;

            Toast.makeText(this, format, duration).show();
            handled = true;
        }

        else if (id == R.id.refresh)
        {
            // Saves the scroll row and playback state, then asks the playlist manager to expand
            // the playlist again from resources.
            savePlaybackState();

            startPlaylistManager();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        }

        else if (id == R.id.repeat_mode_all)
        {
            // The repeat submenu entries need a playlist and change the mode without a toast.
            if (playlist != null)
            {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

                setRepeatMode(mode, null);
                handled = true;
            }
        }

        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                setRepeatMode(mode, null);
                handled = true;
            }
        }

        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

                setRepeatMode(mode, null);
                handled = true;
            }
        }

        else if (id == R.id.share)
        {
            String trackTitle = "";
            String itemText = "";

            // Prefers the service's now-playing text, skipped when it equals the no_track string,
            // followed by the current item's URL when it has one.
            if ((audioService != null) && audioService.hasTrack())
            {
                trackTitle = audioService.getNowPlayingText();

                if ((trackTitle != null) && (trackTitle.length() > 0))
                {
                    int resId = R.string.no_track;
                    String noTrackText = getString(resId);

                    // The no_track placeholder is never shared as if it were a title.
                    if (trackTitle.equals(noTrackText) == false)
                        itemText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if ((currentItem != null) && currentItem.hasUrl())
                {
                    int len = itemText.length();

                    if (len > 0)
                        itemText += " ";

                    itemText += currentItem.uri;
                }
            }

            else if (playlist != null)
            {
                // Without a service track, the playlist's current item is formatted instead; index
                // -1 means there is no current item.
                int index = playlist.getCurrentIndex();

                if (index != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    itemText = formatTrackLabel(currentItem);
                }
            }

            String shareText = itemText;

            // An empty text falls back to listening_to with the activity title.
            if (shareText.length() == 0)
            {
                String activityTitle = getString(R.string.Audio305552_activity_title);
                shareText = getString(R.string.listening_to, activityTitle);
            }

            String shareAction = Intent.ACTION_SEND;
            Intent shareIntent = new Intent(shareAction);
            String shareType = "text/plain";

            shareIntent.setType(shareType);
            String extra = Intent.EXTRA_TEXT;
            shareIntent.putExtra(extra, shareText);

            startActivity(shareIntent);
            handled = true;
        }

        else if (id == R.id.shuffle_mode_off)
        {
            // The shuffle entries do not set handled, so the superclass is also given the item
            // afterwards.
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

            setShuffleMode(mode, null);
        }

        else if (id == R.id.shuffle_mode_on)
        {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

            setShuffleMode(mode, null);
        }

        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(stopIntent);
            }

            handled = true;
        }

        if (handled == false)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the
     * indicator, persists the mode under PLAYLIST_MODE and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String userToastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            // Switching to SHUFFLE reorders the playlist immediately; switching back to SEQUENTIAL
            // only changes the mode field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            boolean playlistMatch = false;

            if (playlist != null)
                playlistMatch = servicePlaylist.hasSameOrder(playlist);

            // The service's playlist is shuffled only when hasSameOrder reports its order differs
            // from the activity's playlist.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && (playlistMatch == false))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        // The same preferences file and key read by getShuffleMode, so the choice survives
        // restarts; commit writes synchronously.
        String prefsFile = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(prefsFile, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                String prefsName = "PLAYLIST_MODE";
                String prefsValue = mode.name();
                prefsEditor.putString(prefsName, prefsValue);
                prefsEditor.commit();
            }
        }

        if ((userToastText != null) && (userToastText.length() > 0))
            showToast(userToastText);
    }

    /**
     * SEQUENTIAL and unknown modes restore the plain shuffle icon in the secondary color; SHUFFLE
     * only changes the tint to the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            int resourceId = 0;

            switch (mode)
            {
                case SEQUENTIAL:
                    resourceId = R.drawable.ic_shuffle_black_24dp;

                    shuffleButton.setImageDrawable(getResources().getDrawable(resourceId));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    resourceId = R.drawable.ic_shuffle_black_24dp;

                    shuffleButton.setImageDrawable(getResources().getDrawable(resourceId));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the activity's playlist, updates the indicator, persists
     * it under REPEAT_MODE and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String userToastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        String prefsFile = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(prefsFile, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                String prefsName = "REPEAT_MODE";
                String prefsValue = mode.name();
                prefsEditor.putString(prefsName, prefsValue);
                prefsEditor.commit();
            }
        }

        if ((userToastText != null) && (userToastText.length() > 0))
            showToast(userToastText);
    }

    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color, and ALL_TRACKS the repeat icon in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageButton != null)
        {
            int resourceId = 0;

            switch (mode)
            {
                case OFF:
                    resourceId = R.drawable.ic_repeat_black_24dp;

                    imageButton.setImageDrawable(getResources().getDrawable(resourceId));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    resourceId = R.drawable.ic_repeat_one_black_24dp;
                    imageButton.setImageDrawable(getResources().getDrawable(resourceId));
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    resourceId = R.drawable.ic_repeat_black_24dp;

                    imageButton.setImageDrawable(getResources().getDrawable(resourceId));

                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageButton.setColorFilter(color);
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    resourceId = R.drawable.ic_repeat_black_24dp;

                    imageButton.setImageDrawable(getResources().getDrawable(resourceId));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Acts on a track context-menu choice; the group id names the action and the item id is the
     * playlist index of the track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int playlistItemId = item.getItemId();

        // Item id -1 carries no track index, so the superclass handles it.
        if (playlistItemId == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case CONTEXT_RINGTONE:
            {
                if (ringtoneEnabled)
                {
                    // Settings writing is checked first; only with it allowed does the flow move
                    // on to the storage permission, otherwise the write-settings dialog starts the
                    // chain.
                    if (canWriteSettings())
                        ensureStoragePermission(REQUEST_GET_RINGTONE_PERMISSION, playlistItemId);

                    else
                        ensureWriteSettingsPermission(REQUEST_GET_RINGTONE_PERMISSION, playlistItemId);
                }

                break;
            }

            case CONTEXT_NOTIFICATION_SOUND:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        ensureStoragePermission(REQUEST_GET_NOTIFICATION_SOUND_PERMISSION, playlistItemId);

                    else
                        ensureWriteSettingsPermission(REQUEST_GET_NOTIFICATION_SOUND_PERMISSION, playlistItemId);
                }

                break;
            }

            case CONTEXT_ALARM_SOUND:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        ensureStoragePermission(REQUEST_GET_ALARM_SOUND_PERMISSION, playlistItemId);

                    else
                        ensureWriteSettingsPermission(REQUEST_GET_ALARM_SOUND_PERMISSION, playlistItemId);
                }

                break;
            }

            case CONTEXT_SHARE:
            {
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(playlistItemId);

                        if (trackItem != null)
                        {
                            // The share text is built by formatTrackLabel, the same label used by
                            // the toolbar share action's playlist fallback.
                            String shareText = formatTrackLabel(trackItem);

                            if (shareText.length() == 0)
                            {
                                // An empty label falls back to text resolved from defaultSource
                                // inside listening_to.
                                String activityTitle = ColorResolver.resolve(this, defaultSource);
                                shareText = getString(R.string.listening_to, activityTitle);
                            }

                            String shareAction = Intent.ACTION_SEND;
                            shareIntent = new Intent(shareAction);

                            String shareType = "text/plain";
                            shareIntent.setType(shareType);

                            String extra = Intent.EXTRA_TEXT;
                            shareIntent.putExtra(extra, shareText);
                        }

                        else
                        {
                            String message = getString(R.string.error_could_not_get_selected_item);

                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }

                    else
                    {
                        String message = getString(R.string.error_no_playlist);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }

                break;
            }

            case CONTEXT_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(playlistItemId);

                    if (trackItem != null)
                    {
                        trackItem.type.isLiveStream();
                        // The item is stored first because onPrepareDialog, triggered by
                        // showDialog, reads it to start the fetch.
                        pendingTrackInfoItem = trackItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }

                break;
            }

            case CONTEXT_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(playlistItemId);

                    if ((trackItem != null) && trackItem.isCacheable() && (trackItem.type.isLiveStream() == false))
                    {
                        // A bound cache service downloads directly with auto-play on; otherwise
                        // the DOWNLOAD intent starts AudioCacheService with the URI and AUTOPLAY
                        // true.
                        if (cacheService != null)
                            cacheService.downloadItem(trackItem.uri, false, true);

                        else
                        {
                            // Uses the application context so the started service is not addressed
                            // through this activity.
                            Intent startIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            startIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", trackItem.uri);
                            startIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);

                            startService(startIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            }

            case CONTEXT_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(playlistItemId);

                    if ((trackItem != null) && trackItem.isCacheable() && (trackItem.type.isLiveStream() == false))
                    {
                        if (cacheService != null)
                            cacheService.downloadItem(trackItem.uri, false, false);

                        else
                        {
                            Intent startIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            startIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", trackItem.uri);
                            startIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);

                            startService(startIntent);
                        }
                    }
                }

                break;
            }

            // Cancelling needs a bound cache service; without one the choice is silently ignored.
            case CONTEXT_CANCEL_DOWNLOAD:
            {
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem trackItem = playlist.getItem(playlistItemId);

                    if (trackItem != null)
                        cacheService.cancelDownload(trackItem.uri);
                }

                break;
            }

            // Both play groups start the chosen track through playTrack.
            case CONTEXT_PLAY:
            {
                playTrack(playlistItemId);
                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case CONTEXT_PLAY_2:
            {
                playTrack(playlistItemId);
                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case CONTEXT_PAUSE:
            {
                // Pause and stop act only when the service holds this playlist and the chosen
                // index is its current track; choosing another row does nothing.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }

                break;
            }

            case CONTEXT_STOP:
            {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }

                break;
            }

            // For the current track the service seeks to 0 and the cached size is zeroed; for any
            // other track only the cached size is zeroed, which needs the cache service. The list
            // redraws only if something changed.
            case CONTEXT_RESET:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        // playlist.getUri supplies the cache key for the chosen index.
                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getUri(playlistItemId), 0);

                        changed = true;
                    }

                    else if (cacheService != null)
                    {
                        cacheService.setItemSize(playlist.getUri(playlistItemId), 0);
                        changed = true;
                    }

                    else
                        changed = false;

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            // Deletes the cached file through the bound cache service, or through a DELETE intent
            // when it is not bound.
            case CONTEXT_DELETE_CACHE_ITEM:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(playlistItemId);

                    if (trackItem != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteItem(trackItem.uri);

                        else
                        {
                            Intent startIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            startIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", trackItem.uri);

                            startService(startIntent);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every recognized group reports the item as handled, even when its guards skipped the
        // action.
        return true;
    }

    /**
     * Dialog ids for showDialog and removeDialog; the progress dialog's id is always one more than
     * the info dialog's.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = DIALOG_TRACK_INFO + 1;

    /**
     * Supplies audio_main as the activity's layout.
     */
    @Override
    protected void setContentView()
    {
        int layoutResId = R.layout.audio_main;

        setContentView(layoutResId);
    }

    /**
     * Ads are refreshed on restart only for expandable playlists.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
            AdManager.refresh();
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

    /**
     * A background color of -1 means no swatch color, so only the tint is updated; textColor goes
     * to applyThemeColors, where -1 again means the theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    /**
     * Writes the keys onCreate reads back; the track-info fields are saved whether or not a dialog
     * is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Written only during a fetch, so onCreate sees null otherwise and does not treat a fetch
        // as pending.
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog shows; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Handles the return from the write-settings screen; the result code is not read,
     * canWriteSettings is queried again instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    {
        // When settings can now be written and a request is pending, the chain continues to the
        // storage permission step; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
            }

            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass still receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * The playlist is published through the manager's static setter before the SAVE intent starts,
     * because the manager is given no playlist in the intent itself.
     */
    private void savePlaylistToFile()
    {
        Intent saveIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305552.PlaylistManager.action.SAVE",
                null, this, Audio305552_PlaylistManager.class);

        saveIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305552_playlist.json");

        Audio305552_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Seeds the manager with a playlist built from the expander's id, modes and owner, then sends
     * EXPAND with the resource array ids and file name; the result comes back as PLAYLIST_EXPANDED
     * or ERROR.
     */
    private void startPlaylistManager()
    {
        Intent loadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305552.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio305552_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistId = "Audio305552/playlist_788346_504518_305552";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio305552_PlaylistManager.setCurrentPlaylist(expander.build());

        loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio305552_track_files);
        loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio305552_track_titles);
        loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio305552_track_descriptions);
        loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio305552_track_types);
        loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305552_playlist.json");
        // SAVE_AFTER_EXPANDING is true, so the expanded-playlist handler does not save again
        // itself.
        loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(loadIntent);

        showRefreshIndicator();
    }

    /**
     * Binds both services and registers the three receivers; onStop reverses each step, so every
     * registration here lives only while the activity is started.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding uses the START action with PLAYER_TYPE 0; serviceBinding is set first so a
        // second onStart before the connection arrives does not bind again.
        if (serviceBound == false && serviceBinding == false)
        {
            serviceBinding = true;

            Intent startIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

            int bindFlags = Context.BIND_AUTO_CREATE;
            bindService(startIntent, serviceConnection, bindFlags);
        }

        // cacheServiceBound takes bindService's return value, so a failed bind is retried on the
        // next start.
        if (cacheServiceBound == false)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The receiver accepts state, title, position, track and error broadcasts in the default
        // category.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");

            String category = Intent.CATEGORY_DEFAULT;
            filter.addCategory(category);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");

            String category = Intent.CATEGORY_DEFAULT;
            filter.addCategory(category);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305552.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305552.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305552.PlaylistManager.broadcast.ERROR");

            final String category = Intent.CATEGORY_DEFAULT;
            filter.addCategory(category);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Runs immediately; if the service has not connected yet the seek bar is just disabled
        // until onServiceConnected refreshes it.
        updateSeekBar();
    }

    /**
     * The scroll row and playback state are saved on every pause, so they survive even if the
     * activity is later destroyed.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();

        retainedInstance = false;
    }

    /**
     * Reverses onStart: saves an expandable playlist, cancels the cache task, unbinds both
     * services, unregisters all receivers and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // A save is skipped while the manager reports one already running.
        if (playlistExpandable)
        {
            if (Audio305552_PlaylistManager.isSaving(this) == false)
                savePlaylistToFile();
        }

        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinds when only a bind request is outstanding, so a connection that arrives late is
        // not left attached.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are looked up again the next time they are needed after the activity restarts.
        trackTitleView = null;
        seekBar = null;

        hideRefreshIndicator();
    }

    /**
     * With the refresh item present the progress action view is expanded at once; otherwise the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        }

        else
            startProgressWhenReady = true;
    }

    /**
     * Collapses the progress view if any and cancels a queued request.
     */
    void hideRefreshIndicator()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * True whenever the bound service holds the same playlist as this activity, whether or not it
     * is playing; every control and receiver uses it to decide whether service events concern this
     * screen.
     */
    private boolean isPlaybackActive()
    {
        boolean isPlaying = false;

        if ((audioService != null) && (playlist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            boolean playlistMatch = playlist.isSameAs(servicePlaylist);

            if (playlistMatch)
                isPlaying = true;
        }

        return isPlaying;
    }

    /**
     * The text is stored in statusText even when the view is missing, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Looks the label up on first use and caches it.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Re-finds the seek bar and, when the service holds this playlist, sets its range, position,
     * labels, user-seek listener and the play and pause buttons; otherwise it only disables the
     * bar.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && isPlaybackActive())
            {
                seekBar.setEnabled(true);

                // Without a loaded track the bar is enabled but sits at 0 with no range change.
                boolean isPrepared = audioService.hasTrack();

                if (isPrepared)
                {
                    int maxDuration = audioService.getDuration();
                    seekBar.setMax(maxDuration);

                    // The title is read from the service only when the title view is not cached;
                    // playTrack and onStop clear that cache to force a refresh.
                    if (trackTitleView == null)
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = audioService.getDuration();

                    if (totalDuration != -1)
                        setTotalTimeText(TimeFormatter.format(totalDuration));

                    else
                        setTotalTimeText("0:00");

                    // The one-second updater loop is started only while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }

                else
                    seekBar.setProgress(0);

                // A new listener replaces the old one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        ;
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                    {
                        // Only user drags seek, so the service's own position updates do not feed
                        // back into seekTo; the label still follows the drag even when the service
                        // is on another playlist.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlaybackActive())
                                    audioService.seekTo(position);

                                setCurrentTimeText(TimeFormatter.format(position));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        ;
                    }
                });

                // Play and pause visibility follow the service's state at the time of the refresh.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }

            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Shows exactly one of the two buttons: pause while playing this playlist, play in every other
     * case.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // For example isPlaying true but the service on another playlist still shows the play
        // button.
        boolean shouldDisplay = ((isPlaying == true) && isPlaybackActive());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (shouldDisplay)
                playButton.setVisibility(View.GONE);

            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (shouldDisplay)
                pauseButton.setVisibility(View.VISIBLE);

            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The cache service can be bound by more than one screen, so switchCache points it at this
     * playlist's record file on every connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;

            // The binder holds the service through serviceReference, which is read once here.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            cacheService.switchCache("Audio305552_cache.dat");
        }

        // On disconnect the cache reference and any pending cache task are dropped; onStart binds
        // again on the next start if the flag is false.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            pendingCacheTask = null;
            cacheService = null;
        }
    };

    /**
     * Stores the service, refreshes the controls, and reconciles playlists: an empty service gets
     * this playlist, and a service already on the same playlist has its instance adopted so both
     * share one object.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            AudioService serviceObject = (AudioService) binder.serviceReference.get();

            audioService = serviceObject;
            serviceBound = true;

            updateSeekBar();

            // Connecting to a paused service starts the blinking time label at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTask != null)
                    blinkTask.start();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A null or empty service playlist is replaced by the activity's without starting
                // playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                else
                {
                    boolean playlistMatch = playlist.isSameAs(servicePlaylist);

                    // Adopt the service's instance of the same playlist
                    if (playlistMatch)
                    {
                        // After adoption the adapter shows the service's instance, so cursor moves
                        // made by the service appear in the list.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A fresh launch starts track 0 here. As in refreshPlaylistView, a service playing or paused
                // on this same playlist is left alone. The flag is then cleared so
                // refreshPlaylistView does not start it again.
                if (autoPlayPending)
                {
                    int requestedIndex = 0;
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist()))
                    {
                        playTrack(requestedIndex);
                    }
                    autoPlayPending = false;
                }
            }

            // The indicators reflect the stored modes, which may differ from the service's own.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Only the bound flag is cleared; audioService keeps pointing at the old object until a
        // reconnect or onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service holds this playlist;
     * everything else is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlaybackActive())
            {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action))
                {
                    String playerStateText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");

                    final int defaultPlayerType = 0;
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", defaultPlayerType);
                    // valueOf throws IllegalArgumentException if the STATE extra is not a
                    // PlaybackState name.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateText);

                    switch (playerState)
                    {
                        // Preparing shows the new title, switches to the pause button, stops
                        // blinking and resets the progress to 0:00.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                String nowPlayingText = audioService.getNowPlayingText();
                                setTrackTitle(nowPlayingText);
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTask != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            break;
                        }

                        // Stopped resets progress, shows the play button, stops blinking and
                        // clears the title unless it is the no_track placeholder.
                        case Stopped:
                        {
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTask != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // The no_track placeholder is kept as is; any other title is blanked.
                            if (statusText != null)
                            {
                                String noTrackText = getString(R.string.no_track);

                                if (statusText.equals(noTrackText) == false)
                                    setTrackTitle("");
                            }

                            break;
                        }

                        // Playing runs a full seek-bar refresh, which also restarts the progress
                        // updater loop.
                        case Playing:
                        {
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkTask != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                        }

                        // Paused starts the blinking time label and shows the play button.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            if (blinkTask != null)
                                blinkTask.start();

                            break;
                        }

                        default:
                            break;
                    }

                    // The list redraws after every state change so row indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position comes from the SEEK_POSITION extra, defaulting to 0 when
                    // absent.
                    if (seekBar != null)
                    {
                        final int DEFAULT_PLAYBACK_POSITION = 0;
                        int seekPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION",
                                DEFAULT_PLAYBACK_POSITION);

                        seekBar.setProgress(seekPosition);

                        String positionText = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(positionText);
                    }
                }

                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");

                    // An empty title becomes the no_track text; a title arriving while stopped is
                    // blanked unless no_track is already shown.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                        nowPlayingText = getString(R.string.no_track);

                    else if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null)
                            {
                                int resId = R.string.no_track;
                                String noTrackText = getString(resId);

                                if (statusText.equals(noTrackText) == false)
                                    nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }

                else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)
                        && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action))
                {
                    // Reached for ERROR broadcasts only; TRACK_CHANGED matches none of these
                    // branches, and an error without a message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Counts the device as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE,
     * so a missing manager still counts as having a phone.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhoneService = true;
        String serviceName = Context.TELEPHONY_SERVICE;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(serviceName);

        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
            hasPhoneService = false;

        return hasPhoneService;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
        }
    }

    // Brings a newly loaded playlist in line with the one the service is playing
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a bound service or a new playlist nothing happens; otherwise the service always
        // ends up holding newPlaylist, except when the early return below fires.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // Compares against the playlist field, which both callers have already set to
                // newPlaylist before calling.
                if (servicePlaylist.matches(playlist) == false)
                {
                    // A service playing a different playlist is left alone and keeps its own list.
                    if (servicePlaylist.isSameAs(newPlaylist) == false)
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only when the item there is still its current
                    // item; otherwise the current item is searched in the new list, first by item
                    // and then by URI.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            // For example service index 4 holding a different item, with the
                            // current item found at 7 in the new list, moves the new cursor to 7.
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }

                        else
                            index = -1;
                    }

                    // An index of -1 or one outside the new list leaves its cursor unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new playlist takes over the service's playback state so savePlaybackState
                // and the rows reflect it.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Installs playlists produced by the playlist manager and reacts to its not-loaded and error
     * outcomes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean playlistMatch = true;

            String action = intent.getAction();

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playlistMatch is false when the service is unbound or holds a different
                // playlist; a service with no playlist counts as a match, so a true value implies
                // a bound service.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
                    playlistMatch = false;

                // The stored modes are read before the swap and override whatever modes the loaded
                // file carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio305552_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // The activity adopts the loaded instance, then syncs it into the service and
                    // redraws, which can trigger the pending auto-play.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written back to file right away, while an expanded one
                    // relies on the manager's save-after-expanding request.
                    savePlaylistToFile();

                    // Safe to dereference the service here because playlistMatch can only stay
                    // true when it is bound.
                    if (playlistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Resuming onto a paused service restarts the blinking label as in
                    // onServiceConnected.
                    if ((audioService != null) && isPlaybackActive())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTask != null)
                                blinkTask.start();
                        }
                    }
                }
            }

            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                startPlaylistManager();

            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as for a loaded playlist, minus the file save and the seek-bar
                // refresh, followed by hiding the refresh indicator.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
                    playlistMatch = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio305552_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The indicator is hidden even when the manager returned no playlist.
                hideRefreshIndicator();
            }

            else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305552.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR broadcasts get here; the STATUS extra names a PlaylistStatus, and
                // valueOf throws IllegalArgumentException for any other name.
                String playlistStatusText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");

                if (playlistStatusText != null)
                {
                    // Only ERROR_EXPANDING has a reaction, hiding the refresh indicator; other
                    // statuses are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusText);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshIndicator();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }
}
