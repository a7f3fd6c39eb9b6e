/*
 * Runs a screen that lists audio tracks, plays them through a bound AudioService and manages their
 * offline copies through a bound AudioCacheService. The playlist comes from one of two places.
 * Tracks that need expansion are loaded or expanded by the Audio305578_PlaylistManager service,
 * and the result arrives as a broadcast that PlaylistManagerReceiver stores in the shared playlist
 * field and hands to the player. Any other playlist is built at once in onCreate from resource
 * arrays. Broadcasts from the player drive the seek bar, time labels, title and play/pause buttons
 * through AudioServiceReceiver. onStart binds both services and registers the receivers, and
 * onStop undoes each of those steps, so every call that reaches a service has to tolerate a null
 * reference between the two.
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
 * The activity is its own click listener for the control buttons, and it also receives row clicks
 * and context-menu creation calls from PlaylistAdapter.
 */
public class Audio305578 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Names the shared preferences file that holds the shuffle and repeat choices, so they outlive
     * this activity and every playlist it builds.
     */
    static final java.lang.String PREFS_KEY_SHARED_PREFERENCES = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity";
    /**
     * Key under which setPlaylistMode stores the name of the ShuffleMode constant, which
     * loadShuffleMode later reads back with valueOf.
     */
    static final java.lang.String PREFS_KEY_AUDIO_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key under which setRepeatMode stores the name of the RepeatMode constant, which
     * loadRepeatMode later reads back with valueOf.
     */
    static final java.lang.String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Request code for the system write-settings screen. It has to differ from the permission
     * codes 1 to 3 that setSoundWithPermission reuses as request codes, because onActivityResult
     * tells the cases apart by this value.
     */
    private static final int REQUEST_PERMISSION_FOR_WRITE_SETTINGS = 50;
    /**
     * The file name sent to the playlist manager with every load, expand and save request, so all
     * three act on the same stored playlist.
     */
    private static final java.lang.String PLAYLIST_FILE_NAME = "Audio305578_playlist.json";
    /**
     * Cache file that cacheConnection tells the cache service to switch to as soon as the service
     * connects.
     */
    private static final java.lang.String CACHE_FILE_NAME = "Audio305578_cache.dat";
    /**
     * Set as the playlistId of every playlist this screen builds, both the one built in onCreate
     * and the skeleton sent for expansion.
     */
    private static final java.lang.String UNIQUE_NAME = "Audio305578/playlist_788346_504518_305578";
    /**
     * Dialog ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog switch
     * on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These five actions make up the IntentFilter that onStart gives AudioServiceReceiver, and the
     * receiver compares the same strings when a broadcast arrives.
     */
    private static final java.lang.String BROADCAST_BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final java.lang.String BROADCAST_BROADCAST_POSITION_CHANGED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED";
    private static final java.lang.String BROADCAST_BROADCAST_STATE_CHANGED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED";
    private static final java.lang.String BROADCAST_BROADCAST_TRACK_CHANGED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED";
    private static final java.lang.String BROADCAST_BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR";
    /**
     * Extra that carries the playlist index of the track to start whenever a play action is sent
     * to the player service.
     */
    private static final java.lang.String EXTRA_TRACK_INDEX = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX";
    /**
     * Passing -1 to applyToolbarTheme makes it read the active color from the toolbar theme
     * attribute rather than use a given color.
     */
    private static final int TOOLBAR_THEME = -1;
    private static boolean sEnabledFlag = true;
    /**
     * Shared by every instance of this screen and used only by isParentReachable.
     */
    private static ParentChecker parentNavigator = new ParentChecker();
    /**
     * Filled once in onCreate while it is still -1, and used as the fallback argument when a
     * shared track label comes out empty.
     */
    int defaultThemeColor = -1;
    /**
     * The pending sound request. The code is 1 for ringtone, 2 for notification and 3 for alarm,
     * and the argument is the track position. Both fields are set to -1 when nothing is pending.
     * They carry the request across the permission prompt and the write-settings screen, and both
     * are reset on every exit path.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Last text given to setTrackTitle. It is saved in the instance bundle and compared with the
     * no_track string before a stop clears the title.
     */
    private java.lang.String statusText;
    private int toolbarColor;
    /**
     * Replaced in every onStart by the default play mode read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast that is created lazily and reused, so a new message replaces the one on
     * screen rather than queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for enabled controls. It keeps its initial value until applyToolbarTheme resolves one,
     * which onCreate triggers and a toolbar swatch can repeat.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyToolbarTheme derives
     * it from the theme, with the active color as fallback.
     */
    private int inactiveColor = -536870913;
    /**
     * True only after onServiceConnected has stored the player reference, and cleared on
     * disconnect and in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart, or playTrackAt, does not bind
     * again before the connection arrives. onStop uses it to decide whether to unbind.
     */
    private boolean serviceBindRequested = false;
    /**
     * The bound player. It is null until the connection arrives and again after onDestroy, so
     * every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Takes the return value of bindService, so it turns true when the bind is accepted, which may
     * be before audioCacheService is set.
     */
    private boolean cacheBound;
    /**
     * Set on connect and cleared on disconnect and in onStop. Callers fall back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so that a scan still running cannot redraw the list after
     * the screen stops.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Text shown in the track info dialog. showTrackInfo fills it, and it goes through the
     * instance bundle so the dialog can be rebuilt after recreation.
     */
    java.lang.String trackInfoTitle;
    java.lang.String trackInfoAlbum;
    java.lang.String trackInfoArtist;
    java.lang.String trackInfoYear;
    java.lang.String trackInfoShoutcast;
    java.lang.String trackInfoDescription;
    /**
     * Flags that decide which sound and share entries onCreateTrackContextMenu adds and which of
     * those actions onContextItemSelected carries out.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * True while the track info dialog is open. The dialog's OK button and its cancel listener
     * both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description inside the track info dialog. It is captured on save and
     * reapplied after the dialog is prepared.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Track whose info is being fetched. A non-null value means a fetch is in progress, and it is
     * saved in the bundle so a recreated screen can tell that one was pending.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled and when the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last URI for which a live-stream fetch came back without metadata. isNewHtml compares
     * against it so that repeated requests for that URI skip the network and show the basic info
     * straight away.
     */
    volatile java.lang.String lastBadHtml;
    /**
     * Phase of the paused-time blink. Each tick shows the label when this is true, then flips it.
     */
    private boolean blinkVisible = false;
    private Playlist playlist;
    /**
     * Whether the track resources must be expanded by the playlist manager instead of being built
     * directly. It controls the load path in onCreate and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set only when onCreate runs without a saved bundle. Whichever of refreshPlaylistView and
     * onServiceConnected first sees both a playlist and a service consumes it.
     */
    private boolean pendingRestore;
    /**
     * Turned on when a non-configuration instance is retained and off again in every onPause.
     */
    private boolean retainingInstance;
    /**
     * Reset to null when the cache service disconnects, so nothing queued for the old connection
     * survives it.
     */
    private CacheLoader pendingCacheOp;
    /**
     * Looked up once in onCreate. Several methods read its adapter without a null check, so the
     * layout has to contain the recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again by updateSeekBar on every call and cleared in onStop. Code that runs after a
     * stop therefore has to find it again or skip it.
     */
    private SeekBar seekBar;
    // Elapsed time label
    private TextView currentTimeView;
    // Total time label
    private TextView totalTimeView;
    // Now-playing title label
    private TextView trackTitleView;
    /**
     * The play and pause buttons are found lazily and cached. updatePlayPauseButtons keeps exactly
     * one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The refresh action. It stays null when needRefreshAction removed it from the menu or the
     * menu has not been created yet, and startRefreshAnimation then defers.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu replays the request, and the flag also survives recreation through the
     * bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for playlists
     * that need expansion.
     */
    private boolean needRefreshAction;
    /**
     * Built with no Looper argument, so it posts to the looper of the thread that constructs the
     * activity, which is the one that runs its UI callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    // Toggles the elapsed time label while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each tick flips the elapsed-time label between visible and invisible, so a paused track
        // shows a blinking time.
        @Override
        public final void run() {
            // The label is assigned only through setCurrentTimeText, so before the first time
            // update there is nothing to blink.
            if (currentTimeView == null) {
                return;
            }
            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });
    /**
     * Refreshes the seek bar and elapsed time once a second. Each run schedules the next only
     * while the player reports playing, so pausing or stopping ends the loop without an explicit
     * cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Both guards end the loop quietly after onStop has dropped the seek bar or onDestroy
            // the service.
            if (audioService == null) {
                return;
            }
            
            if (seekBar == null) {
                return;
            }
            
            if (audioService != null) {
                int position = audioService.getPosition();
                // The player reports -1 when it has no position. In that case the same -1 goes to
                // the seek bar and the label reads 0:00 instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // A fresh one-second post is made for each tick. updateSeekBar also posts this
                // runnable when playback is under way.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Handles the binding made in onStart or playTrackAt. On connect it syncs the seek bar, the
     * blink and the shared playlist, and carries out a pending restore.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service, which is read once and cached in the
            // field.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            
            // Called before the playlist reconciliation, so it reflects whatever playlist the
            // service already held at the moment of binding.
            updateSeekBar();
            
            // A service already paused when the screen binds starts the blinking time straight
            // away, as a Paused broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no tracks yet, it receives this screen's playlist, set to
                // start from index 0 without playing on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // If the service already holds an equivalent playlist, this screen adopts the
                    // service's instance, and so its current index and state, and points the
                    // adapter at it so the rows show live playback.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // pendingRestore is set only after a fresh start. Whichever of this callback and
                // refreshPlaylistView first sees both a playlist and the service consumes it.
                // As there, a service playing or paused on this same playlist is left alone.
                if (pendingRestore) {
                    // Track 0 starts when the service is stopped or playing a different playlist.
                    // A service already playing or paused on this playlist is left as it is.
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    pendingRestore = false;
                }
            }
            // The icons come from the saved preferences, not from the service, so they show the
            // stored choice even when the service was playing with other modes.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
            
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy clears
        // it.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Points the cache service at this screen's cache file on connect. On disconnect it drops the
     * reference and any pending cache operation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // Switched on every connect, because the cache service may have been used with another
            // file in between.
            audioCacheService.switchCache(CACHE_FILE_NAME);
            
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingCacheOp = null;
            audioCacheService = null;
        }
    };

    /**
     * Builds the share text for a track: the title, its details in brackets, then the URI when the
     * item has one, wrapped in the listening_to string. For example, title "Al-Fatiha" with album
     * "Juz 1" and no artist or year gives "Al-Fatiha (Juz 1)". With an artist "R" as well it gives
     * "Al-Fatiha (R, Juz 1)". A null item wraps an empty label.
     */
    private java.lang.String formatTrackLabel(AudioItem audioItem) {
        java.lang.String label = "";
        if (audioItem != null) {
            java.lang.String title = audioItem.title;
            // With no title, the label is the bare URI, with no details and no second copy of the
            // URI. An empty URI leaves the label empty.
            if (title == null || title.length() <= 0) {
                java.lang.String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    label = audioItem.uri;
                }
            } else {
                java.lang.String artist = audioItem.artist;
                java.lang.String album = audioItem.album;
                java.lang.String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                java.lang.String titleWithDetails = title;
                // The bracket appears only when at least one detail exists. The details keep the
                // order artist, album, year, with ", " between those present.
                if (hasArtist || hasAlbum || hasYear) {
                    java.lang.String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    titleWithDetails = details + ")";
                }
                label = titleWithDetails;
                // Only items that report hasUrl get their URI added after the details, separated
                // by a single space.
                if (audioItem.hasUrl()) {
                    if (titleWithDetails.length() > 0) {
                        titleWithDetails = titleWithDetails + " ";
                    }
                    label = titleWithDetails + audioItem.uri;
                }
            }
        }
        return getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.listening_to, new java.lang.Object[]{label});
    }

    /**
     * Stores the request, then checks the storage permission. If it is granted, the code is mapped
     * to a RingtoneManager type (1 ringtone, 2 notification, 3 alarm) and the pending state is
     * cleared. Otherwise the permission is requested with the same code as request code, directly
     * or after a rationale dialog, and onRequestPermissionsResult finishes the job using
     * pendingRequestArg.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // A code outside 1 to 3 does nothing, but it still clears the pending state here.
            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
            return;
        }
        // When Android says no rationale is needed, the system prompt is shown at once. The stored
        // code comes back in onRequestPermissionsResult.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // The rationale dialog. OK asks again using the stored code. Cancel, any other button or
        // dismissal clears the pending request, so a later permission result finds -1.
        showPermissionDialog(getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio305578.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    /**
     * Receives a finished info fetch. It clears the fetch state at once, then posts the dialog
     * work to the handler, so the progress dialog is removed and the info dialog shown from the
     * handler's thread, whatever thread reported the result.
     */
    void showTrackInfo(AudioItem audioItem, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        pendingTrack = null;
        final AudioItem shownItem = audioItem;
        if (handler != null) {
            handler.post(new Runnable() {
                private java.lang.String lineSeparator = System.getProperty("line.separator");

                @Override
                public final void run() {
                    removeDialog(Audio305578.DIALOG_GETTING_TRACK_INFO);
                    // Missing or empty metadata shows only the item title and an empty stream
                    // status, which hides that section of the dialog.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        trackInfoTitle = shownItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A song title reported by the stream goes below the item title, after one
                        // blank line.
                        if (trackMetadata.getSongTitle().length() > 0) {
                            StringBuilder titleBuilder = new StringBuilder();
                            titleBuilder.append(shownItem.title);
                            titleBuilder.append(lineSeparator);
                            titleBuilder.append(lineSeparator);
                            titleBuilder.append(trackMetadata.getSongTitle());
                            trackInfoTitle = titleBuilder.toString();
                        } else {
                            trackInfoTitle = shownItem.title;
                        }
                        StringBuilder statusBuilder = new StringBuilder();
                        // A non-zero status shows as online. The status lines that follow list the
                        // current and unique listeners, the peak, the maximum and the bitrate, one
                        // per line.
                        statusBuilder.append(trackMetadata.status != 0 ? getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.metadata_status_online) : getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.metadata_status_offline));
                        statusBuilder.append(lineSeparator);
                        statusBuilder.append(getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)}));
                        statusBuilder.append(lineSeparator);
                        statusBuilder.append(getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackMetadata.peakListeners)}));
                        statusBuilder.append(lineSeparator);
                        statusBuilder.append(getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackMetadata.maxListeners)}));
                        statusBuilder.append(lineSeparator);
                        statusBuilder.append(getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackMetadata.bitrate)}));
                        trackInfoShoutcast = statusBuilder.toString();
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those rows for freshly fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = shownItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog once and then calls onPrepareDialog, which
                    // copies these fields into the views.
                    showDialog(DIALOG_TRACK_INFO);
                    // When a fetch for a URI returns no metadata, the URI is recorded. The next
                    // info request for it then skips the network and shows the basic info
                    // immediately.
                    if ((trackMetadata == null || trackMetadata == TrackMetadata.empty()) && isNewHtml(shownItem.uri)) {
                        lastBadHtml = shownItem.uri;
                    }
                }
            });
            return;
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, shuffling each
     * when the mode is SHUFFLE, then updates the icon, saves the choice and shows the optional
     * message. The service playlist is reshuffled only when its order differs from the local one.
     * When the two are the same object, it has just been shuffled and is not shuffled a second
     * time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, java.lang.String message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist);
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so a loadShuffleMode call right after this sees the new
        // value.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PREFS_KEY_AUDIO_PLAYLIST_MODE, shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the shuffle indicator for the mode. SHUFFLE only changes the tint and keeps whatever
     * drawable is already set, while SEQUENTIAL and any other value reset the drawable and use the
     * inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS goes back to the normal repeat
     * drawable with the active tint. OFF and unknown values use the normal drawable with the
     * inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces this one, so the active tint is the
                    // one that stays.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, refreshes the icon, saves the
     * mode and shows the message if there is one. It works even when there is neither a playlist
     * nor a service, because the saved value is the one the UI reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, java.lang.String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PREFS_KEY_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener and are told apart by the which argument. Dismissal goes to
     * the separate cancel listener.
     */
    private void showPermissionDialog(java.lang.String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause only when the caller says playback is running and the service holds this
     * screen's playlist. In every other case play is shown, so a service playing another playlist
     * shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Checks the local cache copy of the given URI is still on disk
    private boolean isCached(java.lang.String uri) {
        // Also returns false while the cache service is not bound, so callers treat an unbound
        // cache as having nothing on disk.
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    // True when the URI is not the one that last returned a bad HTML page
    private boolean isNewHtml(java.lang.String uri) {
        // A null URI counts as not new, so nothing is fetched for it.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Stores the request and asks the user to grant the system write-settings permission. OK opens
     * the system screen for this package with code 50, and onActivityResult resumes through
     * setSoundWithPermission. Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = trackIndex;
        showPermissionDialog(getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        startActivityForResult(intent, REQUEST_PERMISSION_FOR_WRITE_SETTINGS);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // When the service's playlist does not match the current one but is the same as the loaded
        // one, the service's position is moved onto the loaded copy. The service index is kept if
        // it still points at the item being played. Otherwise that item is searched for in the
        // loaded list, first by item and then by URI. For example, if the service is at index 3
        // but the playing item sits at 5 in the loaded list, the loaded list's index becomes 5.
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        // A service holding an unrelated playlist keeps it, and the loaded list is
                        // not handed over.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // If the service has no current item, the index stays -1 and
                            // isValidIndex leaves the loaded list's index alone.
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service whenever the service has a
                // playlist, whether or not the indexes were reconciled.
                loadedPlaylist.playbackState = this.audioService.getState();
            }
            // Reached even when the service had no playlist, so a fresh service always gets the
            // loaded list starting at index 0.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored. Otherwise the shared toast text is replaced and the
     * toast shown again.
     */
    private void showToast(java.lang.String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Picks the tints for the control bar. A color of -1 reads the primary color of the toolbar
     * theme, and any other value is used as is. The inactive tint is the theme's secondary color,
     * with the active color as fallback. Transport buttons and time labels get the active tint,
     * and the shuffle and repeat indicators start with the inactive one.
     */
    private void applyToolbarTheme(int color) {
        int themeResId;
        if (color == -1) {
            themeResId = ThemeUtils.resolveResourceId(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.attr.toolbar_theme);
            // If the theme attribute is missing, activeColor keeps its previous value, and the
            // inactive tint then equals it.
            if (themeResId != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        themeResId = ThemeUtils.resolveResourceId(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
        }
        ImageView imageView = (ImageView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks, in order: storage is mounted, a playlist exists, the index is valid and has an item,
     * the item is not a live stream, and the device can take a ringtone. Then it hands the item,
     * the playlist folder and the sound type to SetRingtoneService. Each failed check ends with
     * its own long toast instead.
     */
    private void setSoundFromTrack(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the total-time label on first use and caches it. A layout without the label makes this
     * a no-op.
     */
    private void setTotalTimeText(java.lang.String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Makes the given index current, hands this screen's playlist to the service and sends a play
     * intent with the index. The item is taken from the adapter, so nothing happens when the
     * adapter has no row at that index or the service is not bound yet. The recycler must exist,
     * because its adapter is read without a check.
     */
    private void playTrackAt(int index) {
        AudioItem audioItem = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar call set the title again
            // from the service's now-playing text.
            this.trackTitleView = null;
            if (this.serviceBound) {
                updateSeekBar();
            } else {
                // When the connection has not arrived yet, the play intent is also used to bind,
                // and onServiceConnected later refreshes the UI.
                this.serviceBindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Finds the elapsed-time label on first use and caches it. This is the only place that assigns
     * the field the blink timer reads.
     */
    private void setCurrentTimeText(java.lang.String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event". Its callers in this class discard the result.
     */
    private static java.lang.String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its display name for error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private java.lang.String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Records the text in statusText before updating the view, so the text is saved and compared
     * later even when the label view cannot be found.
     */
    private void setTrackTitle(java.lang.String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Reports the screen title string as the analytics title.
     */
    @Override
    protected java.lang.String getActivityTitleForAnalytics() {
        return getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.Audio305578_activity_title);
    }

    @Override
    protected java.lang.String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public java.lang.String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared ParentChecker whether a parent screen can be reached, using the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen. If the permission is now granted
     * and a request is still pending, it continues into the storage-permission step. If it is
     * still denied, the request is dropped. Other request codes go straight to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_PERMISSION_FOR_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    setSoundWithPermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play always hands this screen's playlist to the
     * service first. Prev and next move the service when it holds this playlist, and otherwise
     * only move the local current index and redraw the rows. Shuffle and repeat step on from the
     * saved mode, not from the service.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        
        int id = view.getId();
        if (id == com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Starts from the local playlist's current index, or from 0 when there is no
                // playlist.
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.prev) {
            // The service changes track only when it holds this playlist. Otherwise only the
            // highlighted row moves and nothing plays.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved preference.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_shuffle_is_off));
            }
        } else if (id == com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each
            // new mode.
            Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
            switch (currentRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
            
        }
    }

    /**
     * The group id picks the action and the item id carries the track position, following the
     * scheme onCreateTrackContextMenu uses to add items. Every handled group returns true even
     * when its checks skip the work. An item id of -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 cannot be a track position, so the item is left to the default
        // handling.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item;
        switch (menuItem.getGroupId()) {
            // The ringtone, notification and alarm groups share one flow. If the system
            // write-settings permission is already held, they go straight to the
            // storage-permission step. Otherwise they ask for it first. The group number doubles
            // as the pending request code.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;
            // Shares the track's formatted label as plain text through the system chooser flow. A
            // missing playlist or item shows a toast instead.
            case 4:
                if (this.shareAllowed) {
                    Intent intent;
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            java.lang.String label = formatTrackLabel(item);
                            java.lang.String shareText = label.length() == 0
                                    ? getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.listening_to, new java.lang.Object[]{ColorResolver.resolve(this, defaultThemeColor)})
                                    : label;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the track and shows the progress dialog. onPrepareDialog starts the actual
            // fetch from pendingTrack.
            case 6:
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.pendingTrack = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Groups 11 and 12 download a cacheable, non-live item. The same true or false value
            // is passed as the third argument to the bound service and as the AUTOPLAY extra when
            // the service has to be started with an intent instead.
            case 11:
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadItem(item.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadItem(item.uri, false, false);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            // Cancelling needs a bound cache service. Without one, nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start the chosen track.
            case 14:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the chosen row is the current track of the playlist
            // the service is playing.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // For the current track, this seeks to 0 and resets the cached size to 0. For any
            // other row it only resets the size, and only if the cache service is bound. The rows
            // are redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or by starting the cache service
            // with a delete intent when it is not bound.
            case 19:
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(item.uri);
                            break;
                        }
                        Intent deleteIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the controls and the list, restores saved state, then picks how the playlist is
     * obtained. Without a manager load in progress, it either asks the manager to load the
     * expandable playlist or builds it directly from the resource arrays. With a load in progress,
     * it waits for the broadcast. Theming comes last, after every view it tints exists.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.Audio305578_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            // If the stub cannot inflate, it is hidden so no empty control area remains.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.recycler);
        // Fixed size lets the recycler skip relayout of itself when the adapter contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        
        if (defaultThemeColor == -1) {
            defaultThemeColor = ColorResolver.resolve(this);
        }
        
        boolean trackInfoPending;
        // Restores the fields onSaveInstanceState wrote. The bundle keys must match that method
        // exactly.
        if (bundle != null) {
            boolean wasShowingTrackInfo = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // True when a fetch was in flight or the info dialog was open before recreation. It
            // forces the load below to ask for fresh data.
            trackInfoPending = this.pendingTrack != null ? true : wasShowingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        
        // Only a fresh start, without a bundle, may auto-start track 0 once both the playlist and
        // the service are available.
        this.pendingRestore = bundle == null;
        // Skipped while the manager is still loading from an earlier instance, so two loads never
        // run at once.
        if (!Audio305578_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305578_track_types, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305578_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // When track info was open or being
                // fetched before the restart, 0 is sent as MAX_AGE_MILLISECS instead.
                long maxAge = !this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes the receiver fall back to expandPlaylist. The maximum age is a day,
                // 86,400,000 ms.
                Intent loadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305578.PlaylistManager.action.LOAD", null, this, Audio305578_PlaylistManager.class);
                loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
                loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = UNIQUE_NAME;
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305578_track_files, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305578_track_titles, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305578_track_descriptions, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305578_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                this.playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running. A fresh start still recomputes the flags, and a running
            // expansion restarts the spinner so the new menu shows progress.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305578_track_types, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305578_track_files);
            }
            if (Audio305578_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.contentAdLayout);
        AdManager.initialize();
        // Records the current display rotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes the controls take their tint from the toolbar theme until a toolbar swatch
        // supplies a color.
        applyToolbarTheme(TOOLBAR_THEME);
    }

    /**
     * Android calls this once per dialog id until removeDialog discards the dialog. That is why
     * the per-showing work, filling fields and starting fetches, happens in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request creates a new one. It does nothing when no task is set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is forced onto the action bar when allowed and removed otherwise. The refresh item is
     * kept only when needRefreshAction is set, and a spinner requested before the menu existed is
     * started now that the item is there.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any info fetch, stops the blink and drops the service reference. Unbinding has
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        if (this.blinkController != null) {
            this.blinkController.stop();
        }
        this.audioService = null;
    }

    /**
     * Handles the options menu. The shuffle cases report not handled, so the base class also sees
     * them, and an unhandled repeat case without a playlist falls through the same way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.goto_current_track:
                Toast.makeText(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.refresh:
                // Saves the list position before expansion replaces the playlist, so
                // refreshPlaylistView can scroll back to it.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.share:
                java.lang.String shareText = "";
                // Without a loaded track in the service, the label of the local current item is
                // shared. Otherwise the service's now-playing text is shared, skipped when it is
                // empty or equals no_track, followed by the track URI when there is one.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                        shareText = formatTrackLabel(this.playlist.getCurrentItem());
                    }
                } else {
                    java.lang.String nowPlaying = this.audioService.getNowPlayingText();
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.no_track)))) {
                        shareText = getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.listening_to, new java.lang.Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                // When nothing else applies, the screen title is used, so the shared text is never
                // empty.
                if (shareText.length() == 0) {
                    shareText = getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.listening_to, new java.lang.Object[]{getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.Audio305578_activity_title)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Stores the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the stored fields. Each optional section hides its heading,
     * divider and text together when its value is empty. For the progress dialog it starts the
     * info fetch, because this runs on every showDialog while onCreateDialog runs only once.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View headingView;
        View lineView;
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The dialog can be prepared after showingTrackInfo has turned false, and in that case
            // its previous contents stay.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleView.setText(getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.track_has_no_title));
                    } else {
                        titleView.setText(this.trackInfoTitle);
                    }
                }
                headingView = this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.artist_heading);
                lineView = this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.artist_line);
                TextView valueView = (TextView) this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.album_heading);
                lineView = this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.album_line);
                valueView = (TextView) this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.year_heading);
                lineView = this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.year_line);
                valueView = (TextView) this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's layout, when the
                        // saved offset can apply.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch is started here, so each showDialog(DIALOG_GETTING_TRACK_INFO)
            // starts one.
            final AudioItem track = this.pendingTrack;
            // A live stream is fetched remotely unless its URI already returned no metadata. In
            // that case empty metadata is shown at once.
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        this.pendingTrack = track;
                        RemoteTrackInfoTask.Listener streamInfoListener = new Audio305578TrackCallback(this, track);
                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(streamInfoListener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new java.lang.String[]{track.uri});
                    } else {
                        showTrackInfo(track, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrack = track;
                    final TrackInfoListener fileInfoListener = new Audio305578TrackInfoListener(this, track);
                    // Assets are opened by path: the playlist folder joined with the URI by "/",
                    // or the URI alone. For example, folder "audio" and URI "t1.mp3" give
                    // "audio/t1.mp3", and a null or empty folder gives "t1.mp3".
                    if (track.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileInfoListener);
                        this.trackInfoTask = assetTask;
                        try {
                            String fileName = track.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio305578.this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // A file that is not an asset is fetched by URI with RemoteTrackInfoTask.
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(fileInfoListener);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new java.lang.String[]{track.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no track to fetch, such as a dialog restored without pending state, the
                // progress dialog is removed once this showing finishes.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries from the saved preferences each time the menu
     * opens, so they match the indicator icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int checkedId;
        MenuItem findItem = menu.findItem(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shuffle_mode_off;
                } else {
                    checkedId = com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shuffle_mode_on;
                }
                findItem = subMenu.findItem(checkedId);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode);
        if (findItem != null) {
            SubMenu repeatSubMenu = findItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        checkedId = com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode_off;
                        break;
                }
                findItem = repeatSubMenu.findItem(checkedId);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 continue the stored sound request when the first result is granted. A denial or
     * an empty result does nothing. The pending request is cleared in every case, including codes
     * handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, java.lang.String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Records that the activity is being recreated with retained state. onPause clears it again.
     */
    @Override
    public java.lang.Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog only
     * while it is showing, and otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with a START intent unless a bind is already done or pending, binds the
     * cache service, and registers the three receivers. Each receiver is created only when its
     * field is null, and onStop clears the fields, so every start registers each one exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!this.cacheBound) {
            // If bindService fails, this stays false, so the next onStart tries again.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_BROADCAST_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_BROADCAST_ERROR);
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305578.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305578.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305578.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Finds the seek bar again after onStop dropped it and shows the current position when the
        // player is already connected.
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels any cache scan, unbinds both services, unregisters the receivers and drops the
     * cached views. The unbind uses serviceBindRequested as well, because a bind can still be
     * pending.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        if (this.playlistExpandable && !Audio305578_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }
        
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }
        
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        
        // With the title view dropped, the next updateSeekBar call sets the title again from the
        // service, and other views are found again on demand.
        this.trackTitleView = null;
        this.seekBar = null;
        
        stopRefreshAnimation();
    }

    /**
     * A background color of -1 leaves the control bar as it is. The foreground color always goes
     * to applyToolbarTheme, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.layout.audio_main);
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, which is a different
     * file from the shuffle and repeat preferences. refreshPlaylistView reads the row back. The
     * playback state and current index are stored only when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no row fully visible, the position is -1 and is stored as 0, so the later
            // scroll stays in range.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    
                    edit.commit();
                }
            }
        }
    }

    /**
     * Sends the manager an empty playlist carrying this screen's id and saved modes, plus the
     * resource ids to fill it from, and asks it to save once done. The result comes back as
     * PLAYLIST_EXPANDED, or as an ERROR that ends the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305578.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305578_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = UNIQUE_NAME;
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio305578_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305578_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305578_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305578_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305578_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and swapping its playlist
     * afterwards, then scrolls to the saved row. If a restore is pending and the service is bound,
     * track 0 starts when the service is stopped or paused on another playlist, and the restore is
     * then used up.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.layout.audio_list_row_audio305578));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingRestore && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // A service that is playing, or paused on this same playlist, is left alone so the
                // user's session continues.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                this.pendingRestore = false;
            }
        }
    }

    /**
     * Reads the saved name and falls back to OFF when none is saved. valueOf throws
     * IllegalArgumentException for a name that is not a RepeatMode constant. The playlist and
     * service fallbacks are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(PREFS_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern for shuffle, defaulting to SEQUENTIAL. An unknown saved name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PREFS_KEY_AUDIO_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * True whenever the service holds an equivalent playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Before API 23 there is no separate write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Expands the refresh item into its progress view. If the item does not exist yet, it only
     * sets the flag that onCreateOptionsMenu checks.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Collapses the refresh item if there is one and always clears the deferred request.
     */
    void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Hands the current playlist to the manager and asks it to write the playlist file. The
     * manager's reply is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305578.PlaylistManager.action.SAVE", null, this, Audio305578_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio305578_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Finds the seek bar and enables it only when the service holds this screen's playlist. When a
     * track is loaded, it sets the range to the duration, shows position and total time, and
     * restarts the one-second updater if playing. It always reinstalls the drag listener and syncs
     * the play/pause buttons.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is refreshed only when the cached view has been dropped, after
                // playTrackAt or onStop. Otherwise the broadcast handlers keep it current.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                // A position or duration of -1 shows as 0:00.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only drags by the user move playback, and only on this screen's playlist.
                    // Progress set by code does not cause a seek.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Starts the tapped row. A negative position does nothing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds one entry per allowed action. The group id is the action code that
     * onContextItemSelected switches on and the item id is the row position. Invalid positions get
     * no entries at all.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setSoundFromTrack.
            if (this.ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, 0, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns false only when the telephony service exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the manager's playlist with the
     * saved modes and sync it into the service and the list. LOADED also saves it and refreshes
     * playback UI. NOT_LOADED starts an expansion. An ERROR with ERROR_EXPANDING ends the spinner.
     * PLAYLIST_SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean attachToService = true;
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced. The service gets the new list only when it
                // is bound and either holds no playlist or holds one equivalent to the list shown
                // until now.
                if (Audio305578.this.audioService == null
                        || Audio305578.this.audioService.getPlaylist() != null && !Audio305578.this.audioService.getPlaylist().isSameAs(Audio305578.this.playlist)) {
                    attachToService = false;
                }
                // The saved modes override whatever modes the stored playlist carried.
                Playlist.RepeatMode repeatMode = Audio305578.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio305578.this.loadShuffleMode();
                Playlist loadedPlaylist = Audio305578_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio305578.this.playlist = loadedPlaylist;
                    Audio305578.this.playlist.repeatMode = repeatMode;
                    Audio305578.this.playlist.shuffleMode = shuffleMode;
                    Audio305578.this.syncServicePlaylist(Audio305578.this.playlist);
                    Audio305578.this.refreshPlaylistView();
                    Audio305578.this.updateShuffleIcon(Audio305578.this.loadShuffleMode());
                    Audio305578.this.updateRepeatIcon(Audio305578.this.loadRepeatMode());
                    // Writes the loaded list back at once, so the file reflects the modes just
                    // applied.
                    Audio305578.this.savePlaylist();
                    if (attachToService) {
                        // attachToService is true only when audioService was non-null, so no extra
                        // check is needed here.
                        Audio305578.this.audioService.setPlaylist(Audio305578.this.playlist);
                        Audio305578.this.audioService.startIndex = 0;
                    }
                    Audio305578.this.updateSeekBar();
                    // A service already paused on this playlist gets the blinking time straight
                    // away, as onServiceConnected does.
                    if (Audio305578.this.audioService != null && Audio305578.this.isPlayingCurrentPlaylist()
                            && Audio305578.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio305578.this.blinkController != null) {
                            Audio305578.this.blinkController.start();
                        }
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio305578.this.expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio305578.this.audioService == null
                        || Audio305578.this.audioService.getPlaylist() != null && !Audio305578.this.audioService.getPlaylist().isSameAs(Audio305578.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio305578.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio305578.this.loadShuffleMode();
                Playlist expandedPlaylist = Audio305578_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio305578.this.playlist = expandedPlaylist;
                    Audio305578.this.playlist.repeatMode = repeatMode;
                    Audio305578.this.playlist.shuffleMode = shuffleMode;
                    Audio305578.this.syncServicePlaylist(Audio305578.this.playlist);
                    Audio305578.this.refreshPlaylistView();
                    Audio305578.this.updateShuffleIcon(Audio305578.this.loadShuffleMode());
                    Audio305578.this.updateRepeatIcon(Audio305578.this.loadRepeatMode());
                    if (attachToService) {
                        Audio305578.this.audioService.setPlaylist(Audio305578.this.playlist);
                        Audio305578.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                Audio305578.this.stopRefreshAnimation();
            } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305578.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305578.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name, or valueOf throws.
                String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio305578.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache records with the disk and with playback, off the main thread. Complete
     * entries whose file is gone, or whose storage is unavailable, are marked incomplete. Queued
     * items are downloaded when auto-download is on. A playing or streaming mark moves to the item
     * actually being played. The result tells onPostExecute whether to redraw.
     */
    final class CacheRefreshTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = CachePreferences.isStorageAvailable();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used as current,
                    // so no row here gets a playback mark.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop checks for cancellation on each pass, so onStop can end a long
                    // scan.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A complete entry stays complete only if storage is available and
                                // its file exists. For example, a deleted file with storage
                                // available gives complete=false and a redraw.
                                if (cacheItem.complete && !(storageAvailable && isCached(uri))) {
                                    audioCacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, or
                            // PAUSED. A stopped player leaves its mark unchanged.
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the completion check runs.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.containsItem(uri) && audioCacheService.getCacheItem(uri).complete && !(storageAvailable && isCached(uri))) {
                                audioCacheService.setItemComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when the task was not cancelled and at least one record
            // changed.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts. Every broadcast is ignored unless the service
     * holds this screen's playlist, so another screen's playback never changes this one.
     * STATE_CHANGED drives the buttons, blink, seek bar and title. POSITION_CHANGED moves the seek
     * bar. NOW_PLAYING_TEXT_CHANGED sets the title. ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            java.lang.String action = intent.getAction();
            if (Audio305578.this.isPlayingCurrentPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be present and name a PlaybackState constant, or
                    // valueOf throws.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (Audio305578.this.audioService != null) {
                                Audio305578.this.setTrackTitle(Audio305578.this.audioService.getNowPlayingText());
                            }
                            
                            // While a track is preparing, pause is shown and the time is reset to
                            // 0:00 with the blink stopped.
                            Audio305578.this.updatePlayPauseButtons(true);
                            if (Audio305578.this.blinkController != null && Audio305578.this.currentTimeView != null) {
                                Audio305578.this.blinkController.stop();
                                Audio305578.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            
                            if (Audio305578.this.seekBar != null) {
                                Audio305578.this.seekBar.setProgress(0);
                            }
                            
                            Audio305578.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar is looked up again here, because onStop may have
                            // dropped it since the last update.
                            if (Audio305578.this.seekBar == null) {
                                Audio305578.this.seekBar = (SeekBar) Audio305578.this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.seekbar);
                            }
                            if (Audio305578.this.seekBar != null) {
                                Audio305578.this.seekBar.setProgress(0);
                            }
                            Audio305578.this.setCurrentTimeText("0:00");
                            Audio305578.this.updatePlayPauseButtons(false);
                            if (Audio305578.this.blinkController != null && Audio305578.this.currentTimeView != null) {
                                Audio305578.this.blinkController.stop();
                                Audio305578.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop, the title is blanked unless it already reads no_track.
                            if (Audio305578.this.statusText != null && !Audio305578.this.statusText.equals(Audio305578.this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.no_track))) {
                                Audio305578.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar restarts the one-second updater, which stopped
                            // rescheduling itself while paused.
                            Audio305578.this.updateSeekBar();
                            Audio305578.this.updatePlayPauseButtons(true);
                            if (Audio305578.this.blinkController != null && Audio305578.this.currentTimeView != null) {
                                Audio305578.this.blinkController.stop();
                                Audio305578.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            
                            break;
                        case Paused:
                            Audio305578.this.updatePlayPauseButtons(false);
                            if (Audio305578.this.blinkController != null) {
                                // Paused starts the blink. It is stopped again by Preparing,
                                // Stopped or Playing.
                                Audio305578.this.blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // After any state change the rows are redrawn so each shows its current
                    // playback state.
                    RecyclerView.Adapter adapter = Audio305578.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar and label follow the SEEK_POSITION extra, which defaults to 0
                    // when absent.
                    if (Audio305578.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        Audio305578.this.seekBar.setProgress(seekPosition);
                        Audio305578.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track. While stopped, new text is replaced by a blank
                    // unless the stored title is no_track, which matches the blanking done on
                    // Stopped.
                    String title;
                    java.lang.String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio305578.this.audioService != null && Audio305578.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio305578.this.statusText != null && !Audio305578.this.statusText.equals(Audio305578.this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.no_track))) {
                            title = "";
                        } else {
                            title = nowPlayingText;
                        }
                    } else {
                        title = Audio305578.this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.no_track);
                    }
                    Audio305578.this.setTrackTitle(title);
                } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio305578.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }
}
