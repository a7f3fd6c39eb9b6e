/*
 * Shows one audio playlist with player controls, driving playback through a bound AudioService
 * while a bound AudioCacheService tracks downloaded copies of the tracks. The playlist is either
 * built at once from resource arrays or requested from Audio305435_PlaylistManager, which returns
 * it through a static slot plus a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Receivers
 * registered in onStart and removed in onStop keep the title, seek bar, buttons and rows in step
 * with the service. Shuffle and repeat modes live in shared preferences and are mirrored into both
 * the activity's and the service's playlist. Per-track context menus open a track-info dialog or a
 * two-step permission flow that ends in SetRingtoneService.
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
 * Acts as its own click listener for the control bar and as the row-click and context-menu
 * listener that refreshList passes to PlaylistAdapter, so user actions on the controls and on the
 * rows all arrive in methods of this class.
 */
public class Audio305435 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Ids for the managed dialogs. showDialog creates each one through onCreateDialog the first
     * time and refills it through onPrepareDialog on every show; preparing the progress dialog is
     * where a track-info lookup is actually started.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission step. The same value is kept in pendingRequestCode
     * while the write-settings screen is open, and requestSetAsSound and
     * onRequestPermissionsResult both switch on it.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Context menu group ids. Each menu item's id is the playlist position, and
     * onContextItemSelected dispatches on the group. onCreateTrackContextMenu adds items only in
     * the info, ringtone, notification, alarm and share groups; the remaining ids have branches of
     * their own in onContextItemSelected.
     */
    private static final int GROUP_RINGTONE_ID = 1;
    private static final int GROUP_NOTIFICATION_ID = 2;
    private static final int GROUP_ALARM_ID = 3;
    private static final int GROUP_SHARE_ID = 4;
    private static final int GROUP_INFO_ID = 6;
    private static final int GROUP_SAVE_ID = 11;
    private static final int GROUP_DOWNLOAD_ID = 12;
    private static final int GROUP_CANCEL_ID = 13;
    private static final int GROUP_PLAY_ID = 14;
    private static final int GROUP_START_ID = 15;
    private static final int GROUP_PAUSE_ID = 16;
    private static final int GROUP_STOP_ID = 17;
    private static final int GROUP_RESTART_ID = 18;
    private static final int GROUP_DELETE_ID = 19;

    private static boolean enabled;
    /**
     * Shared by every instance and created once in the static initializer; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker;
    private int toolbarColor;
    private String statusText;
    /**
     * Assigned only by playerConnection and cleared in onDestroy. Binding is asynchronous, so
     * methods that use it check for null or call isPlayingPlaylist first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true in onStart right after bindService, before the connection arrives, so it means
     * bound or bind requested; onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so a pass over the playlist does not outlive the visible
     * screen.
     */
    private Audio305435.CacheStateTask cacheStateTask;
    private View trackInfoView;
    /**
     * Track-info state filled by applyTrackInfo, written to and read back from the saved instance
     * state, and copied into the dialog's views by onPrepareDialog, so an open dialog can be
     * rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. It is set before the progress dialog is shown, read
     * by onPrepareDialog to pick a lookup task, saved across recreation, and cleared once a result
     * or a cancel arrives.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose last lookup produced no metadata; volatile so a write on one thread is seen
     * by reads on another. isNewBadHtml compares against it to skip a repeat lookup of the same
     * stream.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. Whichever of onServiceConnected and
     * refreshList first has both the playlist and the service clears it, so the start-up track is
     * played at most once.
     */
    private boolean pendingStartup;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * refreshPending records a refresh requested before the options menu existed, so
     * onCreateOptionsMenu can replay it; refreshNeeded decides whether the refresh item stays in
     * the menu at all. Both survive recreation through the instance state.
     */
    private boolean refreshPending;
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is up; the dialog's OK and cancel listeners clear it, and
     * it is saved so the dialog can be shown again after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 marks the value as not yet resolved; onCreate fills it with ColorResolver.resolve.
     */
    int defaultColor;
    /**
     * The permission request in progress and its playlist position, where -1 in either means none.
     * They carry the request across the write-settings screen and the permission dialog, and each
     * outcome resets both to -1.
     */
    private int pendingRequestCode;
    private int pendingPosition;
    /**
     * Control colours: color tints the transport buttons, the time and title text and the active
     * shuffle or repeat state, while tintColor paints the inactive indicators. The constructor's
     * constant holds only until applyColor runs in onCreate.
     */
    private int color;
    private int tintColor;
    private PlayerType playerType;
    private Toast toast;
    /**
     * serviceBindRequested is set as soon as bindService is called and serviceBound only once the
     * connection arrives. Checking both prevents a second bind while the first is pending, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private boolean blinkOn;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity; track-info
     * results use it to swap dialogs on that thread.
     */
    private final Handler handler;
    private int lastRotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressRunnable;

    /**
     * Fills the defaults and builds the four callbacks the lifecycle methods use: the player and
     * cache service connections, the blink timer body and the one-second progress poll.
     */
    public Audio305435() {
        this.defaultColor = -1;
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
        this.color = -536870913;
        this.tintColor = -536870913;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder wraps the service; its serviceReference yields the AudioService
                // instance that every later call in this class goes through.
                audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                serviceBound = true;
                // The seek bar can only show a position once the service is known, so it is
                // refreshed here rather than waiting for a broadcast.
                updateSeekBar();
                // A service that is already paused when this screen binds sends no new Paused
                // broadcast, so the time-text blinking is started here instead.
                if(audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null){
                    blinkTimer.start();
                }
                /* Set playlist and start index, if the service doesn't already have one.
                 * Plus, don't auto-start playback. */
                if(playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Three outcomes: a service with no tracks takes this playlist; a service
                    // already on an equal playlist is kept and its instance adopted; a service on
                    // a different playlist is left alone. startIndex 0 and setAutoPlay(false) keep
                    // the hand-over from starting playback by itself.
                    if(servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if(playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's own object means the adapter, isPlayingPlaylist
                        // and later shuffle changes all see the service's current index and state.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        /* Let the PlaylistAdapter know about the service's playlist. */
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // The first place startup playback can happen: both the playlist and the
                    // service are available here. pendingStartup is cleared so that refreshList
                    // does not start it a second time.
                    // As in refreshList, a service playing or paused on this same playlist is left alone.
                    if(pendingStartup) {
                        /* Start playing the default track. */
                        if(audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                            // Unlike refreshList, this condition also switches a service that is
                            // playing a different playlist over to track 0 of this one; a stopped
                            // service starts track 0 too.
                            playTrack(0);
                        }
                        pendingStartup = false;
                    }
                }

                /* Set indicators. */
                updateShuffleIndicator(loadShuffleMode());
                updateRepeatIndicator(loadRepeatMode());
            }

            /**
             * This callback is invoked when the service unexpectedly disconnects.
             * It is not called when the client unbinds.
             */
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag changes; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                cacheBound = true;

                /* Start loading the cache metadata. */
                audioCacheService.switchCache("Audio305435_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // The cache references are dropped so later code sees the cache service as
                // unavailable and, in the context menu, sends intents to AudioCacheService
                // instead.
                cacheBound = false;
                audioCacheService = null;
                cacheLoader = null;
            }
        };
        // The body runs once per tick and alternates the current-time text between visible and
        // invisible. It is started when playback pauses; the other states stop it and force the
        // text visible again.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(currentTimeText != null) {
                    if (blinkOn == true) {
                        currentTimeText.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeText.setVisibility(View.INVISIBLE);
                    }
                    // Flipping after each tick makes the state alternate: with blinkOn false the
                    // text is hidden, and the next tick shows it.
                    blinkOn = !blinkOn;
                }
            }
        });
        // Polls the service once a second for the seek bar and current-time text, and posts itself
        // again only while the service reports playing, so the loop ends by itself on pause or
        // stop. updateSeekBar starts it.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if(audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the text then shows 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        };
    }

    static {
        Audio305435.enabled = true;
        Audio305435.parentChecker = new ParentChecker();
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the player: it updates
     * completeness, starts auto-downloads and corrects playing, streaming and paused flags. The
     * activity field must be set before execute, since doInBackground reads everything through it.
     * It returns whether any entry changed so onPostExecute can redraw the rows.
     */
    final class CacheStateTask extends AsyncTask<Object, Object, Object>
    {
        Audio305435 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Both preferences are read once per pass, so a change made while it runs takes
                // effect only on the next pass.
                boolean autoDelete = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if(this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared against
                    // AudioItem.empty() instead of the service's track, so no row counts as the
                    // current one.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = this.activity.playlist.size();

                    // The loop checks for cancellation at each step, so onStop's cancel ends the
                    // pass early and onPostExecute then skips the redraw.
                    for(int position = 0; position < size && !this.isCancelled(); ++position) {
                        AudioItem item = this.activity.playlist.getItem(position);
                        if(item != null) {
                            String itemUri = item.uri;
                            boolean currentItemMatches = item.isSameAs(currentItem);
                            if(this.activity.audioCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemUri);
                                if(cacheItem.complete) {
                                    // A complete entry stays complete only when autoDelete is on
                                    // and a file exists at the entry's cache path; in the other
                                    // cases it is marked incomplete and the pass counts as
                                    // changed. Example: autoDelete on and the file gone, so
                                    // f.exists() is false and the entry flips to incomplete.
                                    boolean deleteCompleteItem = autoDelete;
                                    if(deleteCompleteItem && this.activity.audioCacheService != null) {
                                        File f = null;
                                        if(itemUri != null && itemUri.length() > 0) {
                                            f = new File(this.activity.audioCacheService.getFilePath(itemUri));
                                        }
                                        if(f != null) {
                                            if(f.exists()) {
                                                deleteCompleteItem = true;
                                            } else {
                                                deleteCompleteItem = false;
                                            }
                                        } else {
                                            deleteCompleteItem = false;
                                        }
                                    } else {
                                        deleteCompleteItem = false;
                                    }
                                    if(!deleteCompleteItem) {
                                        /* The cached file has been deleted, so change the status to incomplete. */
                                        this.activity.audioCacheService.setItemComplete(itemUri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded only when auto-download is on and
                                // the item is cacheable and not a live stream; starting a download
                                // does not mark the pass as changed.
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    /* Download the file. */
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    /* Check if the item is actually still playing. */
                                    if(!samePlaylist || !currentItemMatches) {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            /* Check if audioService state has changed for the current item. */
                            if(samePlaylist && currentItemMatches) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the completeness check runs; play-state flags
                    // are left untouched.
                    int size = this.activity.playlist.size();

                    for(int position = 0; position < size && !this.isCancelled(); ++position) {
                        AudioItem item = this.activity.playlist.getItem(position);
                        if(item != null) {
                            String itemUri = item.uri;
                            if(this.activity.audioCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemUri);
                                if(cacheItem.complete) {
                                    boolean deleteCompleteItem = autoDelete;
                                    if(deleteCompleteItem && this.activity.audioCacheService != null) {
                                        File f = null;
                                        if(itemUri != null && itemUri.length() > 0) {
                                            f = new File(this.activity.audioCacheService.getFilePath(itemUri));
                                        }
                                        if(f != null) {
                                            if(f.exists()) {
                                                deleteCompleteItem = true;
                                            } else {
                                                deleteCompleteItem = false;
                                            }
                                        } else {
                                            deleteCompleteItem = false;
                                        }
                                    } else {
                                        deleteCompleteItem = false;
                                    }
                                    if(!deleteCompleteItem) {
                                        /* The cached file has been deleted, so change the status to incomplete. */
                                        this.activity.audioCacheService.setItemComplete(itemUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if(this.activity.playlist != null) {
                    AudioCacheService cacheService = this.activity.audioCacheService;
                }
            }
            // The result is boxed because the task's result type is Object; onPostExecute unboxes
            // it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only if the pass finished uncancelled and changed something, and
            // only while the list view exists.
            if(!this.isCancelled() && changed.booleanValue() &&
                    this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds share text for an item: the title with whichever of artist, album and year are
     * present in parentheses, then the URL when hasUrl is true, all wrapped in the listening_to
     * string. Example: title T, artist A, no album, year Y and no URL gives T (A, Y). A null item
     * leaves the inner text empty.
     */
    private String getNowPlayingText(final AudioItem item) {
        String msg = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                // Only the fields that are present are joined, each one after the first preceded
                // by a comma and a space; with none present the bare title is used.
                if(showArtist || showAlbum || showYear) {
                    msg = title + " (";
                    if(showArtist) {
                        msg = msg + artist;
                        if(showAlbum) {
                            msg = msg + ", " + album;
                        }
                        if(showYear) {
                            msg = msg + ", " + year;
                        }
                    } else if(showAlbum) {
                        msg = msg + album;
                        if(showYear) {
                            msg = msg + ", " + year;
                        }
                    } else if(showYear) {
                        msg = msg + year;
                    }
                    msg = msg + ")";
                } else {
                    msg = title;
                }

                // The URL follows the title part, separated by a space, only when hasUrl reports
                // one.
                if(item.hasUrl()) {
                    if(msg.length() > 0) {
                        msg = msg + " ";
                    }
                    msg = msg + item.uri;
                }
            } else {
                // Without a title the uri alone is used; a null or empty uri leaves the inner text
                // empty.
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    /**
     * Entry point once write-settings access is available. It records the request, then either
     * asks for the storage permission or, if already granted, runs it at once. The request code is
     * REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION or REQUEST_SET_ALARM, and
     * onRequestPermissionsResult switches on the same values.
     */
    private void requestSetAsSound(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // Storage access is checked on every call, so a permission revoked since the last use is
        // asked for again.
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(result != PackageManager.PERMISSION_GRANTED) {
            // if we should display the permission rationale
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // display the permission rationale
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener, so which separates OK, which
                                // sends the real request with the stored code, from any other
                                // button, which drops the pending request.
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio305435.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        /* Cancel */
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                /* Cancel */
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                /* No explanation needed, so ask for permission directly. */
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already granted.
            // pendingPosition equals the position argument here, since it was just set.
            switch(requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because this path finishes at once; the other paths are cleared by
            // onRequestPermissionsResult or by the dialog's cancel handlers.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Fills the dialog's text fields for an item. With metadata other than TrackMetadata.empty(),
     * compared by reference, a non-empty song title is appended after a blank line and a status
     * block lists online state, listeners, peak, maximum and bitrate. Artist, album and year are
     * always cleared, so onPrepareDialog hides those sections; the description comes from the
     * item.
     */
    private void applyTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The platform line separator forms the blank line before the song title and ends each
        // status line.
        String linesep = System.getProperty("line.separator");

        if(metadata != null && metadata != TrackMetadata.empty()) {
            if(metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + linesep + linesep + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder builder = new StringBuilder();
            // Any nonzero status counts as online.
            if(metadata.status != 0) {
                builder.append(getString(R.string.metadata_status_online));
            } else {
                builder.append(getString(R.string.metadata_status_offline));
            }
            builder.append(linesep);
            builder.append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)).append(linesep);
            builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(linesep);
            builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(linesep);
            builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            trackInfoShoutcast = builder.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives a finished lookup. The task and pending item are cleared at once so a recreation no
     * longer restarts the lookup; the dialog swap is posted to the handler so it runs on the
     * activity's thread, removing the progress dialog before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    applyTrackInfo(item, metadata);
                    // A new result starts at the top; only a restored dialog keeps a saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream that returned no metadata is remembered, so the next request
                    // for the same URL goes straight to an empty info dialog without another
                    // download.
                    if((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream() && isNewBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE paints the current icon in color and leaves the drawable as it is; SEQUENTIAL, and
     * any other mode through default, resets the icon and paints it with tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlists, updates the indicator, stores the mode and shows
     * msg if it is non-empty. In SHUFFLE mode the activity's playlist is shuffled; the service's
     * is shuffled only when the activity has no playlist or hasSameOrder reports that the two
     * orders differ.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = ((audioService != null ? audioService.getPlaylist() : null));
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? servicePlaylist.hasSameOrder(playlist) == false : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        // The same preferences file and the PLAYLIST_MODE and REPEAT_MODE keys are read by
        // loadShuffleMode and loadRepeatMode, so renaming one side breaks the other. The stored
        // value is the enum name, which valueOf parses back.
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before this method returns.
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Maps a repeat mode to icon and tint: OFF and any unexpected mode show the plain repeat icon
     * in tintColor, ONE_TRACK the repeat-one icon in color, and ALL_TRACKS the plain icon in
     * color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if(button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(
                            ThemeUtils.resolveColor(
                                    Audio305435.this,
                                    R.attr.colorPrimary));
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service through its setter and to the activity's playlist
     * directly, then updates the indicator, stores the mode and shows msg when non-empty. The
     * control bar button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF through this method.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shows a two-button dialog where OK and Cancel share clickListener and its which argument
     * tells them apart; cancelListener covers dismissal by back or an outside touch.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service is on this screen's
     * playlist; otherwise the play button shows, so a service playing another screen's list leaves
     * this screen offering Play. Buttons are looked up lazily because the controls come from a
     * ViewStub.
     */
    private void updatePlayButtons(boolean playing) {
        boolean playingTrack = (playing == true) && isPlayingPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if (playingTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playingTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URL other than the last one whose lookup returned no metadata; a null
     * URL gives false, so no lookup is started for it.
     */
    private boolean isNewBadHtml(final String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * First step when the app may not yet write system settings: stores the request, explains why,
     * and on OK opens the platform's write-settings screen for this package. onActivityResult then
     * resumes through requestSetAsSound if access was granted.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                                // Request code 50 must match the case in onActivityResult.
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                /* Cancel */
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        /* Cancel */
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service without losing its place. If the service's
     * list matches the current one, only the playback state is copied; if it matches neither the
     * current nor the new list, the service is left untouched; otherwise the service's current
     * track is located in the new list and made its current index. A service without a playlist
     * simply receives the new one.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                /* Check to see if the service's playlist or the new one match the current one. */
                if(!servicePlaylist.matches(playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    /* The service matches the new playlist, so replace it,
                     * but set the new playlist's index and playback state to the
                     * same as the service's playlist. */
                    int index = -1;
                    boolean findIndex = true;

                    /* First, check to see if the current index of the service playlist
                     * has the same track as the new playlist's track at the same index. */
                    index = servicePlaylist.getCurrentIndex();
                    if(index != -1) {
                        AudioItem previousItem = servicePlaylist.getItem(index);
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (AudioItem.areSame(previousItem, currentItem)) {
                            findIndex = false;
                        }
                    }

                    if(findIndex) {
                        /* The index doesn't match the current track, so find the track. */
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
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index as it was.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the adapter mark the current row as playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 whenever a list is handed to the service, as elsewhere in
            // this class.
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it. Empty and null messages are ignored.
     */
    private void showToast(String msg)
    {
        if(msg != null && msg.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Sets color and tintColor and tints the control bar. An argument of -1 takes the primary
     * colour of the toolbar theme, or keeps the current colour when that attribute does not
     * resolve. tintColor is the theme's secondary colour for color, or color itself with no theme.
     * onCreate passes -1; onToolbarSwatchReady passes the swatch's text colour.
     */
    private void applyColor(int color) {
        if(color == -1) {
            int themeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeRef != 0) {
                this.color = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, themeRef));
            }
        } else {
            this.color = color;
        }

        tintColor = this.color;
        int themeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeRef != 0) {
            tintColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeRef),
                    this.color);
        }

        ImageView imageButton = (ImageView)findViewById(R.id.play);
        if(imageButton != null) {
            imageButton.setColorFilter(this.color, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView)findViewById(R.id.pause);
        if(imageButton != null) {
            imageButton.setColorFilter(this.color, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.color);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.color);
        }

        imageButton = (ImageView)findViewById(R.id.prev);
        if(imageButton != null) {
            imageButton.setColorFilter(this.color, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView)findViewById(R.id.next);
        if(imageButton != null) {
            imageButton.setColorFilter(this.color, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageButton != null) {
            imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.color);
        }
    }

    /**
     * Starts SetRingtoneService for the item at position with the sound type, after checking that
     * external storage is mounted, a playlist and item exist, the item is not a live stream and,
     * for ringtones, the device has a phone. Each failed check shows its own toast. The outcome
     * comes back as a SetRingtoneService broadcast.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == true) {
            AudioItem item = null;
            if (playlist != null) {
                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getTypeName throws for any type but ringtone, notification and alarm, so
                        // only those three RingtoneManager types may reach this method.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneAvailable() == false && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String text) {
        if(totalTimeText == null) {
            // Looked up lazily and kept; unlike titleText and seekBar, onStop does not clear this
            // field.
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Plays the track at position of this screen's playlist. The index is set on the activity's
     * playlist before the list is handed to the service, and the play intent carries TRACK_INDEX
     * as well. Nothing is sent when the adapter has no item there or the service is not bound yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is set in onCreate; before refreshList builds the adapter it is null, item
        // stays null and nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar fetch the new now-playing text,
            // since it only sets the title while titleText is null.
            titleText = null;

            // If the connection is not up yet, the play intent is also used to bind; once
            // connected, onServiceConnected refreshes the seek bar.
            if(!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if(currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getTypeName(int type) {
        String typeName;
        switch(type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * The text is also kept in statusText so it can be saved and shown again after recreation, and
     * so the Stopped handling can compare it with the no_track text.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if(titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if(titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A template
     * carrying the id, stored modes and owner class is placed in the manager's static slot before
     * the EXPAND intent is sent; the result comes back as PLAYLIST_EXPANDED, or an ERROR broadcast
     * with ERROR_EXPANDING, and PlaylistManagerReceiver then stops the refresh indicator started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305435.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305435_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305435/playlist_788346_504518_305435";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio305435_PlaylistManager.setCurrentPlaylist(expander.build());

        /* Load the playlist. */
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305435_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305435_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305435_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305435_track_types);
        // The same JSON file name is used by the LOAD and SAVE requests, so an expanded list saved
        // here is the one a later load reads.
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305435_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshing();
    }

    /**
     * Binds the current playlist to the list view, creating the adapter on first use and swapping
     * its playlist afterwards, restores the scroll position stored by saveListPosition and, on a
     * fresh start, may begin playback.
     */
    private void refreshList() {
        if(recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio305435));
            } else {
                PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is the activity's own file, separate from the file holding the
            // shuffle and repeat modes; listIndex defaults to 0.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                int selectedIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(selectedIndex);
                }
            }

            if(pendingStartup && playlist != null && audioService != null) {
                /* The playlist has been loaded, and it's time to start it
                 * if nothing else started it. */
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: a stopped service plays track 0; a service paused on another playlist
                // plays track 0; a service playing another playlist keeps playing. pendingStartup
                // is cleared in each case, so start-up is tried only once.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    /* Start playing the default track. */
                    playTrack(0);
                }
                pendingStartup = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored. valueOf throws if the
     * stored name is not a RepeatMode constant. The later fallbacks apply only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same as loadRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row so refreshList can scroll back to it; NO_POSITION, for
     * example with an empty list, is stored as 0. The playlist's playback state and current index
     * are stored alongside it.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * True only while the service is bound and playing from a playlist that isSameAs this
     * screen's; the receiver, seek bar and previous and next buttons use it to ignore a service
     * that is busy with another screen's list.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From API 23 the user must grant system-settings write access, which Settings.System.canWrite
     * reports; earlier versions grant it at install.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Reports false only when a TelephonyManager exists and its phone type is NONE; without one
     * the device is treated as having a phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view; before
     * onCreateOptionsMenu has found the item, refreshPending records the request so the menu can
     * replay it.
     */
    private void startRefreshing() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared in both cases so a finished refresh is not replayed by a later
     * menu creation.
     */
    void stopRefreshing() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Re-reads the seek bar view and enables it only while the service plays this playlist. With a
     * track loaded it sets the range to the duration, fills both time texts, using 0:00 for -1,
     * restores the title if none is cached and starts the one-second poll while playing. It also
     * installs the drag listener and shows the play or pause button.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            boolean isTrackPlaying = (audioService != null && isPlayingPlaylist());
            if(isTrackPlaying) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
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
                    // Only a playing track needs the poll; a paused one keeps the position set
                    // just above.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // With no track loaded the bar stays enabled at 0 and the time texts keep
                    // their previous values.
                    seekBar.setProgress(0);
                }
                // Each call replaces the listener. A drag seeks only if the service is still on
                // this playlist, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static slot before sending SAVE, the same order
     * expandPlaylist uses.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305435.PlaylistManager.action.SAVE", null, this, Audio305435_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305435_playlist.json");
        Audio305435_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if(position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu with the playlist position as each item's id, which
     * onContextItemSelected reads back. Positions outside the playlist add nothing; a null item
     * gets the generic title and no info entry but still gets the enabled sound and share entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(GROUP_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneEnabled) {
                // The ringtone entry appears only on devices with a phone, matching the check
                // setAsSound makes again later.
                if(isPhoneAvailable()) {
                    contextMenu.add(GROUP_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if(notificationEnabled) {
                contextMenu.add(GROUP_NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                contextMenu.add(GROUP_ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                contextMenu.add(GROUP_SHARE_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305435_activity_title);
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
        // The string argument is handed to the shared checker unchanged.
        return Audio305435.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns from the write-settings screen opened by requestWriteSettings with code 50. If
     * access is now granted and a request is stored, it moves on to the storage permission step;
     * otherwise the stored request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if(canWriteSettings()) {
                    if(pendingRequestCode != -1 && pendingPosition != -1) {
                        requestSetAsSound(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the activity's playlist to the service and plays its
     * current index; pause and stop send the service's actions. Previous and next move the service
     * when it plays this list, otherwise only the highlighted row. Shuffle toggles the stored mode
     * and repeat steps through its three modes.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // TRACK_INDEX falls back to 0 when there is no playlist; PLAYER_TYPE is 0 on
                    // this path.
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
                // When the service is busy with another list, only the local selection moves,
                // leaving that playback untouched.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    /* Just move the selection indicator. */
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    /* Just move the selection indicator. */
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the stored mode rather than the playlist's, so it works before
                // any playlist exists.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
        // The menu item id is the playlist position, as set in onCreateTrackContextMenu. -1 is treated
        // as no position.
        int position = item.getItemId();
        if(position != -1) {
            // Each branch marks the item handled even when it could not act, for example with no
            // playlist, so only unknown groups reach the base class.
            int groupId = item.getGroupId();
            switch(groupId) {
                case GROUP_INFO_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if(selectedItem != null) {
                            boolean isLiveStream = selectedItem.type.isLiveStream();
                            pendingTrackItem = selectedItem;
                            // Showing the progress dialog runs onPrepareDialog, which reads
                            // pendingTrackItem and starts the matching lookup task.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                case GROUP_PLAY_ID:
                    /* Set selected track as current. */
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                case GROUP_START_ID:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                case GROUP_DOWNLOAD_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Download and save take the same path and differ only in downloadItem's
                        // last argument and, when the cache service is not bound, the AUTOPLAY
                        // extra of the intent sent to AudioCacheService. Live streams and
                        // non-cacheable items are skipped.
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(selectedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;

                case GROUP_SAVE_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    handled = true;
                    break;

                case GROUP_CANCEL_ID:
                    if(playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }

                    handled = true;
                    break;

                case GROUP_PAUSE_ID:
                    if (audioService != null && playlist != null) {
                        boolean wasPlaying = false;
                        // Pause, stop and restart act on the service only when the row is the
                        // current track of the list the service is playing; any other row is
                        // ignored.
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                wasPlaying = true;
                            }
                        }
                        if (wasPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    handled = true;
                    break;

                case GROUP_STOP_ID:
                    if (audioService != null && playlist != null) {
                        boolean wasPlaying = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                wasPlaying = true;
                            }
                        }
                        if (wasPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    handled = true;
                    break;

                case GROUP_RESTART_ID:
                    if (audioService != null && playlist != null) {
                        boolean wasPlaying = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            /* We're modifying the current track so stop and restart. */
                            if(playlist.isCurrentIndex(position)) {
                                wasPlaying = true;
                            }
                        }
                        if(wasPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Restart seeks the current track to 0 and resets its cached size to
                            // 0; for any other row only the cached size is reset, and only while
                            // the cache service is bound.
                            audioService.seekTo(0);
                            if(audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else if(audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;

                case GROUP_DELETE_ID:
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;

                case GROUP_RINGTONE_ID:
                    if(ringtoneEnabled) {
                        // Sound requests go straight to the storage step when system settings are
                        // writable; otherwise requestWriteSettings detours through the settings
                        // screen and onActivityResult comes back to requestSetAsSound.
                        if(canWriteSettings()) {
                            requestSetAsSound(REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettings(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;

                case GROUP_NOTIFICATION_ID:
                    if(notificationEnabled) {
                        if(canWriteSettings()) {
                            requestSetAsSound(REQUEST_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                    break;

                case GROUP_ALARM_ID:
                    if(alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsSound(REQUEST_SET_ALARM, position);
                        } else {
                            requestWriteSettings(REQUEST_SET_ALARM, position);
                        }
                    }
                    handled = true;
                    break;

                case GROUP_SHARE_ID:
                    if(shareEnabled) {
                        Intent intent = null;
                        if(playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if(selectedItem != null) {
                                String msg = getNowPlayingText(selectedItem);
                                if(msg.length() == 0) {
                                    msg = getString(R.string.listening_to, ColorResolver.resolve(this, defaultColor));
                                }

                                // The text is handed to any activity that accepts ACTION_SEND with
                                // text/plain.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;

                default:
                    break;
            }
        }

        // Items with position -1 or an unknown group fall through to the base class.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Inflates the control bar, wires the buttons and list, restores dialog and refresh state, and
     * starts getting a playlist: from the manager for expandable lists, or built at once from
     * resource arrays otherwise. Starting playback is left to pendingStartup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305435_activity_title);

        ViewStub playerControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated layout's own id in place instead of replacing it.
            playerControlsStub.setInflatedId(View.NO_ID);
            View view = playerControlsStub.inflate();
            if(view == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }

        /* Initialize playButton and pauseButton. */
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The list needs its layout manager before refreshList can scroll it; refreshList also
        // reads layoutManager directly.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(defaultColor == -1) {
            defaultColor = ColorResolver.resolve(this);
        }

        /* See if the track info dialog was
         * showing and reshow it if necessary. */
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState exactly, including
            // LastBad7Html.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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

            // Restoring refreshPending lets onCreateOptionsMenu resume a refresh indicator that
            // was showing before recreation.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A recreated activity never auto-starts playback, so rotating while paused does not
        // restart a track.
        pendingStartup = (savedInstanceState == null);
        // If the manager is already loading, for example after recreation mid-load, no new request
        // is made: the expandable flags are recomputed only on a fresh start and the indicator
        // resumes if an expansion is running. The loaded playlist then arrives through
        // PlaylistManagerReceiver.
        if(Audio305435_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio305435_track_types,
                    R.array.Audio305435_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                /* Start loading the playlist. Only refresh it if it's
                 * been over a day if we didn't just view track info. */
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms; when a track-info dialog was showing or
                // being fetched, the limit passed to the manager becomes 0.
                if (showingTrackInfo || pendingTrackItem != null) {
                    maxAgeMilliseconds = 0;
                }
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305435.PlaylistManager.action.LOAD", null, this, Audio305435_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305435_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
                startService(intent);
            } else {
                /* The tracks don't change so just create a playlist from the resources. */
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305435/playlist_788346_504518_305435";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio305435_track_files,
                        R.array.Audio305435_track_titles,
                        R.array.Audio305435_track_descriptions,
                        R.array.Audio305435_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // A resource-built playlist is ready at once, so refreshList can start playback
                // now if the service is already connected; otherwise onServiceConnected does it.
                this.playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if(savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this,
                        R.array.Audio305435_track_types, R.array.Audio305435_track_files);
                playlistExpandable = refreshNeeded;
            }
            if(Audio305435_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        /* Show volume with hardware keys.*/
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        // The rotation at creation is stored in lastRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        /* Initialize the color. */
        applyColor(-1);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset. Both the OK button and cancelling clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup and removes the dialog,
                // so its next show builds a new one and restarts the lookup through
                // onPrepareDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * The share item is shown when shareMenuEnabled is set and removed otherwise. The refresh item
     * is kept, and a pending refresh replayed, only when refreshNeeded is set; otherwise
     * refreshItem is cleared so startRefreshing only records requests.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        /* Only show the share menu item if it's enabled. */
        if(shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshPending) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running lookup, forgets the pending item, stops blinking and drops the service
     * reference; unbinding itself is done in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        if(blinkTimer != null) {
            blinkTimer.stop();
        }

        /* Prevent leaks. */
        audioService = null;
    }

    /**
     * Repeat choices need a playlist and otherwise go to the base class. Refresh stores the list
     * position, then re-expands the playlist. Share builds its text from the service's now-playing
     * text, skipped when it equals no_track, plus the current URL; else from the playlist's
     * current item; else from the activity title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                /* Get new data from the server. */
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.share:
                String msg = "";
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasUrl()) {
                        if(msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    msg = getNowPlayingText(currentItem);
                }
                if(msg.length() == 0) {
                    msg = getString(R.string.listening_to, getString(R.string.Audio305435_activity_title));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(share);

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

        // Saves the scroll position each time the screen leaves the foreground, so refreshList can
        // restore it.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Refills a managed dialog before each show. For the info dialog, each of the artist, album,
     * year, stream-status and description sections, with heading and divider, is shown only when
     * its text is non-empty, and an empty title shows track_has_no_title. For the progress dialog
     * it starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO) {
            if(showingTrackInfo) {
                TextView textView = null;
                View sectionHeading = null;
                View sectionLine = null;
                if (trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
                    sectionLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    sectionHeading = trackInfoView.findViewById(R.id.album_heading);
                    sectionLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    sectionHeading = trackInfoView.findViewById(R.id.year_heading);
                    sectionLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    sectionHeading = trackInfoView.findViewById(R.id.description_heading);
                    sectionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the dialog has laid out its
                            // text; trackInfoScrollY is 0 for a new result and the saved offset
                            // after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the lookup: a live stream not known to lack metadata is fetched by
            // StreamTrackInfoTask, while a known one shows an empty info dialog at once. Asset
            // items are read from the app's assets and other files use RemoteTrackInfoTask. With
            // no pending item the progress dialog is simply removed.
            final AudioItem item = pendingTrackItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        /* Download the HTML, parse it for
                         * the track info and then show dialog. */
                        // Kept so that onSaveInstanceState can save the in-flight item and the
                        // lookup is started again after recreation.
                        pendingTrackItem = item;
                        StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio305435TrackCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // showTrackInfo posts the swap, so the progress dialog is replaced right
                        // after this preparation returns.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    /* MP3 file. */
                    pendingTrackItem = item;
                    TrackInfoListener listener = new Audio305435TrackInfoListener(this, item);
                    if(item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String assetUri = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // A playlist folder prefixes the asset path: folder audio and uri
                            // a.mp3 open audio/a.mp3; a null or empty folder leaves the uri as it
                            // is.
                            if(audioFolder != null && "".equals(audioFolder) == false) {
                                assetUri = audioFolder + "/" + assetUri;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the stored shuffle and repeat modes before the menu
        // opens.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if(shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleItemId);
                if(shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if(repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatItemId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
                if(repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request: when the first result is granted, the sound is set
     * for pendingPosition; an empty grantResults array, as when the request is interrupted, counts
     * as denied. The stored request is cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_SET_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /* Create the new ringtone. */
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /* Create the new notification sound. */
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /* Create the new alarm sound. */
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

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only for expandable playlists.
        if(playlistExpandable == true) {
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is read from the live dialog only
     * while it is showing; otherwise no offset is written and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the three receivers, each only if not
     * already done, then refreshes the seek bar. onStop undoes each step, so the receivers exist
     * only while the screen is started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The preferred player type is read again on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        /* Bind to AudioService. */
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Set before the connection arrives so a second onStart does not bind again.
            cacheBound = true;
        }

        if(audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        /* Create playlist receiver. */
        if(playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305435.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305435.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305435.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved on each stop unless a save is already running.
        if(playlistExpandable == true && !Audio305435_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if(cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        /* Unbind from audioService services. */
        if(serviceBound || serviceBindRequested) {
            // Both flags are reset so the next onStart binds afresh.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these view references makes the next updateSeekBar and setTrackTitle look the
        // views up again.
        titleText = null;
        seekBar = null;

        // Collapses any refresh indicator and clears refreshPending, so the indicator is not
        // replayed after a restart unless a new refresh starts.
        stopRefreshing();
    }

    /**
     * A background colour of -1 is ignored; otherwise it fills the control bar. The text colour
     * always goes to applyColor, where -1 again means the toolbar theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        if(backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout playerControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(playerControlsLayout != null) {
                playerControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /* Broadcast receivers */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Mirrors player broadcasts in the controls, ignoring all of them unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlayingPlaylist()) {
                if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String value = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                    switch(state) {
                        // Paused shows Play and blinks the time; Preparing shows the new title and
                        // Pause and resets the time to 0:00; Playing refreshes the seek bar, which
                        // restarts the poll; Stopped resets the time, shows Play and clears a
                        // non-null title other than the no_track text.
                        case Paused:
                            updatePlayButtons(false);
                            if(blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        case Preparing:
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);

                            if(blinkTimer != null && currentTimeText != null) {
                                blinkTimer.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }

                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);

                            if(blinkTimer != null && currentTimeText != null) {
                                blinkTimer.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Stopped:
                            if(seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayButtons(false);
                            if(blinkTimer != null && currentTimeText != null) {
                                blinkTimer.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if(statusText != null) {
                                if (statusText.equals(getString(R.string.no_track)) == false) {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after each state change so the playing or paused row is
                    // marked.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        int progress = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");

                    // A missing or empty text shows no_track. A non-empty text is blanked while
                    // the service is stopped and the current non-null title is not no_track.
                    // Example: a stopped service announcing a title leaves the title empty.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // Service errors are shown in place of the track title.
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Takes the manager's results. LOADED and EXPANDED both adopt the playlist from the manager's
     * static slot, apply the stored modes, pass it through applyPlaylist and rebuild the list;
     * NOT_LOADED falls back to expansion; an ERROR with ERROR_EXPANDING stops the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed before the playlist field changes: true when the service is bound and
            // either has no playlist or one that isSameAs the old playlist. Example: a service
            // busy with another screen's list gives false, so that list is kept.
            boolean replacePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist savedPlaylist = Audio305435_PlaylistManager.getCurrentPlaylist();
                if(savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist may already hand the list over; the replacePlaylist branch
                    // below also covers a service whose list matched the old playlist.
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    /* Save the existing playlist for next time. */
                    savePlaylistFile();

                    if(replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    /* If it's paused when loaded, start
                     * the blink animation on the time text view. */
                    if(audioService != null) {
                        // A playlist that arrives while the service is paused on it starts the
                        // time blink, as onServiceConnected does.
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so it is built again through the manager.
                expandPlaylist();
            } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist savedPlaylist = Audio305435_PlaylistManager.getCurrentPlaylist();
                if(savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if(replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The indicator stops whether or not a playlist came back.
                stopRefreshing();
            } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305435.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305435.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    // valueOf throws for an unknown status name; statuses other than
                    // ERROR_EXPANDING change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
