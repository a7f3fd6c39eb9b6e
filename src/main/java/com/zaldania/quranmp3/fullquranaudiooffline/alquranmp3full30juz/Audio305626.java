/*
 * An activity that lists this screen's audio tracks in a RecyclerView and plays them through a
 * bound AudioService. It also binds AudioCacheService to track per-item download and play state.
 * onCreate either builds the playlist from resource arrays or asks Audio305626_PlaylistManager to
 * load or expand it. onStart binds both services and registers the broadcast receivers, and onStop
 * undoes each of those steps. Broadcasts from the audio service, the playlist manager and the
 * ringtone service drive the seek bar, the title, the play/pause buttons and the list. The
 * `playlist` field, `audioService` and the `initialLoad` flag are shared by all these paths.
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

/**
 * Acts as the click listener for the transport controls and as the adapter's row-click and
 * row-context-menu listener. Each row action carries the track's position in `playlist`, so the
 * adapter and this field must describe the same list.
 */
public class Audio305626 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * The body is empty, so any intent delivered to this receiver is ignored.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Turns playback broadcasts into UI updates on the seek bar, the time labels, the title and
     * the play/pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String intentAction = intent.getAction();
            // Every broadcast is dropped unless the service holds a playlist that isSameAs this
            // screen's. This keeps another list's progress or title from appearing here.
            if (isPlayingPlaylist())
            {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(intentAction))
                {
                    String newState = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState, and NullPointerException when the STATE extra is missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                    switch (state)
                    {
                        case Stopped:
                            // onStop sets seekBar to null, so a Stopped broadcast after a restart
                            // looks the view up again before resetting it.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");

                            updatePlayPause(false);
                            if (blinkTimer != null && timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked only when it shows something other than the
                            // no_track text. A "no track" message set by NOW_PLAYING_TEXT_CHANGED
                            // therefore stays visible after a stop.
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        case Preparing:
                            // The title is taken straight from the service so it is right before
                            // any NOW_PLAYING_TEXT_CHANGED broadcast arrives.
                            // updatePlayPause(true) shows the pause button while the track is
                            // still loading.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPause(true);
                            // Each state except Paused stops the blink and forces the time label
                            // visible, because the timer may have stopped on its hidden phase.
                            if (blinkTimer != null && timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;

                        case Playing:
                            // updateSeekBar reads the duration and position from the service and
                            // starts the once-a-second progressUpdater when the service reports
                            // playing.
                            updateSeekBar();
                            updatePlayPause(true);
                            if (blinkTimer != null && timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPause(false);
                            // While paused, the blink timer flashes the current-time label until
                            // another state change stops it.
                            if (blinkTimer != null) blinkTimer.start();
                            break;
                    }
                    // Rows are redrawn so the adapter can show the new state next to the current
                    // track. recyclerView is set in onCreate, which runs before onStart registers
                    // this receiver.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(intentAction))
                {
                    if (seekBar != null) {
                        // The position extra is applied directly as seek bar progress, in the same
                        // units as the max that updateSeekBar sets from getDuration. A missing
                        // extra reads as 0.
                        final int timePosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(timePosition);
                        setTimeCurrent(formatTimeOf(timePosition));
                    }
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
                {
                    String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no_track string. When the service is
                    // stopped and the title already shows other text, the new text is replaced by
                    // an empty one, which matches the Stopped branch above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(intentAction))
                {
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(intentAction))
                {
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    // A missing message leaves the current title untouched.
                    if (errorMessage != null) setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the results of the LOAD, EXPAND and SAVE requests sent to
     * Audio305626_PlaylistManager. The new playlist itself is read from the manager's static
     * current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String intentAction = intent.getAction();
            // Stays true unless there is no service, or the service holds a non-null playlist that
            // differs from this one. Because && binds tighter than ||, a service with a null
            // playlist keeps the flag true, and the new list is handed to it below.
            boolean serviceIsPlayingPlaylist = true;
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceIsPlayingPlaylist = false;
                }

                // Apply user modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes saved in shared preferences override whatever the loaded playlist
                // carried, so the user's last choice survives a reload.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result means the manager has no playlist to offer, and nothing on screen
                // changes.
                Playlist pl = Audio305626_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist runs before setupAdapter. That way the service's
                    // current track index is copied into the new list before the adapter shows it
                    // and before setupAdapter's first-load autoplay can run.
                    updateServicePlaylist(playlist);
                    setupAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The list is written back with the user's modes applied.
                    savePlaylistFile();

                    if (serviceIsPlayingPlaylist) {
                        // This repeats the hand-over only when the service had no list or an equal
                        // one. startIndex is reset to 0 after every setPlaylist in this class.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Loading may finish after onServiceConnected has already run, so the
                    // paused-state blink is started here as well when the service is paused on
                    // this list.
                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // A list that could not be loaded is rebuilt from the resource arrays.
                // expandPlaylist also turns on the refresh indicator, which a later
                // PLAYLIST_EXPANDED or ERROR broadcast turns off.
                expandPlaylist();
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                // Same decision as in PLAYLIST_LOADED. No save follows here, because
                // expandPlaylist sends SAVE_AFTER_EXPANDING with its request.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceIsPlayingPlaylist = false;
                }

                // Apply user modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio305626_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    setupAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceIsPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh indicator is stopped even when no playlist came back.
                stopRefresh();
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                String statusName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING has an effect: it stops the refresh indicator started
                    // by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions, but both branches are empty,
     * so neither result changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String intentAction = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(intentAction))
            {
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(intentAction))
            {
            }
        }
    }

    /**
     * A background pass that brings the cache service's per-item flags in line with the playlist
     * and the player. The `activity` field must be assigned before execute, because doInBackground
     * dereferences it on its first line.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio305626 activity;
        @Override
        protected final Object doInBackground(final Object... params)
        {
            // Records whether any cache record was altered, so onPostExecute redraws the list only
            // when needed.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // A complete flag survives only when caching is enabled and the file is still on
                // disk. For example, with caching enabled and a missing file, the flag is cleared.
                // With caching disabled, it is cleared even if the file exists.
                boolean deleteAfterPlay = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds a different list, the current item becomes
                    // AudioItem.empty(). No row should match it, so every PLAYING or STREAMING
                    // record in this list is reset to STOPPED.
                    boolean isPlaylistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistMatch ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Each iteration checks isCancelled, so onStop's cancel(true) ends the pass
                    // without walking the rest of the list.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String path = item.uri;
                        boolean currentItemMatch = item.isSameAs(currentItem);
                        if (activity.cacheService.containsItem(path)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                            if (cacheItem.complete &&
                                    !(deleteAfterPlay && activity.hasCachedFile(path))) {
                                activity.cacheService.setItemComplete(path, false);
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download enabled, QUEUED items start downloading here.
                            // Live streams and items that are not cacheable are skipped.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadItem(item.uri, false, false);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // Any record still marked as playing or streaming that is not the
                                // service's current item is set back to STOPPED.
                                if (!isPlaylistMatch || !currentItemMatch) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current item gets its state from the player: STREAMING or
                        // PLAYING while playing, PAUSED while paused. When the player is stopped,
                        // the record is left as it was. This runs whether or not the cache already
                        // holds a record for the path.
                        if (isPlaylistMatch && currentItemMatch) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // No audio service bound

                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        // With no audio service there is no current track to compare against, so
                        // only the complete-flag check is made and playback states stay untouched.
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String path = item.uri;
                        if (activity.cacheService.containsItem(path) &&
                                activity.cacheService.getCacheItem(path).complete &&
                                !(deleteAfterPlay && activity.hasCachedFile(path))) {
                            activity.cacheService.setItemComplete(path, false);
                            changed = true;
                        }
                    }
                }
            }

            // AsyncTask is used with raw types, so the flag is boxed and read back as a Boolean in
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            Boolean changed = (Boolean) result;
            // The redraw is skipped when the task was cancelled, nothing changed, or the list view
            // is gone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private static boolean shouldRefresh = true;
    /**
     * Static and shared by every instance; only isParentReachable uses it.
     */
    private static ParentChecker navigationHelper = new ParentChecker();

    /**
     * WHITE works as a "not resolved yet" marker. onCreate replaces it once with
     * ColorResolver.resolve.
     */
    int defaultColor = Color.WHITE;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Mirrors the text last passed to setTrackTitle. It is saved as "StatusText" and restored in
     * onCreate, so the title survives recreation.
     */
    private String statusText;

    /**
     * The list shown on screen. onServiceConnected may replace it with the service's own instance
     * when the two are the same list, so both then share one index and state.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;

    /**
     * onStart overwrites this with the stored default play mode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound is set only by the connection callback. serviceBinding is set when bindService
     * is called, so onStop also unbinds a binding that has not connected yet, and onStart does not
     * bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService. It is true as soon as the binding request succeeds,
     * before cacheService is assigned.
     */
    private boolean cacheBound;
    private CacheLoader cacheLoader;
    /**
     * Both colors start as white with 0xDF alpha, until applyColors sets them from the toolbar
     * theme or swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int controlsBackgroundColor;

    /**
     * True when the track resources must go through Audio305626_PlaylistManager. It decides the
     * load path in onCreate, the save in onStop and whether a refresh action exists.
     */
    private boolean playlistExpandable;
    private CacheSyncTask cacheSyncTask;

    /**
     * The refresh item may not exist yet when a refresh begins. startRefresh then sets
     * startProgressWhenReady, and onCreateOptionsMenu starts the indicator once the item is found.
     */
    private MenuItem refreshItem;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private boolean retainingInstance;
    /**
     * True only on a fresh start with no saved state. It is cleared by whichever of setupAdapter
     * or onServiceConnected first sees both a playlist and a service.
     */
    private boolean initialLoad;
    /**
     * These flags gate both the context menu entries and their handlers; each is true here.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    /**
     * They carry a ringtone request across the storage permission dialog and the system
     * write-settings screen. -1 means no request is pending. Each outcome resets both fields.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blink. run() applies the current phase and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick toggles the time label. Starting with blinkVisible false, the first tick hides the
     * label and the second shows it again. Callers that stop the timer set the label visible
     * themselves, since it may stop while hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds share text in the form "Title (artist, album, year)" with the item's uri appended
     * when hasUrl. For title "A", artist "B", no album and year "2", the text is "A (B, 2)". With
     * no title, the uri alone is used; with neither, the text is empty. The result always goes
     * through the listening_to format string.
     */
    private String nowPlayingText(AudioItem item)
    {
        String nowPlaying;
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = nowPlaying + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    nowPlaying = details + ")";
                }
                if (item.hasUrl()) {
                    if (nowPlaying.length() > 0) nowPlaying = nowPlaying + " ";
                    nowPlaying = nowPlaying + item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
            else {
                nowPlaying = "";
            }
        }
        else {
            nowPlaying = "";
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Types 1, 2 and 3 stand for ringtone, notification and alarm. The type is also the permission
     * request code, so onRequestPermissionsResult can tell which sound to set. The pending fields
     * are stored first so that the result callbacks can find the track.
     */
    private void setAsSound(final int type, final int trackIndex)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is needed, the confirm dialog asks first. OK sends the permission
            // request with pendingRingtoneType as its code, and Cancel or dismissal clears both
            // pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why this permission needed
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio305626.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, okListener, cancelListener);
            }
            else {
                // No explanation needed, request the permission
                String permissions[] = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // The request code is the sound type, which routes the grant result to the
                // matching case in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        }
        else {
            // Permission has already been granted
            switch (type)
            {
                case 1:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /** Called when context menu is opening.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /** Called when a context menu option is selected.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        boolean handled;
        // The menu item id holds the track index. -1 is not a track, so such items go to the
        // superclass.
        final int trackIndex = item.getItemId();
        if (trackIndex != -1)
        {
            final int group = item.getGroupId();
            switch (group)
            {
                case 1: // ringtone
                    // For groups 1 to 3, when the app may not write system settings, the
                    // write-settings screen is requested first. onActivityResult then resumes with
                    // setAsSound using the pending values.
                    if (canSetRingtone)
                    {
                        if (!canWriteSettings()) {
                            requestWriteSettings(1, trackIndex);
                        }
                        else {
                            setAsSound(1, trackIndex);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (canSetNotification)
                    {
                        if (!canWriteSettings()) {
                            requestWriteSettings(2, trackIndex);
                        }
                        else {
                            setAsSound(2, trackIndex);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (canSetAlarm)
                    {
                        if (!canWriteSettings()) {
                            requestWriteSettings(3, trackIndex);
                        }
                        else {
                            setAsSound(3, trackIndex);
                        }
                    }
                    break;

                case 4: // share
                    if (canShare)
                    {
                        // Shares a plain-text ACTION_SEND built from nowPlayingText. A missing
                        // playlist or item shows a toast instead, and no activity is started.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String nowPlaying = nowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ColorResolver.resolve(this, defaultColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // trackInfoItem must be set before showDialog(3), because
                            // onPrepareDialog for id 3 reads it to choose and start the lookup
                            // task.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // queue
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Queues a cacheable, non-live item through the bound cache service. When
                        // that service is not bound, it starts AudioCacheService with a DOWNLOAD
                        // action and AUTOPLAY set to true.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // The same as the queue action, but with AUTOPLAY false in the fallback
                        // intent and false as the third downloadItem argument.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, false);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling requires the bound cache service; without it this action does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14: // play
                case 15:
                    // Groups 14 and 15 share the play action.
                    playTrack(trackIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    if (audioService != null && playlist != null) {
                        // Pause, stop and reset act on the player only when the service holds this
                        // list and the row is its current track.
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    break;

                case 18: // reset position
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        boolean anyChange = false;
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // For the current track, playback seeks to 0. In both branches the
                            // cache record's size for the uri is set to 0, and any change redraws
                            // the list.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            }
                            anyChange = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            anyChange = true;
                        }
                        if (anyChange) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19: // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletes through the bound cache service, or else starts
                            // AudioCacheService with a DELETE action for the uri.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result directly, without passing
                    // through handled.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M), writing system settings needs no runtime grant, so the answer is
        // always true there.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only a manager reporting
        // PHONE_TYPE_NONE returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean hasCachedFile(String path)
    {
        // False for a null or empty path or an unbound cache service. Otherwise it checks whether
        // the file at the cache service's path for this uri exists.
        return cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getFilePath(path)).exists();
    }

    private void requestWriteSettings(final int type, final int trackIndex)
    {
        // The pending values are stored before the dialog so onActivityResult can resume the same
        // request after the user returns from the settings screen.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        // Request code 50 routes the return to the case 50 branch in
                        // onActivityResult, which checks the permission again.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * Called when a song should be played
     *
     * @param trackIndex song index
     */
    @Override
    public final void onItemClick(final int trackIndex)
    {
        // Negative indexes are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);

            eventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem)
    {
        // A false value lets the superclass also handle the item. The shuffle cases set it to
        // false even after applying the mode.
        boolean action = true;

        int menuItemId = menuItem.getItemId();
        switch (menuItemId) {

            case R.id.goto_current_track:
                // This entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
            {
                // The list position is saved first so that setupAdapter, run after the expanded
                // list arrives, scrolls back to the same row.
                saveListPosition();
                expandPlaylist(); // refresh playlist
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share:
            {
                String currentTrack = "";
                // The service's text is preferred whenever it has a track, then the playlist's
                // current item, and finally the activity title. For example, with no service and
                // no current index, the text is listening_to applied to the title.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        currentTrack = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasUrl()) {
                        if (currentTrack.length() > 0) currentTrack += " ";
                        currentTrack += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentTrack = nowPlayingText(playlist.getCurrentItem());
                }
                if (currentTrack.length() == 0) {
                    currentTrack = getString(R.string.listening_to, getString(R.string.Audio305626_activity_title));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                action = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                action = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat mode changes only when a playlist exists; otherwise the item is passed
                // on.
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else action = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else action = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else action = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;

            default:
                action = false;
        }

        return action || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Prepare option menu
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // The checked radio entries come from getShuffleMode and getRepeatMode, which read the
        // saved preferences, so the menu shows the user's stored choice.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem whichItem = shuffleSubMenu.findItem(checkedItemId);
                if (whichItem != null) whichItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem whichItem = repeatSubMenu.findItem(checkedItemId);
                if (whichItem != null) whichItem.setChecked(true);
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // The request code is the sound type passed by setAsSound. An empty grantResults array
        // means the request was cancelled. The pending fields are cleared after every code,
        // including ones passed to the superclass.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                // The write-settings screen returns no grant result, so the permission is checked
                // again here. setAsSound may then ask for storage permission in turn.
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setAsSound(pendingRingtoneType, pendingTrackIndex);
                    }
                } // else permission request failed
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private static String eventName()
    {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type)
    {
        String typeName = null;

        // Accepts the RingtoneManager TYPE_ constants, not the 1 to 3 codes used by the menu, and
        // throws for any other value.
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private void setSoundForTrack(final int trackIndex, final int type)
    {
        // External storage must be mounted. Live streams are refused, and so is a ringtone on a
        // device without a phone. Otherwise SetRingtoneService receives the item, the playlist
        // folder and the type. The RINGTONE_SET and ERROR actions it may send are the ones
        // SetRingtoneReceiver is registered for.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent rintoneIntent = new Intent(this, SetRingtoneService.class);
                        rintoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", trackItem);
                        rintoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        rintoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(rintoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(final String nowPlaying)
    {
        // statusText is updated even when the view is missing, so onSaveInstanceState still saves
        // the latest text.
        statusText = nowPlaying;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(nowPlaying);
    }

    private void setTimeCurrent(final String minSec)
    {
        // The view is looked up lazily because the layout's controls come from a ViewStub inflated
        // in onCreate.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) timeCurrentView.setText(minSec);
    }

    private void setTimeTotal(final String minSec)
    {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) timeTotalView.setText(minSec);
    }

    private boolean isPlayingPlaylist()
    {
        boolean isPlaying = false;

        // This is the central gate for the UI. The service's state belongs to this screen only
        // when its playlist isSameAs ours.
        isPlaying = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));

        return isPlaying;
    }

    private void updatePlayPause(final boolean isPlaying)
    {
        boolean makePause = false;
        // The pause button shows only when the caller reports playing and the service plays this
        // list. In every other case the play button shows.
        if (isPlaying) {
            if (isPlayingPlaylist()) {
                makePause = true;
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (makePause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (makePause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(final int index)
    {
        // The current index is set on the list before the hand-over, so the service receives a
        // list that already points at the chosen track. The adapter must already be attached, or
        // nothing plays.
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
        if (selectedItem != null) {
            // Nothing plays while the service is not connected yet.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
                startService(audioIntent);
                // Clearing the cached title view makes updateSeekBar refetch the title from the
                // service.
                trackTitleView = null;
                // When the connection has dropped, binding with the same intent brings it back,
                // and onServiceConnected then calls updateSeekBar.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    private static String formatTimeOf(final int time)
    {
        return TimeFormatter.format(time);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when the track list is the same.
     */
    private void updateServicePlaylist(final Playlist newPlaylist)
    {
        // Both callers assign playlist = newPlaylist before calling, so the field and the argument
        // are the same object here.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // When the service's list is neither a match nor the same list, the method
                        // returns without handing anything over, and the service keeps its own
                        // list.
                        return;
                    }
                    // The service's index is kept if it still points at the item being played.
                    // Otherwise the new list is searched by item and then by uri. For example,
                    // service index 3 holding the current item gives 3; if that item sits at 5 in
                    // the new list, the search gives 5.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            newIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The service's playback state is copied so that saveListPosition stores it with
                // the list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Updates the progress bar for the currently playing location
     */
    private void updateSeekBar()
    {
        // The view is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this list; in any other case it
            // stays disabled.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refetched only when the cached view was cleared, as playTrack
                    // and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 means none is known, and the label shows 0:00.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(formatTimeOf(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTimeTotal(formatTimeOf(totalTime));
                    }
                    else {
                        setTimeTotal("0:00");
                    }

                    // The once-a-second updates start only while playing. progressUpdater stops
                    // posting itself once the service stops playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {}

                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                    {
                        // A user drag seeks the service only when it plays this list, but the time
                        // label follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(formatTimeOf(progress));
                        }
                    }
                });

                updatePlayPause(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * While the service plays, it re-posts itself on the seek bar every 1000 ms to move the bar
     * and the time label. It ends by not re-posting once playback stops or pauses, and
     * updateSeekBar starts it again.
     */
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {

                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(formatTimeOf(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // once per second while playing
                    }
                }
            }
        }
    };

    private int lastRotation = -1;
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            // The binder is expected to be a ServiceBinder whose serviceReference holds the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            // A service already paused when the screen returns gets its blinking label back, since
            // onStop stopped the timer.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null) blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this list. For the same list, this screen adopts the
                // service's instance, so the index and state stay in one object. A service holding
                // a different list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // On a fresh start (no saved state) the first track plays as soon as both the list
                // and the service exist. setupAdapter clears the same flag if it gets there first.
                // A service playing or paused on this same playlist is left alone.
                if (initialLoad) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }

            // Indicators are redrawn from the saved modes once the service is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Selects the cache data file named for this screen before any cache lookups.
            cacheService.switchCache("Audio305626_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // Clears the references so later code sees the cache service as unbound and uses its
            // intent fallbacks.
            cacheBound = false;
            cacheLoader = null;
            cacheService = null;
        }
    };

    private void setupAdapter()
    {
        if (recyclerView != null) {

            // The adapter is created once and afterwards only given the new list, which keeps the
            // RecyclerView's adapter instance stable.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305626));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }
            if (initialLoad && playlist != null && audioService != null) {
                boolean useSavedState = playlist.isSameAs(audioService.getPlaylist());
                // Because && binds tighter than ||, the first track plays when the service is
                // stopped, or paused on another list. A service paused or playing on this same
                // list is left alone. initialLoad is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !useSavedState) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio305626_PlaylistManager.class);
        // The manager receives an empty list shell carrying the id, source, modes and owner. The
        // intent carries the resource arrays and the file name it needs to fill and save the list.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio305626/playlist_788346_504518_305626";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio305626_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305626_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305626_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305626_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305626_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305626_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The indicator stays on until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast reaches
        // PlaylistManagerReceiver.
        startRefresh();
    }

    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager.action.SAVE",
                null, this, Audio305626_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305626_playlist.json");
        // The manager's static current playlist is set just before SAVE is sent, so the request
        // saves this screen's list.
        Audio305626_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    private void applyColors(final int primaryColor)
    {
        // WHITE means no swatch color was given, so the primary color comes from the toolbar theme
        // when one resolves. Otherwise the given color is used.
        if (primaryColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                Audio305626.this.primaryColor = ThemeUtils.getPrimaryColor(toolbarContext);
            }
        }
        else {
            Audio305626.this.primaryColor = primaryColor;
        }
        // The secondary color equals the primary unless the toolbar theme resolves, in which case
        // it is derived from the primary.
        Audio305626.this.secondaryColor = Audio305626.this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            Audio305626.this.secondaryColor = ThemeUtils.getSecondaryColor(toolbarContext, Audio305626.this.primaryColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(Audio305626.this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(Audio305626.this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(Audio305626.this.primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(Audio305626.this.primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(Audio305626.this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(Audio305626.this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(Audio305626.this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(Audio305626.this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(Audio305626.this.primaryColor);
        }
    }

    /**
     * State of the track info dialogs. onSaveInstanceState saves it and onCreate restores it, so
     * an open or pending dialog survives recreation.
     */
    AudioItem trackInfoItem;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Declared volatile so a write from one thread is visible to reads on another.
     */
    volatile String lastFailedUrl;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    private boolean isNewSource(String sourceUrl)
    {
        boolean isNew = false;
        // A null url is never new. Only the url recorded by the last failed metadata lookup is
        // treated as old.
        if (sourceUrl != null && !sourceUrl.equals(lastFailedUrl)) {
            isNew = true;
        }

        return isNew;
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener)
    {
        // okListener is attached to both buttons, so it must handle BUTTON_NEGATIVE itself, as
        // both callers do by clearing the pending fields.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Clearing the task and item first means a later cancel of the progress dialog finds no
        // task to cancel.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to the main-thread handler so it runs on the UI thread.
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // Removes the progress dialog before the info dialog replaces it.
                    removeDialog(3);

                    // The empty check compares references against TrackMetadata.empty().
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        final String lineEnd = System.getProperty("line.separator");

                        // The song title from the metadata goes under the item title, separated by
                        // two platform line separators.
                        if (metadata.getSongTitle().length() > 0) {
                            Audio305626.this.trackInfoTitle = item.title + lineEnd + lineEnd + metadata.getSongTitle();
                        }
                        else {
                            Audio305626.this.trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online.
                        String onlineStatus = (metadata.status != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);

                        Audio305626.this.trackInfoShoutcast = new StringBuilder().append(onlineStatus).append(lineEnd).
                                append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).
                                append(lineEnd).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).
                                append(lineEnd).append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).
                                append(lineEnd).append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
                    }
                    else {
                        Audio305626.this.trackInfoTitle = item.title;
                        Audio305626.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    Audio305626.this.trackInfoArtist = "";
                    Audio305626.this.trackInfoAlbum = "";
                    Audio305626.this.trackInfoYear = "";
                    Audio305626.this.trackInfoDescription = item.description;
                    Audio305626.this.trackInfoScrollY = 0;

                    Audio305626.this.showingTrackInfo = true;
                    showDialog(2);

                    // A lookup that returned nothing records the uri, so isNewSource skips the
                    // network lookup for it next time.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && isNewSource(item.uri)) {
                        lastFailedUrl = item.uri;
                    }
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;

        switch (id)
        {
            // Id 3 is the progress dialog shown while metadata loads. Cancelling it cancels the
            // running task and clears the pending item.
            case 3: // track info progress
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which)
                    {
                        // Both OK and cancel clear showingTrackInfo, so the dialog is not reopened
                        // after recreation.
                        Audio305626.this.showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio305626.this.showingTrackInfo = false;
                    }
                };

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, okListener).setOnCancelListener(cancelListener).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {

            // Each section (title, artist, album, year, stream statistics, description) is filled
            // when it has text. Otherwise its heading, rule line and text are hidden together.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Starts the metadata lookup. A live stream queries its stream info only if the uri
            // has not failed before. An asset item reads from its asset file descriptor; any other
            // item is read from its uri.
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                if (item.type.isLiveStream()) {
                    if (isNewSource(item.uri)) {
                        trackInfoItem = item;
                        Audio305626TrackCallback listener = new Audio305626TrackCallback(this, item);
                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                    else {
                        // Source failed before, skip the lookup
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    Audio305626TrackInfoListener listener = new Audio305626TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            // With folder "audio" and uri "a.mp3", the asset path becomes
                            // "audio/a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder)) assetPath = assetFolder + "/" + assetPath; // prepend folder
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch (IOException ioe) {
                            // When the asset cannot be opened, the pending task and item are
                            // cleared before the fallback runnable is posted.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio305626ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // A progress dialog with no item to look up, as after recreation without a saved
                // item, posts the failure runnable.
                if (handler != null) {
                    handler.post(new Audio305626TrackInfoFailureRunnable(this));
                }
            }
        }
    }


    private void saveListPosition()
    {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible and is stored as 0. The player state and current
            // track are stored alongside it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // can be torn down.
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on each pause so setupAdapter can restore it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown as an action; when sharing is turned off, it is removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Get refresh here to remember through hide/show cycles
            refreshItem = menu.findItem(R.id.refresh);
            // Starts the refresh indicator that startRefresh could not start before the menu
            // existed.
            if (startProgressWhenReady) {
                startRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when the activity is no longer in the foreground.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The list is saved unless the manager is already saving it.
        if (playlistExpandable && !Audio305626_PlaylistManager.isSaving(Audio305626.this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a binding that was requested but has not connected yet.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Each receiver is unregistered and set to null, so onStart registers a fresh one and no
        // receiver is unregistered twice.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are cleared so that they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected starts the blinking again after the restart when playback is paused.
        if (blinkTimer != null) blinkTimer.stop();
        if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
        stopRefresh();
    }

    /**
     * Called when the activity is restarted.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // The ad refresh happens only on screens whose playlist is expandable.
        if (playlistExpandable) AdManager.refresh();
    }

    /**
     * Called when the activity is finished.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A running lookup is cancelled so that it does not report into a finished activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    private void startRefresh()
    {
        // Without the menu item, the request is remembered and onCreateOptionsMenu starts it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    void stopRefresh()
    {
        // Collapses the indicator if it exists and clears any remembered request.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a retained configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            // A pending lookup item is saved so that onCreate can count it as pending.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Saved under "LastBad7Html", the same key onCreate reads.
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset of the description is captured so the dialog reopens at
                // the same place.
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

        // The refresh and expandable flags are restored in onCreate, because onCreate skips
        // recomputing them while the manager is loading.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity is started.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The play mode is reread on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent with PLAYER_TYPE 0 binds AudioService; onServiceConnected then
        // reconciles the playlists.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound holds the result of the bind request, so a failed request leaves it false
            // and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when none exists, matching the unregister-and-clear
        // steps in onStop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
        }

        // Refreshes the bar with whatever service reference exists; onServiceConnected refreshes
        // it again once bound.
        updateSeekBar();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // A background of -1 leaves the control bar's color unchanged.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(controlsBackgroundColor);
        }
        applyColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Chooses a proper layout
     */
    @Override
    protected void setContentView()
    {
        // Supplies the layout to the base activity.
        setContentView(R.layout.audio_main);
    }


    /**
     * Initializes the activity
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305626_activity_title);

        // The transport controls come from a ViewStub. NO_ID keeps the id from the inflated
        // layout's root instead of replacing it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View music = stub.inflate();
            if (music == null) stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached in fields, which updatePlayPause and updateSeekBar
        // reuse.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // Optimizes
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolves the default color once, replacing the WHITE marker.
        if (defaultColor == Color.WHITE) defaultColor = ColorResolver.resolve(this);

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup is pending when an item was being fetched or the info dialog was open.
            trackInfoPending = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any broadcast arrives.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        // Only a fresh start autoplays the first track; a recreated screen does not.
        initialLoad = (savedInstanceState == null);

        // While the manager is still loading, no new request is sent. The flags are recomputed
        // only on a fresh start, and the indicator resumes if an expansion is running.
        if (!Audio305626_PlaylistManager.isLoading(this)) {
            // An expandable list is loaded through the manager. A plain list is built here from
            // the four resource arrays and shown straight away.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305626_track_types, R.array.Audio305626_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 0 is sent instead while a
                // track-info dialog is open or pending.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;
                // The LOAD intent carries the playlist file name and a maximum age of one day in
                // milliseconds, or 0 while a track info dialog is open or pending.
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager.action.LOAD", null, this, Audio305626_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305626_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio305626/playlist_788346_504518_305626";
                builder = builder.addTracks(this, R.array.Audio305626_track_files,
                        R.array.Audio305626_track_titles,
                        R.array.Audio305626_track_descriptions,
                        R.array.Audio305626_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                setupAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio305626_track_types, R.array.Audio305626_track_files);
            }

            if (Audio305626_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // Applies theme-derived colors before any toolbar swatch arrives.
        applyColors(Color.WHITE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio305626_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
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
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private void showToast(String result)
    {
        if (result != null && result.length() > 0) {
            // A single Toast is reused, so rapid mode changes replace its text instead of queueing
            // several toasts.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(result);
                toast.show();
            }
        }
    }
    private Toast toast = null;

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
    {
        ImageButton shuffleModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            // Sequential shows the shuffle icon in the secondary color. Shuffle tints it with the
            // primary color and keeps whatever icon is set.
            switch (shuffle)
            {
                case SEQUENTIAL:
                default:
                    shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleModeIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Update the shuffle mode
     * @param shuffleMode is either ShuffleMode.SEQUENTIAL or ShuffleMode.SHUFFLE
     * @param notice is an optional message that should show as a toast or null for none
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notice)
    {
        // The local list is reshuffled on each switch to SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from ours. When
                // both are the same object, as after onServiceConnected adopts it, it has just
                // been shuffled above.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        // The mode is saved under PLAYLIST_MODE, which getShuffleMode reads back.
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (notice != null && notice.length() > 0) {
            showToast(notice);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // The saved preference wins, with SEQUENTIAL as the default. valueOf throws for a
            // stored name that is not a ShuffleMode. The fallbacks below apply only when no
            // preferences object is returned.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            switch (repeatMode)
            {
                // OFF uses the secondary color. ONE_TRACK and ALL_TRACKS use the primary color,
                // and ONE_TRACK also switches to the repeat-one icon.
                case OFF:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatModeIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Update repeat mode
     * @param repeatMode must be RepeatMode.OFF, RepeatMode.ONE_TRACK, or RepeatMode.ALL_TRACKS
     * @param notice is an optional message that should show as a toast or null for none
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notice)
    {
        if (audioService != null) {
            // Sets the mode on the service and on the local list, redraws the indicator and saves
            // the mode under REPEAT_MODE.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (notice != null && notice.length() > 0) {
            showToast(notice);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // The saved preference wins, with OFF as the default; valueOf throws for a stored name
            // that is not a RepeatMode.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * A player control button was clicked or tapped
     */
    @Override
    public void onClick(final View view)
    {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service and plays its current index, or index 0
                    // when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    audioIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go through the service when it plays this list. Otherwise they
                // only move the list's own cursor and redraw, and no playback starts.
                if (isPlayingPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                else if (playlist != null) {

                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Toggles between sequential and shuffle and shows a toast naming the new mode.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Changing modes: off > single > all
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
}
