/*
 * Shows a list of audio tracks and a now-playing bar (seek bar, times, title, play/pause,
 * previous/next, shuffle and repeat), and forwards playback to a bound AudioService while a bound
 * AudioCacheService tracks download state. The playlist is either built at once from four array
 * resources or, when Playlist.isExpandable allows it, loaded, expanded and saved by the
 * Audio305508_PlaylistManager service, with results coming back as broadcasts to
 * PlaylistManagerReceiver. Playback state comes back through AudioServiceReceiver, which acts only
 * while the service is playing this screen's playlist. onStart binds both services and registers
 * the receivers, and onStop undoes all of it. Shuffle and repeat modes live in shared preferences
 * and are read back each time they are needed. A context menu per row offers a track-info dialog,
 * fetched by a background task, and ringtone, notification or alarm setting behind write-settings
 * and storage permission prompts.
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

public class Audio305508 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * One checker shared by all instances, used only by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and put back in onCreate
     * so the title survives recreation, and the Stopped and now-playing branches compare it with
     * the no_track string.
     */
    private String statusText;
    /**
     * Set from the binder when the audio connection arrives and cleared only in onDestroy, so
     * every use is null-checked; a disconnect only clears serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Holds the result of bindService in onStart, so a bind that failed is never unbound in
     * onStop; the connection callbacks also set and clear it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop so a pass over the playlist cannot report into a stopped
     * screen.
     */
    private Audio305508.CacheStateSyncTask syncTask;

    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog to fill the fields and
     * by onSaveInstanceState to record the scroll position.
     */
    private View trackInfoView;  // dialog view
    /**
     * Scroll offset restored when dialog 2 is prepared; set to 0 whenever new track info is shown
     * so the dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2. showTrackInfo or the asset-failure path
     * fills them, and they go through the saved-state bundle so the dialog can be rebuilt after
     * recreation; an empty or null value hides that field.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared when the fetch
     * finishes, fails or is cancelled, so a non-null value in the saved state means a fetch was
     * still running.
     */
    AudioItem trackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back empty. isNewUrl compares against it so
     * the same stream is not queried again, and it is written from a posted runnable, hence
     * volatile.
     */
    volatile String lastBadHtml;

    /**
     * Decides whether the playlist goes through the manager service; it also gates saving in
     * onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only when the activity is created without saved state. Whichever of onServiceConnected
     * or updateList gets the playlist and service together first makes the single autoplay
     * decision and clears it.
     */
    private boolean freshStart;
    private boolean retainingInstance;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view shows the refresh progress; null before the menu exists
     * or when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation asked for before refreshItem existed; onCreateOptionsMenu
     * starts it once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; true only for an expandable playlist.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 should be on screen; the OK button and cancel both clear it.
     */
    boolean showingTrackInfo;

	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) and row index carried across the
	 * permission dialogs and the system settings screen. -1 means nothing is pending, and the
	 * group also serves as the permission request code.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;


    private Playlist playlist;
    private CacheLoader cacheLoader;

    // Now-playing UI:
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate resolves it once.
     */
    int themeColor = -1;

    private int toolbarColor;

    /**
     * Replaced in every onStart by the stored default play mode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the last one.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyToolbarColors, which onCreate calls before any
     * indicator is tinted.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * All five flags start true; each gates both adding its context-menu or action item and
     * handling the selection.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Flips on each blinker tick so the current-time label alternates between visible and
     * invisible while paused.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinker;

    /**
     * Created with the activity, so runnables posted from dialog and track-info code run on the
     * main thread's queue.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    /**
     * Repeats once per second while the service plays, moving the seek bar and the current-time
     * label. A position of -1 means the service has none and the label shows 0:00. The loop ends
     * when playback stops or when seekBar is nulled in onStop, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if(audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the next tick to that view; nothing reposts
                        // once isPlaying is false.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases the type and adds a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio305508_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {

        // Names of parent activity classes, read from an array resource.
        String[] items = getResources().getStringArray(R.array.activity_000_classes);
        return items;
    }

    @Override
    protected boolean isParentReachable() {

        // Delegates to the shared checker with the "material" tag.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // requestCode is the group passed to requestPermissions (1 ringtone, 2 notification, 3
        // alarm); when the grant arrives the matching sound type is set for pendingIndex. A denial
        // or an empty result array does nothing beyond clearing the pending state.
        switch (requestCode) {

            case 1:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every result, including other codes, so a later result cannot reuse a
        // stale row index.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305508_activity_title);

        // Runs when the audio service binds: it caches the service, syncs the seek bar, resumes
        // blinking if paused, reconciles the playlist and makes the single autoplay decision.
        audioConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName comp, IBinder serv) {

                audioService = (AudioService) ((ServiceBinder) serv).serviceReference.get();
                serviceBound = true;

                updateSeekBar();

                if (audioService.getState() == AudioService.PlaybackState.Paused) {

                    if (blinker != null) {

                        blinker.start();
                    }
                }

                if (playlist != null && audioService != null) {

                    Playlist currentPlaylist = audioService.getPlaylist();

                    // Empty service queue: hand ours over without autoplay. Same playlist already
                    // queued: adopt the service's instance so both share one current index and
                    // state, and point the adapter at it. A different playlist is left in the
                    // service untouched here.
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSameAs(currentPlaylist)) {

                        playlist = currentPlaylist;
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

                        if (adapter != null) {

                            adapter.setPlaylist(currentPlaylist);
                        }
                    }

                    // Autoplay from the first row happens once per fresh creation. Clearing
                    // freshStart stops updateList from starting it a second time.
                    // As in updateList, a service playing or paused on this same playlist is left alone.
                    if (freshStart) {

                        // For example, a stopped service plays row 0, and so does a service
                        // holding another playlist; a service playing or paused on this playlist
                        // keeps going.
                        if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                            playTrack(0);
                        }

                        freshStart = false;
                    }
                }

                updateShuffleIndicator(getSavedShuffleMode());
                updateRepeatIndicator(getSavedRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName comp) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName comp, IBinder serv) {

                cacheService = (AudioCacheService) ((ServiceBinder) serv).serviceReference.get();
                cacheBound = true;

                // Points the cache service at this screen's own cache file on every connection.
                cacheService.switchCache("Audio305508_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName comp) {
                cacheBound = false;
                cacheService = null;
                // The loader depends on the cache service, so it goes with it.
                cacheLoader = null;
            }
        };

        // Each tick toggles the current-time label; blinkOn flips afterwards so the next tick does
        // the opposite.
        blinker = new BlinkTimer(new Runnable() {

            @Override
            public final void run() {

                if (currentTimeView != null) {

                    if (blinkOn) {

                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });

        // The stub is replaced by the music_controls layout; NO_ID lets the inflated root keep the
        // id from its own layout. If inflation gives nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {

            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View musicControlsView = stub.inflate();

            if (musicControlsView == null) {

                stub.setVisibility(View.GONE);
            }
        }

        // Buttons may already be cached; otherwise they are looked up, and all transport and
        // indicator clicks go to onClick.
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

        ImageButton backBButton = (ImageButton) findViewById(R.id.prev);

        if (backBButton != null) {

            backBButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {

            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {

            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without a null check here and in
        // playTrack.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeColor == -1) {

            themeColor = ColorResolver.resolve(this);
        }

        boolean playingTrack = false;

        // Restores the track-info dialog state. A saved trackItem means a fetch was running, which
        // sets playingTrack and forces a fresh load below.
        if (savedInstanceState != null) {

            //retrieve state of track info view:
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackItem != null)
                playingTrack = true;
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

            // Refresh and expandability flags come from the bundle on recreation, because the
            // branch below recomputes them only on a fresh start while the manager is busy.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Only a creation without saved state autoplays.
        freshStart = (savedInstanceState == null);

        // When the manager is idle, expandability is checked again. Expandable lists are requested
        // from the manager and arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; otherwise the
        // playlist is built here from the track arrays and shown at once.
        if (!Audio305508_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305508_track_types,
                    R.array.Audio305508_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // This is the age limit sent with LOAD. It is 0 when a track-info dialog was open
                // or being fetched before recreation, otherwise one day.
                long maxAgeMillisecs = (showingTrackInfo || playingTrack) ? 0L : DateUtils.DAY_IN_MILLIS;

                // With no dialog state the age limit is DateUtils.DAY_IN_MILLIS, 86,400,000 ms;
                // with an open or pending track-info dialog it is 0.
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305508.PlaylistManager.action.LOAD", null,
                        Audio305508.this, Audio305508_PlaylistManager.class);

                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305508_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

                startService(intent);
            }
            else {
                // Direct build: the expander carries the fixed playlist id, and addTracks returns
                // the expander that receives the source, the saved modes and the owner class
                // before build.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305508/playlist_788346_504518_305508";

                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio305508_track_files,
                        R.array.Audio305508_track_titles, R.array.Audio305508_track_descriptions,
                        R.array.Audio305508_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getSavedShuffleMode();
                trackExpander.repeatMode = getSavedRepeatMode();
                trackExpander.ownerClassName = getClass().getName();

                playlist = trackExpander.build();

                // Attaches the adapter, restores the scroll position and may autoplay.
                updateList();
            }
        }
        else {

            // The manager is already loading, for example after recreation. The flags are
            // recomputed only on a fresh start, and the spinner is shown if an expansion is
            // running; the playlist itself will arrive by broadcast.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Audio305508_track_types,
                        R.array.Audio305508_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio305508_PlaylistManager.isExpanding(this)) {

                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdManager.initialize();

        // Records the rotation at creation.
        WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display screen = windowService.getDefaultDisplay();

        if (screen != null) {

            lastRotation = screen.getRotation();
        }

        // -1 means no palette swatch yet, so the theme's primary colour is used.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Share becomes an always-shown action or is removed. Refresh is kept only when
        // needRefreshAction is true, and an animation requested before the menu existed starts
        // now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {

                startRefreshAnimation();
            }
        }
        else {

            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.share:

                // Share text: with a loaded track in the service it is "listening to" plus the
                // now-playing text, unless that is empty or equals no_track, then the item URI
                // after a space when the item has a URL. Otherwise the local current item is used,
                // and an empty result falls back to the activity title.
                String message = "";

                if (audioService != null && audioService.hasTrack()) {

                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {

                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasUrl()) {

                        if (message.length() > 0) {

                            message = message + " ";
                        }

                        message = message + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    message = getNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {

                    message = getString(R.string.listening_to, getString(R.string.Audio305508_activity_title));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;

            // Repeat changes count as handled only with a playlist; the shuffle cases leave
            // handled false, so those items also go to super.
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

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            // Stop goes through startService with the service's own stop action; it is marked
            // handled even with no service.
            case R.id.stop:

                if (audioService != null) {

                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

                handled = true;
                break;

            // Saves the list position first, then asks the manager to rebuild; the result comes
            // back as PLAYLIST_EXPANDED or ERROR.
            case R.id.refresh:

                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
        }

        if (!handled) {

            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only for an expandable playlist.
        if (playlistExpandable) {

            AdManager.refresh();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is re-read on each start, so changed preferences apply after returning.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bindRequested blocks a second bind while the first connection has not arrived yet;
        // onStop unbinds when either flag is set.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // Storing the bind result means a failed bind is never unbound.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and nulled in onStop, so the next start
        // registers it again. The audio filter covers state, text, position, track and error
        // broadcasts.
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

        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {

                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305508.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305508.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305508.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305508.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {

                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Syncs the bar with whatever the service is doing when the screen becomes visible.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist on leaving, unless the manager is already saving one.
        if (playlistExpandable && !Audio305508_PlaylistManager.isSaving(this)) {

            savePlaylist();
        }

        if (syncTask != null) {

            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds also when a bind was requested but not yet connected, and resets both flags so
        // onStart binds again.
        if (serviceBound || bindRequested) {

            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {

            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {

            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {

            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next lookup find them again; a null seekBar also
        // ends the progress loop at its next tick.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when non-null, because onCreate reads its presence as a fetch in progress.
        if(trackItem != null)
            outState.putParcelable("GettingTrackInfo", trackItem);

        outState.putString("LastBad7Html", lastBadHtml);

        //save state of track info view:
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist );
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Set while the activity is being recreated for a configuration change; onPause clears it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Records the first visible row, the playback state and the current track for the next
        // updateList.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a running track-info fetch so its result is not delivered to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackItem = null;

        // Stops the blink ticks; the service reference is dropped last.
        blinker.stop();
        audioService = null;
    }

    @Override
    public void onClick(View v) {

        if (v != null) {

            int id = v.getId();

            // Play hands the whole playlist to the service and asks it to play the local current
            // index (0 with no playlist); nothing happens before the service connects.
            if (id == R.id.play) {

                if(audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {

                if (audioService != null) {

                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {

                if (audioService != null) {

                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {

                // While the service plays this playlist it moves to the previous track itself;
                // otherwise only the local cursor moves and the rows are redrawn, and with no
                // playlist a toast is shown.
                if (isCurrentPlaylistActive()) {

                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                }
                else if (playlist != null) {

                    playlist.previous();

                    RecyclerView.Adapter listAdapter = recycler.getAdapter();

                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {

                // Same three-way choice as previous, advancing with the MANUAL reason.
                if (isCurrentPlaylistActive()) {

                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                }
                else if (playlist != null) {

                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter listAdapter = recycler.getAdapter();

                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {

                // Toggles between the two shuffle modes, starting from the saved preference rather
                // than the playlist.
                Playlist.ShuffleMode mode = getSavedShuffleMode();

                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {

                Playlist.RepeatMode mode = getSavedRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode.
                switch (mode) {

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
    }

    @Override
    protected void onToolbarSwatchReady(int swatchInverse, int swatch) {

        // -1 means the palette gave no inverse swatch; otherwise it becomes the controls'
        // background.
        if (swatchInverse != -1) {

            toolbarColor = swatchInverse;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {

                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatch);
    }

    /**
     * With swatch -1 the active colour is the primary colour of the toolbar theme, if that
     * attribute resolves, and otherwise keeps its previous value. The inactive colour is the
     * theme's secondary colour derived from the active one, or equals it without the attribute.
     * Transport buttons and time and title texts get the active colour; shuffle and repeat start
     * inactive until their update methods tint them.
     */
    private void applyToolbarColors(int swatch) {

        if (swatch == -1) {

            int themeAttributeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeAttributeId != 0) {

                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttributeId));
            }
        }
        else {

            activeColor = swatch;
        }

        inactiveColor = activeColor;

        int themeAttributeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeAttributeId != 0) {

            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttributeId),
                    activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {

            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {

            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null) {

            titleText.setTextColor(activeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null) {

            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {

            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {

            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {

            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {

            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null) {

            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo when closed. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the fetch and removes the dialog so it is
     * built again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills dialog 2 from the trackInfo fields. A missing title shows a placeholder, and each
        // optional field hides its heading, divider and text together when empty.
        if (id == 2) {

            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {

                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {

                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {

                        artistText.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {

                        albumText.setText(trackInfoAlbum);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {

                        yearText.setText(trackInfoYear);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {

                        shoutcastText.setText(trackInfoShoutcast);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {

                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the dialog has laid out its
                        // contents.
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

            // Preparing dialog 3 starts the fetch for trackItem. A live stream is queried with
            // StreamTrackInfoTask unless its URI last returned empty metadata, in which case the
            // empty result is shown at once. Asset items read an asset file descriptor, and other
            // items use RemoteTrackInfoTask; each task reports through the listener or callback
            // wrapping this activity.
            final AudioItem item = trackItem;

            if (item != null) {

                if (item.type.isLiveStream()) {

                    if (isNewUrl(item.uri)) {

                        trackItem = item;


                        StreamTrackInfoTask thisTask = new StreamTrackInfoTask(new Audio305508TrackCallback(this, item));
                        trackInfoTask = thisTask;
                        thisTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    trackItem = item;

                    TrackInfoListener listener = new Audio305508TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask thisTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = thisTask;
                        try {
                            String url = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            // For example, folder "audio" and URI "a.mp3" give "audio/a.mp3"; a
                            // null or empty folder leaves "a.mp3".
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;

                            AssetFileDescriptor afd = getAssets().openFd(path);
                            thisTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException x) {
                            x.printStackTrace();
                            trackInfoTask = null;
                            trackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoTitle = item.title;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        Audio305508.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask thisTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = thisTask;
                        thisTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                // No item to describe: the progress dialog is removed and a toast is shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio305508.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved modes; an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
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
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu cm, int position) {
        // Each entry's item id is the row position, which onContextItemSelected reads back as the
        // index. Group 6 is track info, 1 ringtone (only on devices with a phone), 2 notification,
        // 3 alarm and 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem aa = playlist.getItem(position);

            if (aa != null) {
                cm.setHeaderTitle(aa.title);
                cm.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                cm.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasPhoneService()) {

                cm.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {

                cm.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {

                cm.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {

                cm.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id carries the row index; -1 is passed straight to super.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {

                case 1:

                    if (showRingtoneMenu) {

                        // Write-settings access comes first: with it the storage check follows,
                        // and without it the user is sent to settings and onActivityResult
                        // resumes. For example, group 1 on a device without write access goes to
                        // settings, then storage, then setRingtone with TYPE_RINGTONE.
                        if (canWriteSettings()) {

                            requestStoragePermission(1, index);
                        }
                        else {

                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:

                    if (showNotificationMenu) {

                        if (canWriteSettings()) {

                            requestStoragePermission(2, index);
                        }
                        else {

                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:

                    if (showAlarmMenu) {

                        if (canWriteSettings()) {

                            requestStoragePermission(3, index);
                        }
                        else {

                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:

                    if (showShareMenu) {

                        Intent intent;

                        // Shares the selected row's description; a missing item or playlist gives
                        // a toast and no intent.
                        if (playlist != null) {

                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {

                                String message = getNowPlayingText(audioItem);

                                if (message.length() == 0) {

                                    message = getString(R.string.listening_to, ColorResolver.resolve(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {

                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else {

                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null) {

                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and opens the progress dialog; onPrepareDialog(3) starts the
                // actual fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Groups 11 and 12 download a cacheable, non-live item, through the bound cache
                // service when there is one and otherwise by starting it with a DOWNLOAD intent.
                // 11 sends AUTOPLAY true and 12 false, and the third downloadItem argument matches
                // that extra.
                case 11: {
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                            if (cacheService != null) {

                                cacheService.downloadItem(audioItem.uri, false, true);
                            }
                            else {

                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case 12: {
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                            if (cacheService != null) {

                                cacheService.downloadItem(audioItem.uri, false, false);
                            }
                            else {

                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13: {
                    if (playlist != null && cacheService != null) {

                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {

                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both start the row.
                case 14:
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the current one in the service's queue
                // of this playlist; autoplay is turned off first.
                case 16:

                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;

                case 17:

                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;

                // Reset: the current row seeks to 0 and, with a cache service, its stored size is
                // zeroed; another row is reset only in the cache. Rows are redrawn only when
                // something was reset.
                case 18:

                    if (audioService != null && playlist != null) {

                        boolean reset;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {

                                cacheService.setItemSize(playlist.getUri(index), 0);
                            }

                            reset = true;
                        }
                        else if (cacheService != null) {

                            cacheService.setItemSize(playlist.getUri(index), 0);

                            reset = true;
                        }
                        else {

                            reset = false;
                        }

                        if (reset) {

                            RecyclerView.Adapter listAdapter = recycler.getAdapter();

                            if (listAdapter != null) {

                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file, through the bound service or a DELETE intent.
                case 19: {
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {

                            if (cacheService != null) {

                                cacheService.deleteItem(audioItem.uri);
                            }
                            else {

                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Returns at once, so unknown groups never set handled to true here.
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onItemClick(int position) {

        // Negative positions are ignored.
        if (position >= 0) {

            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void savePlaylist() {

        // The playlist travels through the manager's static current-playlist slot and the intent
        // carries only the file name, so the slot must be set before startService.
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305508.PlaylistManager.action.SAVE", null, Audio305508.this,
                Audio305508_PlaylistManager.class);

        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305508_playlist.json");

        Audio305508_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void expandPlaylist() {

        // The manager is seeded with an empty playlist carrying this screen's id, modes and owner
        // class, then told which arrays to expand and to save afterwards. The result arrives as
        // PLAYLIST_EXPANDED or ERROR, which stop the spinner started here.
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305508.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio305508_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305508/playlist_788346_504518_305508";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio305508_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305508_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305508_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305508_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305508_track_types);

        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305508_playlist.json");

        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    // ==== Broadcast receivers ====

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service is playing this screen's playlist, so
         * another screen's playback does not move these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String extra = null;

            if (isCurrentPlaylistActive()) {

                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {

                    extra = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
                    // null or an unknown name.
                    switch (AudioService.PlaybackState.valueOf(extra)) {

                        case Playing:

                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinker != null) {

                                if (currentTimeView != null) {

                                    blinker.stop();

                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Stopped resets the bar and time and clears the title, unless the title
                        // is already the no_track text.
                        case Stopped:

                            if (seekBar == null) {

                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {

                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinker != null) {

                                if (currentTimeView != null) {

                                    blinker.stop();

                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (statusText != null) {

                                if (!statusText.equals(getString(R.string.no_track))) {

                                    setTrackTitle("");
                                }
                            }
                            break;


                        // Paused switches to the play button and starts blinking the time.
                        case Paused:

                            updatePlayPauseButtons(false);

                            if (blinker != null) {

                                blinker.start();
                            }
                            break;

                        // Preparing shows the upcoming track's text and the pause button and
                        // resets the bar and time to zero.
                        case Preparing:

                            if (audioService != null) {

                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinker != null) {

                                if (currentTimeView != null) {

                                    blinker.stop();

                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {

                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so the playing-row marker follows.
                    RecyclerView.Adapter listAdapter = recycler.getAdapter();

                    if (listAdapter != null) {

                        listAdapter.notifyDataSetChanged();
                    }
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {

                        int seekPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    // Empty or missing text becomes no_track. While the service is stopped, new
                    // text is replaced by an empty title unless no_track is already showing; for
                    // example, "Track 3" arriving after a stop with the title "Track 2" gives "".
                    extra = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");

                    if (extra != null && extra.length() != 0) {

                        if (audioService != null) {

                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {

                                if (statusText != null) {

                                    if (!statusText.equals(getString(R.string.no_track))) {

                                        extra = "";
                                    }
                                }
                            }
                        }
                    }
                    else {
                        extra = getString(R.string.no_track);
                    }

                    setTrackTitle(extra);
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {

                    extra = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");

                    if (extra != null) {

                        setTrackTitle(extra);
                    }
                }
            }
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305508.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before playlist is replaced: true when the service has no queue or
                // holds the same playlist as the old local one.
                boolean isPlayingList = (audioService != null)
                        ? (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))
                        : false;

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio305508_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The loaded list is merged with the service queue, shown, and saved straight
                    // away.
                    mergePlaylists();

                    updateList();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    savePlaylist();

                    if (isPlayingList) {

                        Audio305508.this.audioService.setPlaylist(Audio305508.this.playlist);
                        Audio305508.this.audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (Audio305508.this.audioService != null &&
                            Audio305508.this.isCurrentPlaylistActive()) {

                        if (Audio305508.this.audioService.getState() == AudioService.PlaybackState.Paused) {

                            if (Audio305508.this.blinker != null) {

                                Audio305508.this.blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Nothing stored, or too old: build it from resources instead.
                expandPlaylist();
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305508.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as a load, but not saved here because the expand request already
                // asked the manager to save.
                boolean isPlayingList = (audioService != null)
                        ? (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))
                        : false;

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist expandedPlaylist = Audio305508_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylists();

                    updateList();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (isPlayingList) {

                        Audio305508.this.audioService.setPlaylist(Audio305508.this.playlist);
                        Audio305508.this.audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305508.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only an expansion error is acted on, by stopping the spinner; the STATUS extra
                // must name a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");

                if (statusString != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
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
     * Walks the playlist in the background to bring cache entries in line with the files on disk
     * and the player. It returns true when any entry changed, and only then are the rows redrawn.
     * Cancellation is checked on every row.
     */
    final class CacheStateSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean result;

            if (playlist != null && cacheService != null) {

                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean resumeDownloads = CachePreferences.isAutoDownloadEnabled();

                if (audioService != null) {

                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

                    // When the service is not on this playlist, current is the empty item and no
                    // row matches it.
                    AudioItem current = isCurrent ? audioService.getCurrentItem() :
                            AudioItem.empty();

                    int size = playlist.size();

                    result = false;

                    for (int index = 0; index < size && !isCancelled(); ++index) {

                        AudioItem item = playlist.getItem(index);

                        if (item != null) {

                            String url = item.uri;
                            boolean match = item.isSameAs(current);

                            if (cacheService.containsItem(url)) {

                                CacheItem cacheItem = cacheService.getCacheItem(url);

                                // A completed entry whose file is missing is no longer complete
                                if (cacheItem.complete && !(cacheEnabled && cachedFileExists(url))) {

                                    cacheService.setItemComplete(url, false);

                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A queued entry restarts its download when auto-download is on; a
                                // playing or streaming entry that is not the current row is set
                                // back to STOPPED.
                                if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {

                                    if (item.isCacheable() && !item.type.isLiveStream()) {

                                        cacheService.downloadItem(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !match)) {

                                    cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);

                                    result = true;
                                }
                            }

                            // The current row takes the player's state: streaming or playing while
                            // playing, paused while paused.
                            if (isCurrent && match) {

                                if (audioService.isPlaying()) {

                                    if (audioService.isStreaming()) {

                                        cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {

                                        cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    result = true;
                                }
                                else if (audioService.isPaused()) {

                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);

                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // Without the audio service only file completeness is checked.
                    int size = playlist.size();

                    result = false;

                    for (int index = 0; index < size && !isCancelled(); ++index) {

                        AudioItem item = playlist.getItem(index);

                        if (item != null) {

                            String url = item.uri;

                            if (cacheService.containsItem(url) && cacheService.getCacheItem(url).complete
                                    && !(cacheEnabled && cachedFileExists(url))) {

                                cacheService.setItemComplete(url, false);

                                result = true;
                            }
                        }
                    }
                }
            }
            else {

                result = false;
            }

            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean bool = (Boolean) result;

            // No redraw after cancellation or when nothing changed.
            if (!isCancelled() && bool) {

                if (recycler != null) {

                    RecyclerView.Adapter listAdapter = recycler.getAdapter();

                    if (listAdapter != null) {

                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * False for a null or empty URL or without a cache service; otherwise the cache service's path
     * for the URL is checked on disk.
     */
    private boolean cachedFileExists(String url) {

        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Before Android M no separate permission is needed, so this is always true there.
     */
    private boolean canWriteSettings() {

        boolean boolval = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolval = Settings.System.canWrite(this);
        }

        return boolval;
    }

    /**
     * Remembers the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult carries on; Cancel, the negative
     * button or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(final int group, final int index) {

        pendingType = group;
        pendingIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int button) {

                        switch (button) {

                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));

                                startActivityForResult(intent, 50);
                                break;

                            default:

                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Already granted: the sound is set at once. Otherwise a rationale dialog may come first, and
     * then the permission is requested with the group as request code, so
     * onRequestPermissionsResult can tell the three sound types apart.
     */
    private void requestStoragePermission(int group, int index) {

        pendingType = group;
        pendingIndex = index;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int button) {

                                switch (button) {

                                    case DialogInterface.BUTTON_POSITIVE:

                                        ActivityCompat.requestPermissions(Audio305508.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    default:

                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {
                        permission }, group );
            }
        }
        else {

            switch (group) {

                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * One listener serves both buttons, and each caller tells them apart by the button argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. Live streams cannot be used, and
     * a ringtone also needs a phone; each failure gives a toast. Otherwise the item, the playlist
     * folder and the type go to SetRingtoneService.
     */
    private void setRingtone(int index, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {

                    if (item.type.isLiveStream()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {

                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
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

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws.
     */
    private String getRingtoneTypeName(int type) {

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
     * 50 is the write-settings screen. If access was granted and a request is pending, the storage
     * step follows; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {

            if(canWriteSettings()) {

                if (pendingType != -1 && pendingIndex != -1) {

                    requestStoragePermission(pendingType, pendingIndex);
                }
            }
            else {

                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without losing its place. When the
     * old queue does not match but is the same playlist, the current index is kept if the old
     * index still points at the service's current item, else it is looked up by item and then by
     * URI. For example, an old index of 2 showing the playing item becomes index 2 in the new list
     * if valid. A different playlist returns early and the service keeps its queue.
     */
    private void mergePlaylists() {

        if (audioService != null && playlist != null) {

            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {

                Playlist.prepare();

                if (!oldPlaylist.matches(playlist)) {

                    if (!oldPlaylist.isSameAs(playlist)) {

                        return;
                    }

                    int index = oldPlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index),
                            audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();

                        index = -1;

                        if (currentItem != null) {

                            // Look the current item up in the new playlist:
                            index = playlist.indexOf(currentItem);

                            // Or with same URL:
                            if (index == -1) {

                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                    }

                    if (playlist.isValidIndex(index)) {

                        playlist.setCurrentIndex(index);
                    }
                }

                // Carry over the current state to enable paused state for current item:
                playlist.playbackState = audioService.getState();
            }

            // Assign new queue:
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The first call creates the adapter and later calls swap its playlist. The list scrolls to
     * the saved row, and a fresh start autoplays row 0 only if the service is stopped, or paused
     * on another playlist; a service playing another playlist is also left alone here.
     */
    private void updateList() {

        if (recycler != null) {

            if (recycler.getAdapter() == null) {

                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305508);
                recycler.setAdapter(adapter);
            }
            else {

                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

                if (adapter != null) {

                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll back to the saved list position:

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {

                int index = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Start playing if freshStart is true:

            if (freshStart && playlist != null && audioService != null) {

                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {

                    playTrack(0);
                }

                freshStart = false;
            }
        }
    }

    /**
     * REPEAT_MODE defaults to OFF; the playlist, service and OFF fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {

            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {

            if (playlist != null) {

                mode = playlist.repeatMode;
            }
            else if (audioService != null){

                mode = audioService.getRepeatMode();
            }
            else {

                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup for shuffle, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {

            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {

            if (playlist != null) {

                mode = playlist.shuffleMode;
            }
            else if (audioService != null){

                mode = audioService.getShuffleMode();
            }
            else {

                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Sets the local index first, then takes the item from the adapter; with no such item or no
     * service nothing plays. If the service is not bound, the same play intent is used to bind.
     */
    private void playTrack(int index) {

        if (playlist != null) {

            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing titleView makes updateSeekBar fetch the new track's title.
                titleView = null;

                if (!serviceBound) {

                    bindRequested = true;

                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's queue is this playlist.
     */
    private boolean isCurrentPlaylistActive() {

        return (audioService != null && playlist != null)
                ? playlist.isSameAs(audioService.getPlaylist()) : false;
    }

    /**
     * Collapses the refresh action view and drops any pending start request.
     */
    void stopRefreshAnimation() {

        if (refreshItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Expands the action view now, or flags it for onCreateOptionsMenu when the menu item is not
     * there yet.
     */
    private void startRefreshAnimation() {

        if (refreshItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

            startProgressWhenReady = false;
        }
        else {

            startProgressWhenReady = true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise any phone type except NONE
     * does.
     */
    private boolean hasPhoneService() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sets and, for SHUFFLE, reshuffles the local playlist. The service queue gets the same mode,
     * but is reshuffled only when its order differs from the local one, or when there is no local
     * playlist. The mode is then shown, saved and toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {

            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                playlist.shuffle();
            }
        }

        Playlist serviceQueue = (audioService != null)
                ? audioService.getPlaylist() : null;

        if (serviceQueue != null) {

            serviceQueue.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                if (playlist != null) {

                    if (!serviceQueue.hasSameOrder(playlist)) {

                        serviceQueue.shuffle();
                    }
                }
                else {

                    serviceQueue.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {

            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, then updates the indicator and the
     * saved preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {

            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {

            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {

            showToast(message);
        }
    }

    /**
     * Finds the label the first time and reuses it after that.
     */
    private void setCurrentTime(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * serviceBound is set by the connection; bindRequested covers the gap between bindService and
     * the connection.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Looks the bar up again each time, since onStop drops it. It is enabled only while the
     * service plays this playlist. Max is the duration, a position of -1 shows 0, and a duration
     * of -1 shows 0:00. The once-per-second updater starts if playing, and user drags seek only
     * while this playlist is active.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isCurrentPlaylistActive()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {

                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser && audioService != null) {

                            if (isCurrentPlaylistActive()) {

                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Swaps the play and pause buttons to match the service.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {

                seekBar.setEnabled(false);
            }
        }
    }

    private void setTrackTitle(String title) {

        // Stored before the view lookup so the text is kept even when the view is not found.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void showToast(String message) {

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
     * SHUFFLE uses the active colour; anything else restores the icon with the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {

            switch (mode) {

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the active colour,
     * and OFF or anything else uses the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {

            switch (mode) {

                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(Audio305508.this,
                            R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pause is visible only while playing on this playlist; in every other case play is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean isActive = isPlaying && isCurrentPlaylistActive();

        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            if (isActive) {

                playButton.setVisibility(View.GONE);
            }
            else {

                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            if (isActive) {

                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An empty title falls back to the URI, with no metadata or URL appended. With a title,
     * metadata are added in brackets followed by the URI when the item has a URL. For example,
     * title T, artist A, no album and year Y give "T (A, Y)" before it goes into the listening_to
     * string.
     */
    private String getNowPlayingText(AudioItem item) {

        String songName = "";
        String id3Text = "";
        String urlText = "";

        if (item != null) {

            songName = item.title;

            if (songName == null || songName.length() <= 0) {

                if (item.uri != null && item.uri.length() > 0) {

                    songName = item.uri;
                }
                else {

                    songName = "";
                }
            }
            else {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {

                    id3Text = "(";

                    if (hasArtist) {

                        id3Text += artist;

                        if (hasAlbum) {

                            id3Text += ", " + album;
                        }

                        if (hasYear) {

                            id3Text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {

                        id3Text += album;

                        if (hasYear) {

                            id3Text += ", " + year;
                        }
                    }
                    else if (hasYear) {

                        id3Text += year;
                    }

                    id3Text += ")";
                }

                if (item.hasUrl()) {

                    urlText = item.uri;
                }
            }
        }

        String formattedStr = songName;

        if (id3Text.length() > 0) {

            formattedStr += " " + id3Text;
        }

        if (urlText.length() > 0) {

            if (formattedStr.length() > 0) {

                formattedStr += " ";
            }

            formattedStr += urlText;
        }

        return getString(R.string.listening_to, formattedStr);
    }

    /**
     * False for null and for the last URI that returned empty metadata.
     */
    private boolean isNewUrl(String url) {

        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * The first fully visible row is saved, 0 when none is, together with the playback state name
     * and current index; updateList scrolls back to the row.
     */
    private void saveListState() {

        if (layoutManager != null) {

            int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (lastIndex == -1) {

                lastIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putInt("listIndex", lastIndex);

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
     * Clears the fetch state, then does the UI work in a posted runnable: removes the progress
     * dialog, fills the fields and opens dialog 2. Non-empty stream metadata add the song title
     * under the track title and build the status and listener lines. After empty metadata for a
     * new URI, that URI is remembered so the next request skips the fetch.
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {

        final AudioItem item2 = item;
        final TrackMetadata metadata2 = metadata;

        trackInfoTask = null;
        trackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(3);

                    // The empty sentinel is compared by identity, so only the
                    // TrackMetadata.empty() instance counts as no metadata.
                    if (metadata2 != null && metadata2 != TrackMetadata.empty()) {

                        String lineSeparator = System.getProperty("line.separator");

                        if (metadata2.getSongTitle().length() > 0) {

                            trackInfoTitle = item2.title + lineSeparator +
                                    lineSeparator + metadata2.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item2.title;
                        }

                        StringBuilder builder = new StringBuilder();

                        builder.append( (metadata2.status != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline) ).append(lineSeparator);

                        builder.append(getString(R.string.metadata_current_listeners, metadata2.currentListeners,
                                metadata2.uniqueListeners)).append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, metadata2.peakListeners)).append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, metadata2.maxListeners)).append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, metadata2.bitrate));

                        trackInfoShoutcast = builder.toString();
                    }
                    else {

                        trackInfoTitle = item2.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item2.description;

                    trackInfoScrollY = 0;  // Scroll to top

                    showingTrackInfo = true;

                    Audio305508.this.showDialog(2);

                    if ((metadata2 == null || metadata2 == TrackMetadata.empty()) && isNewUrl(item2.uri)) {
                        lastBadHtml = item2.uri;
                    }
                }
            });
        }
    }
}
