/*
 * Runs a playlist screen for audio tracks: it builds or loads a playlist, shows it in a
 * RecyclerView, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist comes straight from resource arrays or, when those arrays are
 * expandable, from a playlist manager service that loads, expands and saves a JSON file and
 * reports back by broadcast. onCreate picks the playlist source, onStart binds both services and
 * registers three receivers, and onStop saves, unbinds and unregisters in the reverse direction.
 * Service callbacks and broadcasts keep the seek bar, time labels, title and play/pause buttons in
 * step, and a blink timer flashes the elapsed time while paused. A per-track context menu leads to
 * ringtone setting through a permission chain, cache actions, a track info dialog filled by async
 * fetch tasks, and sharing; shuffle and repeat modes are stored in shared preferences and pushed
 * to both the local and the service playlist.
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
 * Activity that handles the transport buttons as their click listener, and acts as the adapter's
 * item click and context menu callback, so a tap on a row plays that track and a long press builds
 * the menu that onContextItemSelected later acts on.
 */
public class Audio305559 extends AndromoActivity implements View.OnClickListener, 
            PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Theme color, with -1 meaning not yet resolved; onCreate resolves it once through
     * ColorResolver and leaves any value other than -1 in place.
     */
    int themeColor = -1;
    private String statusText;
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    /**
     * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and track index carried across
     * the permission dialog, the system settings screen and the permission callback; -1 in either
     * means nothing is pending, and every finishing or cancelling path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast created lazily by showToast and reused, so each new mode message replaces the
     * text of the same toast object.
     */
    private Toast toast = null;
    private int toolbarColor;
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound turns true when the player connection reports in; serviceStarting turns true
     * when a bind is requested and stays so until onStop. onStart binds only when both are false,
     * which keeps one bind per start.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private static boolean isFirstRun = true;
    /**
     * These flags gate both which context menu entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * True only when onCreate ran without saved state; the first of onServiceConnected or
     * refreshPlaylistView that sees both a playlist and a service uses it to decide on
     * auto-playing track 0 and then clears it.
     */
    private boolean initialLoad;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private static ParentChecker parentChecker = new ParentChecker();

    private int displayRotation = -1;
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Set while the activity hands over a retained object during a configuration change, reset in
     * each onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * refreshSpinning records a spin requested before the refresh menu item existed, so
     * onCreateOptionsMenu can replay it; refreshNeeded decides whether that menu item is kept at
     * all.
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    /**
     * Whether the track resource arrays are expandable, which switches the playlist source to the
     * playlist manager service and enables saving in onStop and ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Service and cache service connections and events

    private AudioService audioService;
    /**
     * Player service connection: on connect it reconciles this activity's playlist with whatever
     * the service already holds, refreshes the controls and may start the first track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in its serviceReference, read once here; the field
            // keeps the reference after disconnect and is only cleared in onDestroy.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs now because updateSeekBar does nothing useful until audioService is set.
            updateSeekBar();

            // A service that is already paused gets the blinking time label right away, the same
            // as a Paused broadcast would give.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service holds a non-empty playlist that isSameAs this one, the service's
            // instance is adopted so both sides share one current index and state; if the service
            // holds none or an empty one, this playlist is handed over. A service busy with a
            // different non-empty playlist is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null
                        && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-over in this class resets startIndex to 0 and turns auto-play
                        // off, leaving the choice of track to the explicit play intents.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // The first track auto-plays only on a fresh creation. refreshPlaylistView checks
                // the same flag, and whichever of the two runs with both a playlist and a service
                // clears it. As in refreshPlaylistView, a service playing or paused on this same playlist is
                // left alone.
                if (initialLoad) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }

                    initialLoad = false;
                }
            }

            // Icons follow the stored preferences rather than the service, because getShuffleMode
            // and getRepeatMode read preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService stays set so later calls still reach the old
            // reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cache service connection: on connect it points the service at this activity's cache file,
     * and on disconnect drops both the service and the helper reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Selects the cache data file named for this activity before any download, delete or
            // lookup call made through audioCacheService.
            audioCacheService.switchCache("Audio305559_cache.dat");

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            serviceHelper = null;
            audioCacheService = null;
        }
    };

    private CacheLoader serviceHelper;

    // Blink timer provides blinking effect when paused

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Activity event handling

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the parent activity class names from a string array resource, used by the
        // superclass for navigation.
        return getResources().getStringArray(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305559_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false; // This is not a detail activity
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared static ParentChecker with the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart(); // Always call the superclass method first

        // Ads are refreshed on restart only when the playlist comes from the playlist manager.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the track info dialog state, the item whose info is being fetched, the last uri
        // that returned empty metadata, the refresh spin flags, the expandable flag and the status
        // text; onCreate reads back the same keys, so a renamed key here must be renamed there
        // too.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset of the info dialog is captured so onPrepareDialog can
                // post a scrollTo with it after re-creation.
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

        // Capture whether or not the refresh action item is spinning in the action bar,
        // so we can restore it properly if necessary

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Capture current state of toolbar/title bar, so we can restore it 
        // properly if necessary

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Track info fields are filled by showTrackInfo or restored in onCreate, then copied into the
     * dialog views by onPrepareDialog each time dialog 2 is shown.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info fetch is in progress; non-null between the context menu request and
     * showTrackInfo, and saved across re-creation so the fetch restarts.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri of the last live stream whose metadata came back empty; isNewTrackInfo
     * compares against it to skip refetching that uri. It is written from a posted runnable and
     * read on the main thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case 2:

                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info,
                        null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancel clear showingTrackInfo so a later
                                // re-creation does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).create();

            case 3:

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner aborts the fetch and forgets the item;
                        // removeDialog discards dialog 3 so the next showDialog(3) builds and
                        // prepares a fresh one, which starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        if (id == 2) { // Track info dialog

            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View columnHeadingView;
                View columnLineView;

                // An empty or null title falls back to the "no title" string, so the title row is
                // always visible.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, shoutcast and description each have a heading, a divider
                // line and a text view that are shown together when the value is non-empty and all
                // set GONE otherwise; showTrackInfo blanks artist, album and year, so those
                // sections hide for its results.
                columnHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                columnLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (columnHeadingView != null) {
                        columnHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (columnLineView != null) {
                        columnLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (columnHeadingView != null) {
                        columnHeadingView.setVisibility(View.GONE);
                    }
                    if (columnLineView != null) {
                        columnLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                columnHeadingView = trackInfoView.findViewById(R.id.album_heading);
                columnLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (columnHeadingView != null) {
                        columnHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (columnLineView != null) {
                        columnLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (columnHeadingView != null) {
                        columnHeadingView.setVisibility(View.GONE);
                    }
                    if (columnLineView != null) {
                        columnLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                columnHeadingView = trackInfoView.findViewById(R.id.year_heading);
                columnLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (columnHeadingView != null) {
                        columnHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (columnLineView != null) {
                        columnLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (columnHeadingView != null) {
                        columnHeadingView.setVisibility(View.GONE);
                    }
                    if (columnLineView != null) {
                        columnLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                columnHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                columnLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (columnHeadingView != null) {
                        columnHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (columnLineView != null) {
                        columnLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (columnHeadingView != null) {
                        columnHeadingView.setVisibility(View.GONE);
                    }
                    if (columnLineView != null) {
                        columnLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                columnHeadingView = trackInfoView.findViewById(R.id.description_heading);
                columnLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (columnHeadingView != null) {
                        columnHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (columnLineView != null) {
                        columnLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out the new text;
                        // trackInfoScrollY is 0 for fresh info and the saved offset after
                        // re-creation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (columnHeadingView != null) {
                        columnHeadingView.setVisibility(View.GONE);
                    }
                    if (columnLineView != null) {
                        columnLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { // Track info progress dialog

            // The item is captured locally because the callbacks and cancel paths set
            // pendingTrackItem to null before the fetch finishes.
            final AudioItem audioItem = pendingTrackItem; //  Cache this pointer
            if (audioItem != null) {

                // Live streams fetch metadata only for a uri other than the last one that came
                // back empty. For example, if uri U returned empty metadata, lastBadHtml is U,
                // isNewTrackInfo(U) is false and the dialog opens at once with just title and
                // description.
                if (audioItem.type.isLiveStream()) { // Audio item is a live stream

                    if (isNewTrackInfo(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new Audio305559TrackCallback(this, audioItem));
                        trackInfoTask = remoteTask;

                        remoteTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }

                    } else {

                        // Non-stream items always fetch; assets are read through a file descriptor
                        // and other uris by the remote task, both reporting to the same listener.
                        pendingTrackItem = audioItem;
                        TrackInfoListener trackInfoTaskCallbacks = new Audio305559TrackInfoListener(this, audioItem);

                        if (audioItem.isAsset()) { // URI indicates an asset

                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoTaskCallbacks);
                            trackInfoTask = assetTask;
                            try {
                                // The asset path gets the playlist folder as prefix: folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3", while a null or
                                // empty folder opens the uri as is.
                                String sourceUri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    sourceUri = folder + "/" + sourceUri; // Name of the asset file
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(sourceUri)});
                            } catch (IOException e) {

                                e.printStackTrace();

                                // If the asset cannot be opened, the fetch state is cleared and,
                                // on the main thread, the spinner is swapped for the info dialog
                                // showing whatever the info fields already hold.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            removeDialog(3);
                                            showingTrackInfo = true;
                                            showDialog(2);

                                            // A null uri or one equal to the last bad uri clears
                                            // lastBadHtml here, so that uri is fetched afresh next
                                            // time.
                                            if (!isNewTrackInfo(audioItem.uri)) {
                                                lastBadHtml = null;
                                            }
                                        }
                                    });
                                }
                            }

                        } else { // URI indicates a file

                            RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(trackInfoTaskCallbacks);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{audioItem.uri});
                        }
                    }
            } else {
                // With no pending item, for example after the fetch state was cleared, the info
                // dialog opens directly from the stored fields and the bad uri record is dropped.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            showingTrackInfo = true;
                            showDialog(2);

                            lastBadHtml = null;
                        }
                    });
                }
            }

        }
    }

    /**
     * True only for a non-null uri that differs from the last uri with empty metadata; a null uri
     * counts as not new.
     */
    private boolean isNewTrackInfo(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Callback for finished fetches. The task and pending item are cleared at once, while building
     * the text and swapping dialogs is posted to the handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem pendingTrackItem, final TrackMetadata trackInfo) {

        trackInfoTask = null;
        this.pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Metadata counts as present unless it is null or the shared
                    // TrackMetadata.empty() instance, compared by reference.
                    if (trackInfo != null && trackInfo != TrackMetadata.empty()) {

                        final String NL = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            // A non-empty song title is added below the item title after a blank
                            // line: item "Track A" and song "Intro" give "Track A", the line
                            // separator twice, then "Intro".
                            Audio305559.this.trackInfoTitle = pendingTrackItem.title + NL + NL + trackInfo.getSongTitle();
                        } else {
                            Audio305559.this.trackInfoTitle = pendingTrackItem.title;
                        }

                        // The shoutcast section lists five lines: online or offline from a
                        // non-zero status, current and unique listeners, peak, maximum, and
                        // bitrate, joined by the system line separator.
                        Audio305559.this.trackInfoShoutcast =
                                (trackInfo.status != 0 ? Audio305559.this.getString(R.string.metadata_status_online) : Audio305559.this.getString(R.string.metadata_status_offline)) + NL
                                        + Audio305559.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + NL
                                        + Audio305559.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + NL
                                        + Audio305559.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + NL
                                        + Audio305559.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        Audio305559.this.trackInfoTitle = pendingTrackItem.title;
                        Audio305559.this.trackInfoShoutcast = "";
                    }

                    Audio305559.this.trackInfoArtist = "";
                    Audio305559.this.trackInfoAlbum = "";
                    Audio305559.this.trackInfoYear = "";
                    Audio305559.this.trackInfoDescription = pendingTrackItem.description;

                    // New info always opens scrolled to the top, unlike a restored dialog.
                    Audio305559.this.trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // Empty metadata marks the uri as bad, so it is not fetched again.
                    if ((trackInfo == null || trackInfo == TrackMetadata.empty()) && Audio305559.this.isNewTrackInfo(pendingTrackItem.uri)) {
                        Audio305559.this.lastBadHtml = pendingTrackItem.uri;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305559_activity_title);

        // The stub is swapped for the music controls layout; NO_ID as the inflated id keeps the id
        // from that layout, and a failed inflate hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(android.view.View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(android.view.View.GONE);
            }
        }

        // Buttons are looked up only if not yet cached, matching the lazy lookups in
        // updatePlayPauseButtons.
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

        // Setting true improves performance if the changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear list layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorResolver.resolve(this);
        }

        // Whether track info was being shown or fetched before re-creation
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was pending or the info dialog was open before re-creation; it
            // forces a maximum age of 0 for the playlist load below.
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore state to the toolbar/title bar

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore the refresh action spin state
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Auto-play of the first track is considered only on a fresh creation, never after
        // rotation or other re-creation.
        initialLoad = savedInstanceState == null;

        // Load the playlist

        if (!Audio305559_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305559_track_types, R.array.Audio305559_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // A fresh start asks for a saved playlist no older than DateUtils.DAY_IN_MILLIS,
                // that is 86,400,000 ms. The service answers by broadcast: PLAYLIST_LOADED
                // installs the file, PLAYLIST_NOT_LOADED triggers expandPlaylist.
                long maxAge = (showingTrackInfo || restoringTrackInfo)
                        ? 0L // Never expire when restoring activity
                        : DateUtils.DAY_IN_MILLIS; // Expire after a day

                Intent servIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager.action.LOAD", null, this,
                        Audio305559_PlaylistManager.class);
                servIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305559_playlist.json");
                servIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(servIntent);

            } else {

                // Build the playlist directly from the resource arrays

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The playlist id here is the same string used by expandPlaylist for this
                // activity.
                expander.playlistId = "Audio305559/playlist_788346_504518_305559";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio305559_track_files,
                        R.array.Audio305559_track_titles, R.array.Audio305559_track_descriptions,
                        R.array.Audio305559_track_types); // Initialize from resource arrays
                // Modes come from preferences so the built playlist starts with the user's last
                // shuffle and repeat choice.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }

        } else {

            // A load is already in flight, as after re-creation during a load. The flags are
            // recomputed only on a fresh creation; otherwise the saved values stay.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio305559_track_types, R.array.Audio305559_track_files);
            }

            // If the playlist is being expanded, activate the refresh spin
            if (Audio305559_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }


        // Volume keys control the music stream

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.contentAdLayout);

        AdManager.initialize();

        // Remember the current display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;

                switch (getRepeatMode()) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Handle save and restore of playlist state

    private Playlist.RepeatMode getRepeatMode() {
        // Reads the mode from the shared "AudioActivity" preferences, defaulting to OFF. valueOf
        // never returns null, so the playlist, service and OFF fallbacks below are reached only
        // when getSharedPreferences returns null; a stored string that is not a RepeatMode name
        // makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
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
     * Same lookup as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL; a stored
     * name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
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

    @Override
    protected void onStart() {
        super.onStart(); // Always call the superclass method first

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceStarting blocks a second bind while the first is still connecting.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // The flag takes bindService's return value, so it is true once binding is requested,
            // before the connection callback sets audioCacheService.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register to receive events

        if (audioServiceReceiver == null) {
            // The player service receiver takes state, now playing text, position, track changed
            // and error broadcasts; it is created only once per start and nulled in onStop.
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Bind interface elements with seek bar

        updateSeekBar();

    }

    @Override
    protected void onResume() {
        super.onResume(); // Always call the superclass method first
    }

    @Override
    protected void onPause() {
        super.onPause(); // Always call the superclass method first

        // Save list view position
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playback state
     * name and current index, in this activity's private preferences; commit writes synchronously
     * before onPause returns.
     */
    private void saveListPosition() {

        // Determine the position of the first visible list item

        if (layoutManager != null) {

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop(); // Always call the superclass method first

        // Save an expandable playlist to its backup file

        if (playlistExpandable && !Audio305559_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling makes CacheSyncTask's loop stop at its next isCancelled check and skip its
        // list redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            // A connected or pending binding is unbound. serviceStarting is reset with it so the
            // next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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

        // Dropping these cached views makes the lazy lookups find them again after restart; a null
        // trackTitleView also lets updateSeekBar rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Stop spinning the refresh menu item icon, if it is
        // currently spinning

        stopRefreshSpin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy(); // Always call the superclass method first

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        if (blinker != null) {
            blinker.stop();
        }

        audioService = null;
    }

    /**
     * With the menu item present, its action view is expanded at once; otherwise the request is
     * remembered in refreshSpinning for onCreateOptionsMenu to replay.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {

        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(foregroundColor);
    }

    /**
     * Accent color is the given foreground, or with -1 the toolbar theme's primary color. Icon
     * color is the theme's secondary color based on that accent. Transport buttons, title and time
     * labels take the accent; shuffle and repeat take the icon color, which the mode icons replace
     * with the accent when their mode is on.
     */
    private void applyToolbarColors(int foregroundColor) {

        if (foregroundColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = foregroundColor;
        }

        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does not call the superclass implementation
    }

    /**
     * Lazily finds the elapsed time label; the same cached view is what the blinker toggles.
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Fire an Analytics event here, since this makes it past early return
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step storing
                // the mode and showing a toast.
                switch (getRepeatMode()) {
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

    /**
     * Shuffle off shows the shuffle icon in the icon color; shuffle on only re-tints the current
     * drawable with the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicatorButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicatorButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat off uses the plain repeat icon in the icon color, single uses the repeat-one icon and
     * all uses the plain icon, both in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicatorButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicatorButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicatorButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicatorButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicatorButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.share:
                String listeningTo = "";

                // With a service track, the text is "listening to" plus the now playing text, then
                // the item's uri after a space when the item has a URL; a "no track" text is
                // skipped so only the uri remains.
                if (audioService != null && audioService.hasTrack()) {

                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUrl()) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getNowPlayingText(playlist.getCurrentItem());
                }

                // The fallback mentions the activity title only when nothing else produced
                // text.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, getString(R.string.Audio305559_activity_title));
                }

                // Setup and fire sharing intent
                Intent sendText = new Intent(Intent.ACTION_SEND);
                sendText.setType("text/plain");
                sendText.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendText);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:

                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Sets a track as ringtone, notification or alarm through SetRingtoneService. It needs mounted
     * external storage, a valid row and a non-live item, and a device with telephony when the type
     * is ringtone; each failed check shows a toast instead.
     */
    private void setAsRingtone(int rowNumber, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            Playlist playlist = this.playlist;

            AudioItem item = null;

            if (playlist != null) {

                if (playlist.isValidIndex(rowNumber)) {
                    item = playlist.getItem(rowNumber);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Before Android M there is no write settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as telephony present; otherwise a phone type of NONE
     * means no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void requestStoragePermission(int requestCode, int trackIndex) {
        // Callers pass the menu item id, which is the track index, and the request code 1, 2 or 3
        // chooses ringtone, notification or alarm. The granted paths below hand pendingTrackIndex
        // to setAsRingtone as the row number.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Without storage permission, either a rationale dialog is shown first, whose OK sends the
        // request, or the request goes out directly; the result comes back in
        // onRequestPermissionsResult with the same code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dlg, int btn) {
                                // Every button other than OK, including negative, clears the
                                // pending request.
                                switch (btn) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio305559.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // With permission already granted, the ringtone is set at once and the pending values
            // are cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 map to ringtone, notification and alarm and act only on a first result of
        // granted; other codes go to the superclass. The pending values are cleared whatever the
        // outcome.
        switch (requestCode) {

            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check request code (write settings permission screen)

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pending request and explains the need; OK opens the system write settings screen
     * for this package with request code 50, handled in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dlg, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the button argument; cancelling the
     * dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(final String message,
                                      DialogInterface.OnClickListener onButtonClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonClickListener)
                .setNegativeButton(android.R.string.cancel, onButtonClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        AudioItem clickedItem = null;

        int id = item.getItemId();
        if (id != -1) {

            handled = true;

            switch (item.getGroupId()) {

                // Ringtone, notification and alarm first check write settings, then storage
                // permission, with the group id passed on as request code.
                case 1: // Set as ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                case 2: // Set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                case 3: // Set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                case 11: // Download and play
                    if (playlist != null) {
                        clickedItem = playlist.getItem(id);
                        if (clickedItem != null) {
                            // Only cacheable items that are not live streams are downloaded.
                            boolean validItem = clickedItem.isCacheable() && !clickedItem.type.isLiveStream();
                            if (validItem) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent starts the service. The last downloadItem argument
                                // differs between download-and-play and download in the same way
                                // as the AUTOPLAY extra.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(clickedItem.uri, false, true);
                                } else {
                                    Intent cacheService = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheService.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", clickedItem.uri);
                                    cacheService.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                    startService(cacheService);
                                }
                                // Fire an Analytics event here, since this makes it past early return
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12: // Download
                    if (playlist != null) {
                        clickedItem = playlist.getItem(id);
                        if (clickedItem != null) {
                            boolean validItem = clickedItem.isCacheable() && !clickedItem.type.isLiveStream();
                            if (validItem) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(clickedItem.uri, false, false);
                                } else {
                                    Intent cacheService = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheService.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", clickedItem.uri);
                                    cacheService.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                    startService(cacheService);
                                }
                            }
                        }
                    }
                    break;

                case 13: // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        clickedItem = playlist.getItem(id);
                        if (clickedItem != null) {
                            audioCacheService.cancelDownload(clickedItem.uri);
                        }
                    }
                    break;

                case 19: // Delete cached file
                    if (playlist != null) {
                        clickedItem = playlist.getItem(id);
                        if (clickedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(clickedItem.uri);
                            } else {
                                Intent cacheService = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", clickedItem.uri);
                                startService(cacheService);
                            }
                        }
                    }
                    break;

                case 16: // Pause the current track

                    // Pause and stop act only when the service holds this playlist and the chosen
                    // track is the current one.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;

                case 17: // Stop the current track

                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Rewinding the current track seeks to 0 and resets its cached size; another track
                // only gets its cached size reset, and only with a bound cache service. The list
                // is redrawn when either happened.
                case 18: // Rewind to the start
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 14: // Play
                    playTrackAt(id);
                    // Fire an Analytics event here, since this makes it past early return
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // Restart
                    playTrackAt(id);
                    // Fire an Analytics event here, since this makes it past early return
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Storing the item and showing dialog 3 is enough: onPrepareDialog for dialog 3
                // starts the matching fetch.
                case 6: // Track info
                    if (playlist != null) {
                        clickedItem = playlist.getItem(id);
                        if (clickedItem != null) {
                            clickedItem.type.isLiveStream();
                            pendingTrackItem = clickedItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Shares the item's now playing text; a missing playlist or item shows an error
                // toast and shares nothing.
                case 4: // Share
                    String listeningTo = "";

                    if (shareEnabled) {

                        // Get playlist for this audio
                        if (playlist != null) {
                            clickedItem = playlist.getItem(id);
                            if (clickedItem != null) {
                                listeningTo = getNowPlayingText(clickedItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, ColorResolver.resolve(this, themeColor));
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                break;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // Setup and fire sharing intent
                        Intent sendText = new Intent(Intent.ACTION_SEND);
                        sendText.setType("text/plain");
                        sendText.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                        startActivity(sendText);
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            // Fire an Analytics event here, since this makes it past early return
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            // Set the menu header
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The playlist is passed to the manager through its static current playlist, not in the
     * intent; only the file name travels as an extra.
     */
    private void savePlaylist() {

        Intent servIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager.action.SAVE", null, this,
                Audio305559_PlaylistManager.class);
        servIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305559_playlist.json");
        Audio305559_PlaylistManager.setCurrentPlaylist(playlist); // Store playlist so it can be passed to service
        startService(servIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards; the seed playlist here carries id, modes and owner but no tracks. The result
     * arrives as PLAYLIST_EXPANDED, and the refresh spin runs until then or until an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {

        Intent servIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio305559_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305559/playlist_788346_504518_305559";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio305559_PlaylistManager.setCurrentPlaylist(expander.build());
        servIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305559_track_files);
        servIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305559_track_titles);
        servIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305559_track_descriptions);
        servIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305559_track_types);
        servIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305559_playlist.json");
        servIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(servIntent);

        startRefreshSpin();
    }

    /**
     * Creates the adapter on first use or swaps its playlist, scrolls to the row stored by
     * saveListPosition, and on a fresh creation may start track 0.
     */
    private void refreshPlaylistView() {

        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {

                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio305559));
            } else {

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Read saved list position
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Track 0 starts when the service is stopped, or paused on a different playlist. A
            // service playing another playlist, or paused or playing this one, is left alone;
            // onServiceConnected instead also starts playback when the service is playing a
            // different playlist.
            if (initialLoad && playlist != null && audioService != null) {
                boolean serviceIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsCurrent)) {
                    playTrackAt(0);
                }
                initialLoad = false;
            }
        }
    }

    // Audio service-specific message handlers

    private void setTrackTitle(String text) {

        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }

    }

    /**
     * Despite its name this does not check playback state: it is true whenever the service holds a
     * playlist that isSameAs this one, playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        // True if the service is using this activity's playlist

        return audioService != null
                && this.playlist != null && this.playlist.isSameAs(
                audioService.getPlaylist());
    }

    /**
     * Finds the seek bar again each call. It is enabled only while the service holds this
     * playlist; then its maximum is the track duration, a position or duration of -1 shows "0:00",
     * and while playing progressUpdater is scheduled in 1000 ms.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the title view is not yet
                    // cached, which onStop and playTrackAt arrange by nulling it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener seeks only on user drags and only when the service holds this
                // playlist; programmatic progress updates pass fromUser false and do not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // Update play & pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Updates the bar and label from the service position and reposts itself every 1000 ms while
     * playing; the loop ends once playback stops or once onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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

                    // Repeat every second while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service holds this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean showPausing = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPausing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPausing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the local current index, looks the item up through the adapter, and only with an item
     * and a service hands the playlist over and sends play with the index. The title view is
     * dropped so updateSeekBar rewrites it; when not yet bound, the same play intent is used to
     * bind.
     */
    private void playTrackAt(int trackIndex) {

        // Set current playlist item
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = adapter != null
                ? ((PlaylistAdapter) adapter).getItem(trackIndex)
                : null;

        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Sets the mode on the local playlist and the service's playlist, shuffling each when turning
     * shuffle on, then updates the icon, stores the mode under PLAYLIST_MODE and shows the toast
     * if a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        // Get current playlist for playlist mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Get current service playlist for playlist mode
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled only when hasSameOrder reports it differs from this
            // playlist, or when there is no local playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isIndependentPlaylist = true;
                if (this.playlist != null) {
                    isIndependentPlaylist = !servicePlaylist.hasSameOrder(this.playlist);
                }
                if (isIndependentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Change the indicator icon
        updateShuffleIcon(shuffleMode);

        // Save the mode to prefs
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // Display a toast if requested
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service first, then the local playlist, then the icon and the
     * REPEAT_MODE preference; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // Get current service playlist for repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Get current playlist for repeat mode
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Change the indicator icon
        updateRepeatIcon(repeatMode);

        // Save the mode to prefs
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        // Display a toast if requested
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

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
     * Builds the share line: title, then artist, album and year in parentheses for those present,
     * then the uri when the item has a URL. For example title "T", artist "A", no album, year "Y"
     * and no URL give "T (A, Y)"; an empty title gives just the uri, and a null item gives the
     * format with an empty string.
     */
    private String getNowPlayingText(AudioItem item) {

        String nowPlaying = "";
        String title;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;
                String details = "";
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    details += " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                    nowPlaying += details;
                }
                if (item.hasUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Handles player service broadcasts, but only while the service holds this playlist; otherwise
     * every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isCurrentPlaylistPlaying()) {

                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {

                    String state = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
                            0);

                    // A null or unknown state string makes valueOf throw here. Preparing and
                    // Playing stop the blinker and show the label, Paused starts it, Stopped
                    // resets the bar and time and clears a real title; the list is redrawn after
                    // every state.
                    switch (AudioService.PlaybackState.valueOf(state)) {

                        case Preparing:
                            // Update the playlist title if we're onscreen
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Update play button
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Reset seek bar to zero
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null
                                    && !statusText.equals(Audio305559.this.getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int seekPos = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }

                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes "no track"; a real text arriving while the service is
                    // stopped and a real title is shown is blanked instead.
                    String textStr = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    if (textStr != null && textStr.length() != 0) {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(Audio305559.this.getString(R.string.no_track))) {
                            textStr = "";
                        }
                    } else {
                        textStr = getString(R.string.no_track);
                    }
                    setTrackTitle(textStr);
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // Display error message
                    String errorText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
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
     * Applies manager results: loaded and expanded playlists are installed and reconciled with the
     * service, a missing file triggers expansion, and an expansion error stops the spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced: true when the service had no playlist or
                // was on the old local one, so the new one is pushed to the service afterwards.
                boolean syncPlaylistPosition = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Stored preferences override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio305559_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Playlist servicePlaylist = playlist;

                    if (audioService != null && servicePlaylist != null) {
                        Playlist serviceObsoleteList = audioService.getPlaylist();

                        if (serviceObsoleteList != null) {
                            Playlist.prepare();

                            // When the service's playlist no longer matches but isSameAs the new
                            // one, the service's current track is located in the new list: the old
                            // index is kept if its item equals the service's current item,
                            // otherwise the item is searched by value and then by uri. For
                            // example, item X at old index 3 and new index 5 moves the current
                            // index to 5; a service on another playlist is left alone.
                            if (!serviceObsoleteList.matches(playlist)) {

                                if (serviceObsoleteList.isSameAs(servicePlaylist)) {

                                    int trackIndex = serviceObsoleteList.getCurrentIndex();
                                    if (trackIndex == -1
                                            || !AudioItem.areSame(serviceObsoleteList.getItem(trackIndex), audioService.getCurrentItem())) {

                                        AudioItem audioItem = audioService.getCurrentItem();
                                        if (audioItem != null) {
                                            trackIndex = servicePlaylist.indexOf(audioItem);
                                            if (trackIndex == -1) {
                                                trackIndex = servicePlaylist.indexOfUri(audioItem.uri);
                                            }
                                        } else {
                                            trackIndex = -1;
                                        }
                                    }

                                    if (servicePlaylist.isValidIndex(trackIndex)) {
                                        servicePlaylist.setCurrentIndex(trackIndex);
                                    }

                                } else {
                                    servicePlaylist = null;
                                }

                            }

                            if (servicePlaylist != null) {
                                // The new list carries the service's playback state so the rows
                                // show playing or paused correctly.
                                servicePlaylist.playbackState = audioService.getState();
                            }
                        }

                        if (servicePlaylist != null) {
                            audioService.setPlaylist(servicePlaylist);
                            audioService.startIndex = 0;
                        }
                    }

                    refreshPlaylistView();

                    // Change the indicator icon
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist, with its preference modes, is written back through the
                    // manager.
                    savePlaylist();

                    // Make the service use this playlist if it was using the previous one
                    if (syncPlaylistPosition) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service on this playlist restarts the blinking label, as the
                    // connection callback does.
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // If the playlist could not be loaded from storage (or is expired), call
                // the playlist expander asynchronously

                expandPlaylist();

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same reconciliation as PLAYLIST_LOADED, without saving here, since the expand
                // request already asked the manager to save.
                boolean syncPlaylistPosition = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio305559_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Playlist servicePlaylist = playlist;

                    if (audioService != null && servicePlaylist != null) {
                        Playlist serviceObsoleteList = audioService.getPlaylist();

                        if (serviceObsoleteList != null) {
                            Playlist.prepare();

                            if (!serviceObsoleteList.matches(playlist)) {

                                if (serviceObsoleteList.isSameAs(servicePlaylist)) {

                                    int trackIndex = serviceObsoleteList.getCurrentIndex();
                                    if (trackIndex == -1
                                            || !AudioItem.areSame(serviceObsoleteList.getItem(trackIndex), audioService.getCurrentItem())) {

                                        AudioItem audioItem = audioService.getCurrentItem();
                                        if (audioItem != null) {
                                            trackIndex = servicePlaylist.indexOf(audioItem);
                                            if (trackIndex == -1) {
                                                trackIndex = servicePlaylist.indexOfUri(audioItem.uri);
                                            }
                                        } else {
                                            trackIndex = -1;
                                        }
                                    }

                                    if (servicePlaylist.isValidIndex(trackIndex)) {
                                        servicePlaylist.setCurrentIndex(trackIndex);
                                    }
                                } else {
                                    servicePlaylist = null;
                                }
                            }

                            if (servicePlaylist != null) {
                                servicePlaylist.playbackState = audioService.getState();
                            }
                        }

                        if (servicePlaylist != null) {
                            audioService.setPlaylist(servicePlaylist);
                            audioService.startIndex = 0;
                        }
                    }

                    refreshPlaylistView();

                    // Change the indicator icon
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Make the service use this playlist if it was using the previous one
                    if (syncPlaylistPosition) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spin stops even when no expanded playlist was available.
                stopRefreshSpin();

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Use playlist status to report an error
                String statusString = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus or valueOf throws; only
                    // ERROR_EXPANDING changes anything here, by stopping the spin.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries for every track with the files on disk and the player's state,
     * returning true when any entry changed so onPostExecute redraws the list. The activity field
     * must be set before execute, since doInBackground reads the playlist and both services
     * through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio305559 activity;

        @Override
        protected final Object doInBackground(Object[] arguments) {
            boolean result;

            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean cachePreference = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead of a current item.
                    AudioItem nowPlaying = isCurrentList ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    result = false;
                    // isCancelled is checked before each track, so onStop's cancel stops the walk
                    // between tracks.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isPlaying = audioItem.isSameAs(nowPlaying);
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A completed item whose file is missing is no longer complete
                                if (cacheItem.complete
                                        && !(cachePreference
                                        && activity.audioCacheService != null
                                        && fromUri != null && fromUri.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(fromUri)).exists())) {
                                    // The condition also clears completion when caching is turned
                                    // off or the uri is empty, not only when the file is missing.
                                    activity.audioCacheService.setItemComplete(fromUri, false);
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto-download starts queued cacheable non-live items; PLAYING or
                                // STREAMING entries not belonging to the current track are reset
                                // to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(audioItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentList || !isPlaying) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged when stopped.
                            if (isCurrentList && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the completion check runs, with no download or
                    // status changes.
                    int trackCount = activity.playlist.size();
                    result = false;
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.complete
                                        && !(cachePreference
                                        && activity.audioCacheService != null
                                        && fromUri != null && fromUri.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(fromUri)).exists())) {
                                    activity.audioCacheService.setItemComplete(fromUri, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else {
                result = false;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object taskResult) {
            Boolean result = (Boolean) taskResult;
            // The list is redrawn only when the task was not cancelled and some entry changed.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
