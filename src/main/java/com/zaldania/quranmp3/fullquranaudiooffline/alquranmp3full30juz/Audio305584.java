/*
 * Runs a playlist screen: it lists audio tracks, shows playback controls, plays through a bound
 * AudioService and tracks download state through AudioCacheService. The playlist is either built
 * at once from resource arrays, or loaded and expanded by Audio305584_PlaylistManager. That
 * manager hands it back through a static holder plus a broadcast, which PlaylistManagerReceiver
 * catches. The service reports playback changes as broadcasts to AudioServiceReceiver, which
 * updates the seek bar, time labels, play and pause buttons and the title line. Services are bound
 * and receivers registered in onStart, and both are undone in onStop, so UI updates arrive only
 * while the screen is started. Each row's context menu offers track info, sharing, download
 * control and setting the track as a ringtone, notification or alarm sound behind permission
 * checks.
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

public class Audio305584 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean sessionStarted;
    /**
     * Shared by every instance and created once in the static block; isParentReachable asks it
     * whether the parent screen can be reached for the "material" key.
     */
    private static ParentChecker navigationHelper;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * True once bindService reports success in onStart, and again when the connection arrives.
     * Cleared on disconnect and in onStop, so the next onStart binds again.
     */
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Style id resolved lazily in onCreate; -1 means it has not been resolved yet. The share
     * fallback in onContextItemSelected passes it back to ColorResolver.
     */
    int defaultStyleId;
    private int toolbarBackgroundColor;
    /**
     * Sound type of a set-sound request that is waiting on a permission prompt or the system
     * write-settings screen: 1 ringtone, 2 notification, 3 alarm, -1 none. It also serves as the
     * permission request code.
     */
    private int pendingSoundType;
    /**
     * Playlist position of the track for the pending set-sound request; -1 when nothing is
     * pending. It is read back in onRequestPermissionsResult and onActivityResult.
     */
    private int pendingTrackIndex;
    private CacheSyncTask cacheSyncTask;
    private PlayerType preferredPlayerType;
    private CacheLoader pendingCacheCallback;
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is saved across recreation and reapplied
     * by a posted scrollTo once the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, kept in the saved-state bundle and shown
     * by onPrepareDialog. A null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved under
     * "GettingTrackInfo", so a recreated screen knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task. It is cancelled on destroy or when the progress dialog is cancelled, and
     * cleared when showTrackInfo runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream for which no metadata came back. onPrepareDialog skips the network
     * fetch for that same URI and shows the empty info at once.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager service must load or
     * expand. It decides between the LOAD path and the direct build in onCreate, and whether
     * onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh create (no saved bundle). Whichever of service connection or playlist
     * arrival comes second uses it to start track 0, then clears it so this happens once.
     */
    private boolean startupPending;
    private boolean retainedInstance;
    /**
     * Last text written to the title view. It is saved as "StatusText" and compared with
     * R.string.no_track to decide whether a stop should blank the title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu starts it once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog is closed with OK or cancelled. While true,
     * onPrepareDialog fills the dialog and onSaveInstanceState stores its scroll.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen. It may be the same object the service plays when the two are
     * reconciled in onServiceConnected or syncServicePlaylist.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the visible one
     * instead of queueing behind it.
     */
    private Toast toast;

    /**
     * Color of the music control buttons and texts.
     */
    private int primaryToolbarColor;

    /**
     * Color of the shuffle and repeat indicators.
     */
    private int accentToolbarColor;

    /**
     * Flag that denotes whether the service has been bound to the activity.
     */
    private boolean serviceBound;

    /**
     * Flag that denotes whether a request to bind the service to the activity is in progress.
     */
    private boolean bindRequested;

    /**
     * Flag that denotes whether the set ringtone menu item is enabled.
     */
    private boolean ringtoneMenuEnabled;

    /**
     * Flag that denotes whether the set notification sound menu item is enabled.
     */
    private boolean notificationMenuEnabled;

    /**
     * Flag that denotes whether the set alarm sound menu item is enabled.
     */
    private boolean alarmMenuEnabled;

    /**
     * Flag that denotes whether the share context menu item is enabled.
     */
    private boolean shareMenuEnabled;

    /**
     * Flag that denotes whether the share option menu item is enabled.
     */
    private boolean shareOptionEnabled;

    /**
     * Flag that denotes the current visibility of the current time text view.
     */
    private boolean blinkVisible;

    /**
     * A handler for posting work to the UI thread.
     */
    private final Handler uiHandler;
    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Receives the AudioService binding. Connecting reconciles playlists, may start the first
     * track and refreshes the controls.
     */
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Wraps a runnable that toggles the current-time view on and off. It is started while playback
     * is paused and stopped when playback plays, prepares or stops.
     */
    private BlinkTimer titleBlinker;
    /**
     * Refreshes the seek bar and current-time label once a second while the service is playing,
     * posting itself again on the seek bar.
     */
    private Runnable progressUpdater;

    static {
        // Runs once per class load, so every instance shares the same navigationHelper.
        Audio305584.sessionStarted = true;
        Audio305584.navigationHelper = new ParentChecker();
    }

    /**
     * Sets the -1 sentinels for "not yet known" values and builds the two service connections, the
     * blink timer and the progress runnable, all of which call back into this instance.
     */
    public Audio305584() {
        this.defaultStyleId = -1;
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
        this.preferredPlayerType = PlayerType.STREAM;
        this.toast = null;
        // -1 XOR 0x20000000 clears bit 29 and gives 0xDFFFFFFF, which as an ARGB int is white with
        // alpha 0xDF. applyToolbarColors usually replaces it.
        this.primaryToolbarColor = -1 ^ 0x20000000;
        this.accentToolbarColor = -1 ^ 0x20000000;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareOptionEnabled = true;
        this.blinkVisible = false;
        // A Handler made without a Looper attaches to the thread building the activity, the main
        // thread, so posted runnables touch views safely.
        this.uiHandler = new Handler();
        this.displayRotation = -1;
        this.audioServiceConnection = new ServiceConnection() {
            // Order matters here: the service reference and flag are set before setupSeekBar,
            // because setupSeekBar enables the bar only with a service that holds this playlist.
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                Audio305584.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                Audio305584.this.serviceBound = true;
                Audio305584.this.setupSeekBar();
                // A pause that is already in effect when the binding arrives starts the blink
                // here; later pauses start it through the Paused broadcast.
                if (Audio305584.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Audio305584.this.titleBlinker != null) {
                        Audio305584.this.titleBlinker.start();
                    }
                }
                // An empty service receives this screen's playlist without autoplay. A service
                // already holding the same list lends its instance, so the screen, adapter and
                // service share one Playlist object and its current index.
                if (Audio305584.this.playlist != null && Audio305584.this.audioService != null) {
                    final Playlist svcPlaylist = Audio305584.this.audioService.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.size() == 0) {
                        Audio305584.this.audioService.setPlaylist(Audio305584.this.playlist);
                        Audio305584.this.audioService.startIndex = 0;
                        Audio305584.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio305584.this.playlist.isSameAs(svcPlaylist)) {
                        Audio305584.this.playlist = svcPlaylist;
                        Audio305584.this.audioService.startIndex = 0;
                        Audio305584.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio305584.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                    // startupPending is true only after a fresh create, not after recreation, so a
                    // rotation never restarts playback from track 0. A service playing or paused on this same
                    // playlist is left alone.
                    if (Audio305584.this.startupPending) {
                        // Plays track 0 only when the service is stopped or holds a different
                        // list, then clears the flag so later reconnects never restart playback.
                        if (Audio305584.this.audioService.isStopped() || !Audio305584.this.playlist.isSameAs(Audio305584.this.audioService.getPlaylist())) {
                            Audio305584.this.playTrackAt(0);
                        }
                        Audio305584.this.startupPending = false;
                    }
                }
                // The indicators come from stored preferences, not from the service, so they match
                // what the user last chose.
                Audio305584.this.updateShuffleIndicator(Audio305584.this.loadShuffleMode());
                Audio305584.this.updateRepeatIndicator(Audio305584.this.loadRepeatMode());
            }

            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio305584.this.serviceBound = false;
            }
        };
        // Receives the cache service binding. While it is held, context actions call the service
        // directly instead of sending intents.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                Audio305584.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                Audio305584.this.cacheServiceBound = true;
                // Points the cache service at this screen's cache file, so download and completion
                // records are kept per playlist screen.
                Audio305584.this.audioCacheService.switchCache("Audio305584_cache.dat");
            }

            // Drops every cache reference, so later code falls back to intents and CacheSyncTask
            // finds no service and reports no change.
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio305584.this.cacheServiceBound = false;
                Audio305584.this.pendingCacheCallback = null;
                Audio305584.this.audioCacheService = null;
            }
        };
        this.titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick flips blinkVisible after applying it: starting from false, the first
                // tick shows the view, the second hides it, and so on.
                if (Audio305584.this.currentTimeView != null) {
                    // Toggles between visible and invisible. Invisible keeps the view's
                    // space, so the controls do not shift while blinking.
                    if (Audio305584.this.blinkVisible) {
                        Audio305584.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio305584.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio305584.this.blinkVisible = !Audio305584.this.blinkVisible;
                }
            }
        });
        // Started from setupSeekBar when playback is running. It stops rescheduling itself once
        // isPlaying turns false, so a pause or stop ends the chain.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio305584.this.audioService != null && Audio305584.this.seekBar != null) {
                    final int position = Audio305584.this.audioService.getPosition();
                    // -1 means the service has no position. The bar still gets -1, but the label
                    // shows "0:00" rather than a formatted negative time.
                    if (position != -1) {
                        Audio305584.this.seekBar.setProgress(position);
                        Audio305584.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio305584.this.seekBar.setProgress(position);
                        Audio305584.this.setCurrentTimeText("0:00");
                    }
                    if (Audio305584.this.audioService.isPlaying()) {
                        Audio305584.this.seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item. Example: title "Track 1", album "A", no artist, year
     * "2001" gives "Track 1 (A, 2001)". A cacheable item adds " " plus its URI. The result is
     * passed through R.string.listening_to.
     */
    private String getListeningToText(final AudioItem audioItem) {
        String listeningToMessage = "";
        String listeningToStream = "";
        if (audioItem == null) {
            listeningToStream = listeningToMessage;
        }
        else {
            final String streamTitle = audioItem.title;
            if (streamTitle != null && streamTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Extra fields go in parentheses, joined by ", " in the order album, artist, year;
                // missing ones are skipped. With only an artist "B", the text is "Track 1 (B)".
                if (hasAlbum || hasArtist || hasYear) {
                    listeningToStream = streamTitle + " (";
                    if (hasAlbum) {
                        listeningToStream += album;
                        if (hasArtist) {
                            listeningToStream = listeningToStream + ", " + artist;
                        }
                        if (hasYear) {
                            listeningToStream = listeningToStream + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        listeningToStream += artist;
                        if (hasYear) {
                            listeningToStream = listeningToStream + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        listeningToStream += year;
                    }
                    listeningToStream += ")";
                }
                else {
                    listeningToStream = streamTitle;
                }
                // Cacheable items add their URI, so the shared text points at the file; the space
                // is added only when some title text is already present.
                if (audioItem.isCacheable()) {
                    if (listeningToStream.length() > 0) {
                        listeningToStream += " ";
                    }
                    listeningToStream += audioItem.uri;
                }
            }
            else {
                // With no title, the URI stands in; with neither title nor URI, an empty string
                // goes into the format.
                listeningToStream = listeningToMessage;
                if (audioItem.uri != null) {
                    listeningToStream = listeningToMessage;
                    if (audioItem.uri.length() > 0) {
                        listeningToStream = audioItem.uri;
                    }
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[]{listeningToStream});
    }

    /**
     * Three outcomes: permission already granted sets the sound now; a rationale case shows an
     * explanation dialog first; otherwise the system prompt is requested directly. The last two
     * finish in onRequestPermissionsResult.
     */
    private void requestStoragePermission(final int soundType, final int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        // The sound is set at once and the pending request is cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            // Sound types map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM. Any other value sets nothing but still clears
            // the pending request.
            switch (soundType) {
                case 1: {
                    this.setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingSoundType = -1;
            this.pendingTrackIndex = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // The explanation dialog asks for the permission only on OK. Cancel or back clears the
            // pending request, so a later grant sets nothing.
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            // The positive button asks for the permission. The negative button, and any
                            // other code, drops the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The request code is the pending sound type (1 to 3), so
                                    // onRequestPermissionsResult can tell which sound to set; the
                                    // track index stays in pendingTrackIndex.
                                    ActivityCompat.requestPermissions(Audio305584.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio305584.this.pendingSoundType);
                                    break;
                                }
                                default:
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    Audio305584.this.pendingSoundType = -1;
                                    Audio305584.this.pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialogInterface) {
                            Audio305584.this.pendingSoundType = -1;
                            Audio305584.this.pendingTrackIndex = -1;
                        }
                    });
        }
        else {
            // The sound type is again the request code. A request code of 2, for example, leads
            // onRequestPermissionsResult to set a notification sound.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
        }
    }

    /**
     * Used when the app may not change system settings. OK opens the system screen for this
     * package, and onActivityResult (request 50) resumes with the storage permission step if the
     * grant was given.
     */
    private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                                // Request code 50 is the value onActivityResult checks to pick up
                                // the pending sound request.
                                Audio305584.this.startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio305584.this.pendingSoundType = -1;
                                Audio305584.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio305584.this.pendingSoundType = -1;
                        Audio305584.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android 6.0 (M) the write-settings grant comes with installation, so no runtime check
     * is needed; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back-press and outside taps.
     */
    private void showPermissionDialog(final String s, final DialogInterface.OnClickListener onClickListener,
                                      final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * May be called from any thread: the work is posted to uiHandler. Clearing trackInfoTask and
     * trackInfoItem first marks the fetch finished, so cancelling the progress dialog afterwards
     * has nothing to cancel.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 dismisses and forgets the progress dialog, so the next
                    // showDialog(3) creates a fresh one and onPrepareDialog starts a new fetch.
                    Audio305584.this.removeDialog(3);
                    String trackInfoTitle;
                    // With metadata, the title gains the song title after a blank line: item
                    // "Station" and song "Song" give "Station", two line separators, then "Song".
                    // Without a song title the item title stands alone.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        Audio305584.this.trackInfoTitle = trackInfoTitle;
                        // Builds the server status block: online when status is non-zero, then
                        // current and unique listeners, peak, maximum and bitrate, one per line,
                        // each from its own string resource.
                        Audio305584.this.trackInfoShoutcast = "" + ((trackMetadata.status != 0) ? Audio305584.this.getString(R.string.metadata_status_online) : Audio305584.this.getString(R.string.metadata_status_offline)) + lineSeparator + Audio305584.this.getString(R.string.metadata_current_listeners, new Object[]{trackMetadata.currentListeners, trackMetadata.uniqueListeners}) + lineSeparator + Audio305584.this.getString(R.string.metadata_peak_listeners, new Object[]{trackMetadata.peakListeners}) + lineSeparator + Audio305584.this.getString(R.string.metadata_max_listeners, new Object[]{trackMetadata.maxListeners}) + lineSeparator + Audio305584.this.getString(R.string.metadata_bitrate, new Object[]{trackMetadata.bitrate});
                    }
                    else {
                        Audio305584.this.trackInfoTitle = audioItem.title;
                        Audio305584.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for every info shown through this path.
                    Audio305584.this.trackInfoArtist = "";
                    Audio305584.this.trackInfoAlbum = "";
                    Audio305584.this.trackInfoYear = "";
                    Audio305584.this.trackInfoDescription = audioItem.description;
                    // A new info view starts at the top; only a restored dialog keeps an earlier
                    // scroll offset.
                    Audio305584.this.trackInfoScrollY = 0;
                    Audio305584.this.showingTrackInfo = true;
                    Audio305584.this.showDialog(2);
                    // When a stream gave no metadata, its URI is remembered, so asking again for
                    // the same stream shows the empty info without another fetch.
                    if ((trackMetadata == null || trackMetadata == TrackMetadata.empty()) && Audio305584.this.isNewBadHtml(audioItem.uri)) {
                        Audio305584.this.lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from the one recorded. A null URI counts as not
     * new, so it is never fetched or recorded.
     */
    private boolean isNewBadHtml(final String lastBadHtml) {
        return lastBadHtml != null && !lastBadHtml.equals(this.lastBadHtml);
    }

    // Checks whether the cached copy of the given item exists on disk.
    private boolean isCachedFilePresent(final String uri) {
        // Requires the cache service; without it, or with an empty URI, the file counts as absent,
        // and CacheSyncTask then marks complete items incomplete.
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * The argument is a text color, or -1 to take the toolbar theme's primary color. Because
     * opaque white is also -1 as an int, it can only come from the theme.
     */
    private void applyToolbarColors(final int primaryToolbarColor) {
        if (primaryToolbarColor == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryToolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            this.primaryToolbarColor = primaryToolbarColor;
        }
        // The accent starts equal to the primary color and is replaced by the theme's secondary
        // color when a toolbar theme is set, so without a theme the indicators match the buttons.
        this.accentToolbarColor = this.primaryToolbarColor;
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentToolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.primaryToolbarColor);
        }
        final ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.primaryToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryToolbarColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryToolbarColor);
        }
        final ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.primaryToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.primaryToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.accentToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.accentToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryToolbarColor);
        }
    }

    /**
     * The inactive state (SEQUENTIAL) uses the accent color and the active state (SHUFFLE) the
     * primary color. Shuffle keeps whatever drawable the button already has.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentToolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.primaryToolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in accent; ONE_TRACK uses the repeat-one icon in primary;
     * ALL_TRACKS uses the plain icon in primary. In the ALL_TRACKS case the second color filter
     * replaces the first.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentToolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryToolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryToolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentToolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the local list, the indicator and
     * the "REPEAT_MODE" preference that loadRepeatMode reads. A non-empty message is also shown as
     * a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String textMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        // The same private preferences file holds REPEAT_MODE and PLAYLIST_MODE and is shared by
        // the two load methods; it differs from the activity-private file used for list position.
        final SharedPreferences preferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so an immediate loadRepeatMode, for example from
                // onPrepareOptionsMenu, already sees the new value.
                edit.commit();
            }
        }
        if (textMessage != null && textMessage.length() > 0) {
            this.showToast(textMessage);
        }
    }

    /**
     * Sets shuffle on the local list and on the service's list, shuffles both when turning shuffle
     * on, refreshes the indicator and stores "PLAYLIST_MODE". Turning shuffle off only changes the
     * mode; no reordering is done here.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String textMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service's list may be the same object as the local one or a separate one, depending
        // on how the two were reconciled.
        final Playlist playlist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (this.playlist != null) {
                    // The service list is shuffled only if hasSameOrder reports that its order
                    // differs from the just-shuffled local list; otherwise it is left as it is.
                    shouldShuffle = !playlist.hasSameOrder(this.playlist);
                }
                if (shouldShuffle) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences preferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (textMessage != null && textMessage.length() > 0) {
            this.showToast(textMessage);
        }
    }

    /**
     * The pause button shows only when playback runs on this screen's own list; otherwise play
     * shows. Exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. The callers
     * assign this.playlist = newPlaylist first, so both names refer to the same list inside.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list no longer matches this screen's list, it is adopted only
                // if it is the same playlist; a different playlist leaves the service untouched
                // and the method returns early.
                if (!current.matches(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first by item
                    // and then by URI; -1 if it is not found.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index the new list cannot hold, such as -1, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list before handing it over, so
                // the list reflects playing, paused or stopped correctly.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Also runs when the service had no playlist, so a freshly loaded list always reaches
            // the service here.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text shows nothing. The Toast is made once with empty text and then only has
     * its text changed.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * trackIndex is a track index and type a ring flag: 1, 2 or 4. The work is done by SetRingtoneService,
     * which receives the item, the playlist folder and the flag.
     */
    private void setSystemSound(final int trackIndex, final int type) {
        // The sound file goes through external storage, so an unmounted state stops here with a
        // message naming the sound type.
        final String externalStorageState = Environment.getExternalStorageState();
        if (!"mounted".equals(externalStorageState)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }
        else if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }
            if (item != null) {
                // Live streams have no fixed file, so they cannot become a system sound.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                }
                else if (this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                    // SetRingtoneService receives the item, the playlist folder used to locate
                    // bundled files, and the RingtoneManager type.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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

    /**
     * The view is looked up on first use and cached; if the layout lacks it, the text is dropped.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor, gives the service this list without autoplay, and starts playback of
     * the given index through a play intent. It binds the service if the screen is not yet bound.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Needs both an adapter row at the index and a bound service; otherwise only the local
        // cursor moves.
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes setupSeekBar write the service's now-playing
            // text into the title again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // bindRequested stops onStart from binding a second time before the connection arrives.
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Already bound: the controls are refreshed now, because no new connection
                // callback will come.
                this.setupSeekBar();
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Accepts only RingtoneManager's ringtone, notification and alarm types (1, 2 and 4); anything
     * else throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Stores the text first, so statusText is kept even when the title view is missing.
     */
    private void setTrackTitleText(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Reads "REPEAT_MODE" with OFF as the default. valueOf throws for an unknown stored name. The
     * later fallbacks to the playlist, the service or OFF are reached only when no preferences
     * object comes back.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences preferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as loadRepeatMode for "PLAYLIST_MODE", with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The playlist reaches the manager through the static setCurrentPlaylist, set before
     * startService, so the service sees the current list when it handles SAVE.
     */
    private void requestPlaylistSave() {
        final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager.action.SAVE", null, this, Audio305584_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305584_playlist.json");
        Audio305584_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * True only when the service is bound and holds this same playlist. Transport buttons, seek
     * bar and broadcasts use it to decide whether they act on this screen.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // If no telephony manager is available, the device is treated as
        // having a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Supplies the layout the base activity inflates.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the music controls, wires buttons and the list, restores saved state, then gets the
     * playlist from the manager service or builds it at once. Playback starts later, once service
     * and playlist are both present.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio305584_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is replaced by the music_controls layout; if inflation gives nothing, the
            // stub is hidden.
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep their own id. onToolbarSwatchReady looks
            // them up by R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that item changes do not change its size, so updates
        // skip a full relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means not yet resolved; the check avoids resolving twice.
        if (this.defaultStyleId == -1) {
            this.defaultStyleId = ColorResolver.resolve(this);
        }
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote, under the same keys, including the title text,
        // which is written back to the view at once.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch counts as under way when either the item being fetched or the info dialog
            // came back from the bundle.
            gettingTrackInfo = (this.trackInfoItem != null || this.showingTrackInfo);
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // A saved bundle means recreation, so playback is not restarted.
        this.startupPending = (bundle == null);
        // When the manager is not already loading, a new load starts here. If it is loading, the
        // result arrives through PlaylistManagerReceiver once onStart registers it.
        if (!Audio305584_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305584_track_types, R.array.Audio305584_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age sent with LOAD is 0 while track info is being shown or fetched,
                // and one day (86,400,000 ms) otherwise.
                long maxAge = 0L;
                if (!this.showingTrackInfo && !gettingTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                // The loaded list comes back as PLAYLIST_LOADED. PLAYLIST_NOT_LOADED makes the
                // receiver start a full expansion.
                final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager.action.LOAD", null, this, Audio305584_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305584_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(intent);
            }
            else {
                // A list that needs no expansion is built synchronously from the resource arrays,
                // under the folder that holds its bundled files.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Audio305584/playlist_788346_504518_305584";
                final Playlist.PlaylistExpander loaded = playlistExpander.addTracks(this, R.array.Audio305584_track_files, R.array.Audio305584_track_titles, R.array.Audio305584_track_descriptions, R.array.Audio305584_track_types);
                // Stored shuffle and repeat modes are applied before build, so the new list starts
                // in the user's chosen order and repeat state.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.loadShuffleMode();
                loaded.repeatMode = this.loadRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                // refreshPlaylistView runs now, before any service connection, so its startup step
                // waits for onServiceConnected.
                this.playlist = loaded.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // Recreated during a load: the expandable flags came from the bundle. On a fresh
            // create they are recomputed from the resources.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305584_track_types, R.array.Audio305584_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Shows the refresh spinner again if an expansion is still running, for example after
            // rotation.
            if (Audio305584_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        // getSystemService("window") is the WindowManager; the display can be null, so the
        // rotation stays -1 then.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes colors from the toolbar theme until onToolbarSwatchReady may supply others.
        this.applyToolbarColors(-1);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so they
     * follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // A stored SEQUENTIAL checks "off"; any other mode checks "on".
                final MenuItem checkedShuffleItem = subMenu.findItem((this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int checkedRepeatId;
                // OFF and any unknown mode check "off", ALL_TRACKS checks "all", and ONE_TRACK
                // checks "single".
                switch (this.loadRepeatMode()) {
                    default: {
                        checkedRepeatId = R.id.repeat_mode_off;
                        break;
                    }
                    case OFF: {
                        checkedRepeatId = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedRepeatId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedRepeatId = R.id.repeat_mode_single;
                        break;
                    }
                }
                final MenuItem checkedRepeatItem = repeatSubMenu.findItem(checkedRepeatId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share and refresh items are kept or removed according to the flags. The refresh item is
     * remembered so start and stop of the spinner can reach it.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is forced into the toolbar with the share icon.
        if (this.shareOptionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Keeps the refresh item only for expandable playlists; if a spinner was asked for before
        // the menu existed, it starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // handled false means the item was not fully handled here, and the base class also gets it.
        boolean result = true;
        // With handled still true, the result stays true and the base class is skipped.
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.refresh: {
                // Refresh saves the list position first, then rebuilds the playlist through the
                // manager service and shows the spinner.
                this.savePlaylistState();
                this.startPlaylistManager();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items apply only when a playlist exists; without one, the item goes to
                // the base class.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                // Shuffle items set the mode here and still pass to the base class, because
                // handled is cleared.
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.share: {
                String listeningTo = "";
                // While the service has a track, its now-playing text is used, unless it equals
                // the "no track" text; a cacheable current item adds its URI.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String streamTitle = this.audioService.getNowPlayingText();
                    if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(this.getString(R.string.no_track))) {
                        listeningTo = this.getString(R.string.listening_to, new Object[]{streamTitle});
                    }
                    final AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.isCacheable()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += item.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a track in the service, the local list's current item is described
                    // through getListeningToText.
                    listeningTo = this.getListeningToText(this.playlist.getCurrentItem());
                }
                // Nothing found: the screen title is shared instead, so the text is never left
                // empty.
                if (listeningTo.length() == 0) {
                    listeningTo = this.getString(R.string.listening_to, new Object[]{this.getString(R.string.Audio305584_activity_title)});
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningTo);
                this.startActivity(intent);
                break;
            }
            case R.id.stop: {
                // Sends the stop action to the service only while it is bound.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case R.id.goto_current_track: {
                // This item only shows a notice and moves nothing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
        }
        if (!handled) {
            result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean result = true;
        final int itemId = menuItem.getItemId();
        // -1 marks an item without a track position, so it goes straight to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // The group id names the action and the item id is the track position, as set up in
        // onCreateTrackContextMenu. Groups with no case go to the base class.
        switch (menuItem.getGroupId()) {
            default: {
                result = super.onContextItemSelected(menuItem);
                break;
            }
            case 1: {
                // Each set-sound group first checks write-settings, since the system sound is a
                // system setting, and then storage; the two steps run in that order.
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                }
                break;
            }
            case 4: {
                // Shares the chosen row's text. A missing item or missing playlist shows an error
                // toast and starts no intent.
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem shareItem = this.playlist.getItem(itemId);
                        if (shareItem != null) {
                            String listeningToText = this.getListeningToText(shareItem);
                            if (listeningToText.length() == 0) {
                                listeningToText = this.getString(R.string.listening_to, new Object[]{ColorResolver.resolve(this, this.defaultStyleId)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", listeningToText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        break;
                    }
                    break;
                }
                break;
            }
            case 19: {
                // Deletes the cached copy of a track: directly through the bound cache service, or
                // through a DELETE intent to AudioCacheService when not bound.
                if (this.playlist != null) {
                    final AudioItem deleteItem = this.playlist.getItem(itemId);
                    if (deleteItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(deleteItem.uri);
                            break;
                        }
                        final Intent deleteIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", deleteItem.uri);
                        this.startService(deleteIntent);
                        break;
                    }
                    break;
                }
                break;
            }
            case 18: {
                // For the playing track, the player rewinds to 0 and its cached size is reset. Any
                // other track has only its cached size reset, which needs the cache service. The
                // list refreshes when something changed.
                if (this.audioService != null && this.playlist != null) {
                    final boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    int startPlayer = 0;
                    if (isCurrent) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        }
                        startPlayer = 1;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        startPlayer = 1;
                    }
                    if (startPlayer != 0) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            case 17: {
                // Stops playback only when the chosen row is the current track of the list the
                // service is playing; other rows are ignored.
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                break;
            }
            case 16: {
                // Pauses only when the chosen row is the service's current track in this list.
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                break;
            }
            case 15: {
                // Both play actions start the chosen track through playTrackAt.
                this.playTrackAt(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 14: {
                this.playTrackAt(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the action does nothing.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem cancelItem = this.playlist.getItem(itemId);
                    if (cancelItem != null) {
                        this.audioCacheService.cancelDownload(cancelItem.uri);
                        break;
                    }
                    break;
                }
                break;
            }
            case 12: {
                // Downloads a cacheable, non-live track without autoplay: directly when bound, or
                // through a DOWNLOAD intent with AUTOPLAY false.
                if (this.playlist != null) {
                    final AudioItem downloadItem = this.playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadItem(downloadItem.uri, false, false);
                            break;
                        }
                        final Intent downloadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        break;
                    }
                    break;
                }
                break;
            }
            case 11: {
                // Same as the download action, but with autoplay on: the bound call gets true as
                // its third argument and the intent gets AUTOPLAY true.
                if (this.playlist != null) {
                    final AudioItem playItem = this.playlist.getItem(itemId);
                    if (playItem != null && playItem.isCacheable() && !playItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadItem(playItem.uri, false, true);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", playItem.uri);
                            downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                            this.startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    break;
                }
                break;
            }
            case 6: {
                // Records the item and shows the progress dialog; onPrepareDialog for id 3 then
                // starts the matching fetch.
                if (this.playlist != null) {
                    final AudioItem infoItem = this.playlist.getItem(itemId);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        this.trackInfoItem = infoItem;
                        this.showDialog(3);
                        break;
                    }
                    break;
                }
                break;
            }
        }
        return result;
    }

    /**
     * Buttons act on the service when it holds this playlist; otherwise prev and next move only
     * the local cursor so the list highlight follows.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands this list to the service and plays its current index, or 0 when there
                // is no list; it does nothing until the service is bound.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop go to the service as intents.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // The service moves to the previous track only when it plays this list; otherwise
                // the local cursor moves back and the rows are redrawn.
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // The next action mirrors prev; the local move passes MANUAL as the reason for
                // advancing.
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows a toast stating the new state.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again,
                // with a toast for each step.
                switch (this.loadRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds the row menu. Each item's group id is its action (6 info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share) and its item id is the row position, which onContextItemSelected reads
     * back.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; the sound and share entries
                // depend on the flags alone.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is shown only with a phone radio, matching the check in
            // setSystemSound.
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, such as a missing adapter position, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The swatch colors the controls' background; the text color goes to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int bodyTextColor) {
        // -1 means no background color was found, so the controls keep their background. bodyTextColor goes
        // on to applyToolbarColors, where -1 selects the theme color.
        if (swatchColor != -1) {
            this.toolbarBackgroundColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarBackgroundColor);
            }
        }
        this.applyToolbarColors(bodyTextColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio305584_activity_title);
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the shared helper whether a parent screen can be reached, passing this activity and the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio305584.navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards. It then scrolls to
     * the saved position and, on a fresh start with the service bound, may start track 0.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio305584));
            }
            else {
                final PlaylistAdapter list = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (list != null) {
                    list.setPlaylist(this.playlist);
                }
            }
            // "listIndex" is written by savePlaylistState into this activity's own preferences; 0
            // when it was never saved.
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A stopped service, or one paused on another list, starts track 0. A service paused
            // on this list is left alone. The flag is cleared either way, so the startup step runs
            // once.
            if (this.startupPending && this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
                this.startupPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playback
     * state and current track; commit writes at once.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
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
     * Sends an empty playlist, carrying folder, modes and owner, through the static holder, plus
     * the resource ids of the track arrays. The manager expands it, saves it to the JSON file and
     * answers with PLAYLIST_EXPANDED.
     */
    private void startPlaylistManager() {
        final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio305584_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio305584/playlist_788346_504518_305584";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.loadShuffleMode();
        playlistExpander.repeatMode = this.loadRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio305584_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305584_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305584_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305584_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305584_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305584_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * If the refresh item does not exist yet, the request is remembered, so onCreateOptionsMenu
     * can start the spinner later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not start
     * a spinner that is no longer wanted.
     */
    void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch so its result is not shown after destroy, stops the blink, and
        // drops the service reference.
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        if (this.titleBlinker != null) {
            this.titleBlinker.stop();
        }
        this.audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Writes the same keys onCreate reads back. The scroll offset is taken from the live info view
     * only while the info dialog is shown.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the default play mode from preferences on every start.
        this.preferredPlayerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds only when neither bound nor already binding; bindRequested covers the time before
        // onServiceConnected arrives.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // The stored result is bindService's return value, so a failed bind leaves the flag
            // false and the next onStart tries again.
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Listens for state, now-playing text, position, track-change and error broadcasts
            // from the audio service.
            final IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            // Listens for the results of SetRingtoneService.
            final IntentFilter ringtoneFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Listens for load, not-loaded, save, expand and error results from the playlist
            // manager service.
            final IntentFilter playlistFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Refreshes the controls in case the service is already bound and playing.
        this.setupSeekBar();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist on every stop, unless a save is already running.
        if (this.playlistExpandable && !Audio305584_PlaylistManager.isSaving(this)) {
            this.requestPlaylistSave();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Also unbinds when a bind is still pending, so no connection outlives the stop.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // Nulling audioCacheService makes context actions fall back to intents until the next
        // bind.
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped so setupSeekBar looks them up again; a null title view also
        // makes it rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being kept for a configuration change; onPause resets the mark.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Enables the seek bar only when the bound service holds this playlist. It then sets max,
     * position and time labels, schedules the once-a-second updater while playing, and updates the
     * play and pause buttons.
     */
    private void setupSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The bar's units are the service's position units, so progress values from
                    // the service and from the user's drag need no conversion.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is written only when the title view is not cached, that is after
                    // playTrackAt or onStop cleared it.
                    if (this.trackTitleView == null) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    // -1 means unknown duration, shown as "0:00".
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this list. The time label
                // follows the drag in every case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio305584.this.audioService != null) {
                            if (Audio305584.this.isPlaylistPlaying()) {
                                Audio305584.this.audioService.seekTo(progress);
                            }
                            Audio305584.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                // Without a service or with another list playing, the bar is disabled, so drags
                // cannot seek someone else's playback.
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The base class calls this before each showDialog, so the info dialog is refilled from the
     * fields every time it is shown.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows track info. Each section's heading, divider line and text are hidden
        // together (GONE) when its value is null or empty, so no empty heading
        // remains.
        if (id == 2) {
            // The title always shows, using a fallback text when empty; the other sections follow
            // the rule stated above.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable, after the text has
                        // been laid out, so the offset is not clamped to an empty view.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio305584.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            // For the progress dialog, the fetch for trackInfoItem starts here; each path ends in
            // showTrackInfo, which removes this dialog.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    // A stream fetches its info only when its URI is not the last one known to
                    // lack metadata; otherwise empty info shows at once.
                    if (this.isNewBadHtml(trackInfoItem.uri)) {
                        this.trackInfoItem = trackInfoItem;
                        final StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new Audio305584TrackCallback(this, trackInfoItem));
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackInfoItem.uri});
                    }
                    else {
                        this.showTrackInfo(trackInfoItem, TrackMetadata.empty());
                    }
                }
                else {
                    // Files use a completion listener; bundled assets are read through a file
                    // descriptor, other URIs through a remote task.
                    this.trackInfoItem = trackInfoItem;
                    final TrackInfoListener trackInfoTaskCompleteListener = new Audio305584TrackInfoListener(this, trackInfoItem);
                    if (trackInfoItem.isAsset()) {
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoTaskCompleteListener);
                        this.trackInfoTask = assetTask;
                        try {
                            final String uri = trackInfoItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path joins folder and URI when a folder is set: folder
                            // "Audio305584/playlist_788346_504518_305584" with URI "x.mp3" gives
                            // ".../playlist_788346_504518_305584/x.mp3". Without a folder, the URI
                            // is used as given.
                            final String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        }
                        catch (IOException ex) {
                            // When the asset cannot be opened, the fetch state is cleared and
                            // empty info is shown through the handler, so the progress dialog
                            // still goes away.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio305584.this.showTrackInfo(trackInfoItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(trackInfoTaskCompleteListener);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
            }
            else if (this.uiHandler != null) {
                // With no item to fetch, for example after recreation lost it, the progress dialog
                // is removed in a posted runnable.
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio305584.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Called once per id until removeDialog. Dialog 2 keeps its inflated view in trackInfoView for
     * onPrepareDialog; dialog 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Closing the info dialog in either way clears showingTrackInfo, so
                        // recreation does not show it again.
                        Audio305584.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio305584.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(this.getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds a new one. If showTrackInfo has already cleared the task,
                // nothing happens.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio305584.this.trackInfoTask != null) {
                            Audio305584.this.trackInfoTask.cancel(true);
                            Audio305584.this.trackInfoTask = null;
                            Audio305584.this.trackInfoItem = null;
                            Audio305584.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
        }
        return dialog;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 are the sound types used in requestStoragePermission; a grant sets
        // the pending track's sound, and other codes go to the base class.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
        }
        // The pending request is cleared whatever the result, so a denial ends it.
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the return from the write-settings screen. With the grant now present, the pending
        // request continues with the storage step; without it, the request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingSoundType != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingSoundType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingSoundType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // The base class still receives every result, including 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service plays this screen's
     * list; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio305584.this.isPlaylistPlaying()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra is parsed as a PlaybackState name; the player-type extra is
                    // read and not used.
                    final String state = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Stopped: {
                            // Stopped resets the bar and time to zero, shows play, and stops the
                            // blink with the time visible. The title is blanked unless it already
                            // shows the no-track text.
                            if (Audio305584.this.seekBar == null) {
                                Audio305584.this.seekBar = (SeekBar) Audio305584.this.findViewById(R.id.seekbar);
                            }
                            if (Audio305584.this.seekBar != null) {
                                Audio305584.this.seekBar.setProgress(0);
                            }
                            Audio305584.this.setCurrentTimeText("0:00");
                            Audio305584.this.updatePlayPauseButtons(false);
                            if (Audio305584.this.titleBlinker != null && Audio305584.this.currentTimeView != null) {
                                Audio305584.this.titleBlinker.stop();
                                Audio305584.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio305584.this.statusText != null && !Audio305584.this.statusText.equals(Audio305584.this.getString(R.string.no_track))) {
                                Audio305584.this.setTrackTitleText("");
                                break;
                            }
                            break;
                        }
                        case Playing: {
                            // Playing refreshes the bar, which also restarts the once-a-second
                            // updater, and ends any blink from a pause.
                            Audio305584.this.setupSeekBar();
                            Audio305584.this.updatePlayPauseButtons(true);
                            if (Audio305584.this.titleBlinker != null && Audio305584.this.currentTimeView != null) {
                                Audio305584.this.titleBlinker.stop();
                                Audio305584.this.currentTimeView.setVisibility(View.VISIBLE);
                                break;
                            }
                            break;
                        }
                        case Paused: {
                            // Paused shows play and starts the blink of the current-time view.
                            Audio305584.this.updatePlayPauseButtons(false);
                            if (Audio305584.this.titleBlinker != null) {
                                Audio305584.this.titleBlinker.start();
                                break;
                            }
                            break;
                        }
                        case Preparing: {
                            // Preparing shows the new title, shows pause early, stops any blink
                            // and resets the position to zero.
                            if (Audio305584.this.audioService != null) {
                                Audio305584.this.setTrackTitleText(Audio305584.this.audioService.getNowPlayingText());
                            }
                            Audio305584.this.updatePlayPauseButtons(true);
                            if (Audio305584.this.titleBlinker != null && Audio305584.this.currentTimeView != null) {
                                Audio305584.this.titleBlinker.stop();
                                Audio305584.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio305584.this.seekBar != null) {
                                Audio305584.this.seekBar.setProgress(0);
                            }
                            Audio305584.this.setCurrentTimeText("0:00");
                            break;
                        }
                    }
                    // After any state change the rows are redrawn, so row indicators follow the
                    // state.
                    final RecyclerView.Adapter adapter = Audio305584.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the bar and label directly, with 0 when the extra is
                    // missing.
                    if (Audio305584.this.seekBar != null) {
                        final int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        Audio305584.this.seekBar.setProgress(position);
                        Audio305584.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no-track text. While stopped, a title that is not
                    // already the no-track text is blanked, matching the Stopped case.
                    String trackTitle = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = Audio305584.this.getString(R.string.no_track);
                    }
                    else if (Audio305584.this.audioService != null && Audio305584.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio305584.this.statusText != null && !Audio305584.this.statusText.equals(Audio305584.this.getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                    Audio305584.this.setTrackTitleText(trackTitle);
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with the service's message; a missing message
                    // leaves the title unchanged.
                    final String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio305584.this.setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the current one,
     * a failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before this.playlist is replaced, so it compares the service with the
                // old list: true when the service has none or holds that same list.
                final boolean handToService = Audio305584.this.audioService != null && (Audio305584.this.audioService.getPlaylist() == null || Audio305584.this.audioService.getPlaylist().isSameAs(Audio305584.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio305584.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio305584.this.loadShuffleMode();
                // The manager hands the list back through its static holder; without one, nothing
                // changes.
                final Playlist currentPlaylist = Audio305584_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio305584.this.playlist = currentPlaylist;
                    // Stored modes override whatever the file held, so the user's latest choice
                    // wins.
                    Audio305584.this.playlist.repeatMode = repeatMode;
                    Audio305584.this.playlist.shuffleMode = shuffleMode;
                    Audio305584.this.syncServicePlaylist(Audio305584.this.playlist);
                    Audio305584.this.refreshPlaylistView();
                    Audio305584.this.updateShuffleIndicator(Audio305584.this.loadShuffleMode());
                    Audio305584.this.updateRepeatIndicator(Audio305584.this.loadRepeatMode());
                    // Unlike the expanded case, a loaded list is saved again here.
                    Audio305584.this.requestPlaylistSave();
                    if (handToService) {
                        // The hand-over repeats after syncServicePlaylist, so a service that held
                        // the old list ends up with the new object.
                        Audio305584.this.audioService.setPlaylist(Audio305584.this.playlist);
                        Audio305584.this.audioService.startIndex = 0;
                    }
                    Audio305584.this.setupSeekBar();
                    // A service already paused on this list starts the blink, since no Paused
                    // broadcast will follow.
                    if (Audio305584.this.audioService != null && Audio305584.this.isPlaylistPlaying() && Audio305584.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio305584.this.titleBlinker != null) {
                            Audio305584.this.titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so a full expansion from the resource arrays
                // starts.
                Audio305584.this.startPlaylistManager();
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded list, without the save step, since the
                // expansion was asked to save itself.
                final boolean handToService = Audio305584.this.audioService != null && (Audio305584.this.audioService.getPlaylist() == null || Audio305584.this.audioService.getPlaylist().isSameAs(Audio305584.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio305584.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio305584.this.loadShuffleMode();
                final Playlist currentPlaylist = Audio305584_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio305584.this.playlist = currentPlaylist;
                    Audio305584.this.playlist.repeatMode = repeatMode;
                    Audio305584.this.playlist.shuffleMode = shuffleMode;
                    Audio305584.this.syncServicePlaylist(Audio305584.this.playlist);
                    Audio305584.this.refreshPlaylistView();
                    Audio305584.this.updateShuffleIndicator(Audio305584.this.loadShuffleMode());
                    Audio305584.this.updateRepeatIndicator(Audio305584.this.loadRepeatMode());
                    if (handToService) {
                        Audio305584.this.audioService.setPlaylist(Audio305584.this.playlist);
                        Audio305584.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no list came back.
                Audio305584.this.stopRefreshAnimation();
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect: it stops the spinner; other statuses are
                // ignored.
                final String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio305584.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings cache records in line with the disk and with playback. It clears
     * completion for files that are missing or disabled, starts queued downloads, and sets the
     * playing, streaming, paused or stopped status of each row.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The screen whose playlist and services are read; it must be set before execute.
         */
        Audio305584 activity;

        @Override
        protected final Object doInBackground(final Object... params) {
            boolean changed;
            // Needs both a playlist and the cache service; otherwise nothing is checked and no
            // change is reported.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean playlistActive = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // one, so no row here counts as current.
                    final AudioItem currentItem = playlistActive ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each row, so cancelling in onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A record marked complete is reset when caching is off or the
                                // file is gone. Example: cache enabled but file deleted, so the
                                // record becomes incomplete.
                                if (cacheItem.complete && !(cacheEnabled && this.activity.isCachedFilePresent(uri))) {
                                    this.activity.audioCacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued cacheable, non-live track starts
                                // downloading without autoplay.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrent)) {
                                    // A row still marked playing or streaming that is not the
                                    // current track is set to STOPPED.
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service changes
                            // nothing.
                            if (playlistActive && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the completion check runs, since there is no
                    // playback to reflect.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.containsItem(uri) && this.activity.audioCacheService.getCacheItem(uri).complete && !(cacheEnabled && this.activity.isCachedFilePresent(uri))) {
                                this.activity.audioCacheService.setItemComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (this.activity.playlist != null) {
                    final AudioCacheService cacheService = this.activity.audioCacheService;
                }
                changed = false;
            }
            // The Boolean tells onPostExecute whether any record changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
