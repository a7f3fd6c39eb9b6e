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
 * Besides View clicks, the activity receives the row click and row context-menu callbacks of
 * PlaylistAdapter. refreshPlaylistView passes this activity as both listeners when it creates the
 * adapter, so the positions that reach onItemClick and onCreateTrackContextMenu are used directly
 * as playlist indexes.
 */
public class Audio305668 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Static, so every instance of this screen shares one helper; only isParentReachable uses it.
     */
    private static ParentChecker activityHelper = new ParentChecker();
    /**
     * Set true when the activity hands over a non-configuration instance and set back to false in
     * onPause.
     */
    private boolean retainingConfig;
    
    protected RecyclerView listView;

    protected LinearLayoutManager layoutManager;

    /**
     * True only when onCreate ran without saved state. Whichever of onServiceConnected and
     * refreshPlaylistView first has both a playlist and a bound service may start track 0, and
     * then clears the flag so the auto-start happens at most once.
     */
    private boolean needInitialLoad;
    private SeekBar seekBar;

    private static boolean firstRun = true;
    
    private View trackInfoView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    private int toolbarColor;
    private MenuItem refreshMenuItem;
    /**
     * Default tint for the control buttons until applyThemeColors replaces it with a theme or
     * toolbar swatch color.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors derives
     * it from the toolbar theme and activeColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * The last text passed to setTrackTitle. It is saved and restored with the instance state and
     * is compared with the no_track string before the title is cleared.
     */
    private String statusText;
    /**
     * -1 means not resolved yet. onCreate fills it once, and the share action in the context menu
     * reads it when it needs a fallback title.
     */
    int defaultTitleResId = -1;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Menu code of a sound request waiting on a permission: 1 is ringtone, 2 is notification and 3
     * is alarm. -1 means nothing is pending. It survives the rationale dialog, the runtime
     * permission prompt and the system write-settings screen.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting to become a sound, or -1. It is set and cleared together
     * with pendingRequestCode.
     */
    private int pendingItemId = -1;
    /**
     * True between a bindService call and the connection callback. onStart checks it so it never
     * binds twice, and onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Loaded from PodcastPreferences in onStart on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int lastRotation = -1;
    private boolean blinkOn = false;
    /**
     * Created with the activity, so the runnables posted to it run on the UI thread. That is where
     * dialogs are swapped after a track-info fetch.
     */
    private final Handler handler = new Handler();
    /**
     * Whether the track arrays describe a playlist the manager has to expand. It decides whether
     * onStop saves the playlist to a file and whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * A request to show refresh progress that arrived before the options menu existed.
     * onCreateOptionsMenu acts on it once the refresh item is available.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh item stays in the options menu. It is saved across rotation together
     * with refreshPending.
     */
    private boolean refreshVisible;
    
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheLoader cacheDownloader;
    private PlaylistCacheTask cacheCheckTask;
    
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    
    private Toast toast = null;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    
    /**
     * True while the track info dialog (id 2) is meant to be visible. The dialog's OK and cancel
     * handlers set it back to false.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo fields hold the text that onPrepareDialog puts into the info dialog. They are
     * saved in onSaveInstanceState so the dialog can be rebuilt after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured on save and restored
     * by a posted scrollTo.
     */
    int trackInfoScrollY;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while the progress dialog (id 3) is up.
     * onPrepareDialog reads it to choose and start a fetch task.
     */
    AudioItem pendingTrack;
    /**
     * The fetch that is running. Cancelling the progress dialog, a finished fetch or onDestroy
     * cancels it or clears it.
     */
    TrackInfoTask infoTask;
    /**
     * The uri of the last live stream whose fetch gave no metadata. isDifferentFromLastHtml
     * compares against it, so reopening info for that same stream shows an empty dialog at once
     * and skips the fetch.
     */
    volatile String lastBadHtml;
    
    /**
     * Builds the share text for one item as title, then artist, album and year in parentheses,
     * then the uri if the item has a url. Example: title "A", artist "B", no album and year "2000"
     * give "A (B, 2000)". With no title the text is just the uri, and the result is always wrapped
     * in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem currentAudioItem) {
        String nowPlayingText = "";
        
        // A null item leaves the text empty, so the caller gets listening_to formatted with "".
        if ((currentAudioItem != null)) {
            String title = currentAudioItem.title;
            if ((title != null) && (title.length() > 0)) {
                nowPlayingText = title;
                String artist = currentAudioItem.artist;
                String album = currentAudioItem.album;
                String year = currentAudioItem.year;
                
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                
                // The parentheses appear only when at least one of the three fields is non-empty,
                // and commas go only between fields that are present. Album "X" alone gives "
                // (X)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            nowPlayingText += album;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                nowPlayingText += year;
                            }
                        }
                    }
                    nowPlayingText += ")";
                }
                
                // The uri is added after the title part with a single space between them. In this
                // branch the title part is non-empty, so the length check always finds text to
                // separate.
                if (currentAudioItem.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentAudioItem.uri;
                }
            }
            else {
                // No title. Show remote URL.
                String uri = currentAudioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = currentAudioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305668_activity_title);
    }
    
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Reads the parent class names from a resource array and does not compute them.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes this activity and "material" to the shared static helper; the answer depends only on
     * that helper.
     */
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Starts playing the track at the specified index in the audio service.
     * 
     * @param index - The zero-based index of the track to start playing.
     */
    private void playTrackAt(int index) {
        // The playlist's current index moves first, so the playlist handed to the service below
        // already points at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        
        // Get the current item.
        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = adapter.getItem(index);
        }
        
        if ((trackItem != null) && (audioService != null)) {
            // The service is given this activity's playlist with auto-play off, and the track to
            // play travels as the TRACK_INDEX extra of the play intent.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            
            // Ask the service to play the track at this index.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBarState fetch it again and
            // write the service's now-playing text into it.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind it, and
            // onServiceConnected refreshes the seek bar. Otherwise the seek bar is refreshed right
            // away.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBarState();
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the system write-settings screen opened by
        // requestWriteSettingsPermission. The result code is ignored, and the permission is
        // checked again directly.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                // When the permission is now granted and a sound request is pending, that request
                // continues to the storage-permission step. A denial clears the pending request.
                if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
                    ensureStorageAndSetSound(pendingRequestCode, pendingItemId);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music control buttons by view id. Play, pause and stop act only through
     * intents to a bound service, so while audioService is null those taps do nothing.
     */
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Hand this playlist to the service and play its current track.
                if (audioService != null) {
                    // Play gives the service this playlist and starts the playlist's current index
                    // (0 when there is no playlist) with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // If the playlist is playing, use the player's PREVIOUS action.
                // If the playlist is not playing, tell the playlist to select the previous track.
                if (isCurrentPlaylistPlaying()) {
                    // isCurrentPlaylistPlaying returned true, so audioService is non-null here.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // Without a service on this playlist, only the local selection moves, and
                        // the adapter is redrawn to show the new current row.
                        playlist.previous();
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                // If the playlist is playing, use the player's NEXT action.
                // If the playlist is not playing, tell the playlist to select the next track.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // MANUAL is passed as the reason for advancing, which separates this step
                        // from an advance made by the player.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the mode stored in
                // preferences, not on the playlist's own field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, and each
                // step shows its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                        
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first, so the layout with the music_controls stub, the recycler and
        // the toolbar exists before any findViewById below.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305668_activity_title);
        boolean hasSavedState = (savedInstanceState != null);

        // With View.NO_ID the inflated root keeps the ID from its own layout file instead of
        // taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after the stub has been inflated, so views that come from
        // music_controls can be found. Every lookup tolerates a missing view.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        
        // The recycler is not checked for null. The layout must contain R.id.recycler or onCreate
        // fails here.
        listView = (RecyclerView) findViewById(R.id.recycler);
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        // Resolved only while still at -1, so a value already set is kept.
        if (defaultTitleResId == -1) {
            defaultTitleResId = ColorResolver.resolve(this);
        }

        // Starts as "there is saved state" and, inside the branch, narrows to whether a track-info
        // fetch was pending or the info dialog was showing. The load request below uses it for its
        // maximum age.
        boolean hasTrackInfo = hasSavedState;
        if (hasSavedState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = (pendingTrack != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // The status text is put back on the title view before the services reconnect, so the
            // title does not stay blank until the first broadcast.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh flags are restored so that a refresh interrupted by rotation shows its
            // progress again once the menu is rebuilt.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Without saved state the first track is started once the playlist is ready.
        needInitialLoad = (savedInstanceState == null);
        
        // Only when the manager is not already loading does this screen decide how to get its
        // playlist. Otherwise a load is in progress and its broadcast is awaited.
        if (Audio305668_PlaylistManager.isLoading(this) == false) {
            // Expandability is decided from the track types and the track files arrays. Only an
            // expandable playlist goes through the manager and a saved file.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio305668_track_types,
                R.array.Audio305668_track_files);
            if (playlistExpandable) {
                refreshVisible = true;
                
                // The playlist is expandable: ask the playlist manager to load the saved file,
                // accepting one up to a day old unless track info is being shown.
                long maxAge = (hasTrackInfo || showingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                // maxAge is one day. It is 0 whenever
                // track info was saved in the bundle. The file name must match savePlaylistToFile
                // and expandPlaylist.
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305668.PlaylistManager.action.LOAD", null, this, Audio305668_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305668_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }
            else {
                // The playlist is not expandable.
                // Load track info from resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio305668/playlist_788346_504518_305668";
                builder = builder.addTracks(
                    this,
                    R.array.Audio305668_track_files,
                    R.array.Audio305668_track_titles,
                    R.array.Audio305668_track_descriptions,
                    R.array.Audio305668_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                // The adapter is installed at once. If the service is already bound by now, the
                // first track may also be started from here.
                refreshPlaylistView();
            }
        }
        else {
            // While a load is in progress, the flags are recomputed only on a fresh start, because
            // after a rotation they were already restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio305668_track_types,
                    R.array.Audio305668_track_files);
                refreshVisible = playlistExpandable;
            }

            if (Audio305668_PlaylistManager.isExpanding(this)) {
                // The playlist manager is already expanding the playlist.
                showRefreshAction();
            }
        }
        findViewById(R.id.contentAdLayout);
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.initialize();

        // The rotation at creation time is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        // -1 asks applyThemeColors to take the active color from the toolbar theme.
        // onToolbarSwatchReady can recolor everything later with a swatch color.
        applyThemeColors(-1);
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being handed over to a new one. onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * True whenever the bound service holds a playlist that isSameAs this one, whether it is
     * playing, paused or stopped. Most controls use it to decide whether to address the service or
     * only the local playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 shows track info. Its content view is kept in trackInfoView so
            // onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                    .create();
                break;
            }
            
            // Dialog 3 is an indeterminate progress dialog shown while track info is fetched.
            // onPrepareDialog starts the actual fetch.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling stops the fetch and forgets the track. The dialog is removed
                    // rather than dismissed, so the next showDialog(3) builds it again. This
                    // happens only when a task exists.
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is visible, the share item is forced onto the toolbar with the share icon.
        // Otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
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
        
        // The refresh item is kept and remembered so showRefreshAction can expand it. A refresh
        // requested before the menu existed is acted on now.
        if (refreshVisible) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        }
        else {
            // Dropping the reference makes showRefreshAction fall back to setting refreshPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    protected void onDestroy() {
        // The superclass runs first. Any track-info fetch still running is then cancelled and the
        // service reference is dropped; unbinding was already done in onStop.
        super.onDestroy();
        
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        
        pendingTrack = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The repeat items act only when a playlist exists and are then marked handled. Items left
        // unhandled fall through to the superclass below.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            
            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            
            // Stop sends the service's stop action when bound and counts as handled either way.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share: {
                String text = "";
                
                // A service with a track is preferred: its now-playing text is used unless it is
                // empty or the no_track placeholder, and the current item's uri is appended after
                // a space.
                if ((audioService != null) && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if ((currentTitle != null) && (currentTitle.length() > 0) && !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }
                    
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if ((currentAudioItem != null) && currentAudioItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentAudioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    final AudioItem currentAudioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentAudioItem);
                }

                // Apply default title if none was chosen so far.
                String nowPlayingText = text;
                // The activity title is used only when neither source produced any text.
                if (text.length() == 0) {
                    String defaultTitleStr = getString(R.string.Audio305668_activity_title);
                    nowPlayingText = getString(R.string.listening_to, defaultTitleStr);
                }
                
                // A plain-text ACTION_SEND lets the system offer any app that accepts shared text.
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                
                handled = true;
                break;
            }
        }
        
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Saving the list position here covers every way of leaving the screen, including
        // rotation.
        saveListPosition();
        
        retainingConfig = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section (artist, album, year, stream status, description) shows its
        // heading, divider and text only when its value is non-empty, and hides all three
        // otherwise. The title row instead falls back to a "no title" string.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View headingLabel = trackInfoView.findViewById(R.id.artist_heading);
                View dividerView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingLabel != null) headingLabel.setVisibility(View.VISIBLE);
                    if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingLabel != null) headingLabel.setVisibility(View.GONE);
                    if (dividerView != null) dividerView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                headingLabel = trackInfoView.findViewById(R.id.album_heading);
                dividerView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingLabel != null) headingLabel.setVisibility(View.VISIBLE);
                    if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingLabel != null) headingLabel.setVisibility(View.GONE);
                    if (dividerView != null) dividerView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                headingLabel = trackInfoView.findViewById(R.id.year_heading);
                dividerView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingLabel != null) headingLabel.setVisibility(View.VISIBLE);
                    if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingLabel != null) headingLabel.setVisibility(View.GONE);
                    if (dividerView != null) dividerView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                headingLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingLabel != null) headingLabel.setVisibility(View.VISIBLE);
                    if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingLabel != null) headingLabel.setVisibility(View.GONE);
                    if (dividerView != null) dividerView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                headingLabel = trackInfoView.findViewById(R.id.description_heading);
                dividerView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingLabel != null) headingLabel.setVisibility(View.VISIBLE);
                    if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        
                        ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        
                        if (scroll != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // new text. Otherwise the scroll view would have no height to scroll
                            // within yet.
                            scroll.post(new Runnable() {
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingLabel != null) headingLabel.setVisibility(View.GONE);
                    if (dividerView != null) dividerView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts a fetch every time it is prepared. The kind of task depends on
            // whether the track is a live stream, a bundled asset or a file or remote uri.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A stream that recently gave no metadata is not fetched again. It goes
                    // straight to an empty info dialog.
                    if (isDifferentFromLastHtml(track.uri)) {
                        pendingTrack = track;
                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new RemoteInfoCallback(this, track));
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{track.uri});
                    }
                    else {
                        showTrackInfoDialog(track, TrackMetadata.empty());
                    }
                }
                else {
                    pendingTrack = track;
                    TrackInfoListener listener = new TrackInfoHandler(this, track);
                    
                    if (track.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String assetFilePath = track.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". A null
                            // or empty folder leaves the uri as it is.
                            String playlistFolder = (playlist != null) ? playlist.folder : null;
                            if ((playlistFolder != null) && !"".equals(playlistFolder)) {
                                assetFilePath = playlistFolder + "/" + assetFilePath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilePath)});
                        }
                        catch (IOException e) {
                            // Couldn't get file descriptor for audio asset.
                            e.printStackTrace();
                            // On an open failure the fetch state is cleared, and a posted runnable
                            // swaps the progress dialog for an empty info dialog. It is posted so
                            // the swap happens after this prepare call returns.
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfoDialog(track, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Tracks that are neither streams nor assets are read from their uri by
                        // RemoteTrackInfoTask.
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{track.uri});
                    }
                }
            }
            else {
                // Nothing is pending (for example, the fetch was cancelled), so the progress
                // dialog is removed on a later pass through the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked items in the shuffle and repeat sub-menus mirror the modes stored in
        // preferences each time the menu is shown.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                MenuItem menuItem = shuffleSubMenu.findItem(shuffleItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatSubMenu = repeatModeMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId;
                // Any repeat mode other than ALL_TRACKS and ONE_TRACK checks the "off" item.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatSubMenu.findItem(repeatItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            } 
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        // The request codes are the menu codes that ensureStorageAndSetSound passed to
        // requestPermissions: 1 ringtone, 2 notification, 3 alarm. Each is mapped to its
        // RingtoneManager type here, and a denial sets nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        // The pending request is cleared after any permission result, whether it was granted,
        // denied or came from another request code.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The pending track is saved only while a fetch is in progress, so onCreate can tell
        // whether track info was in use. The keys written here must match the ones read back in
        // onCreate.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is captured only while it is showing. Otherwise the last
        // stored value is kept in the field, but it is not written to the bundle.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        
        // The refresh flags and expandability are saved so onCreate and onCreateOptionsMenu can
        // rebuild the refresh state after rotation.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshVisible);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Load the player preferences.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        // The binding intent carries the START action and player type 0. serviceBinding is set
        // before binding, so a second onStart before the callback does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            
            Intent playerIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService's result is stored directly, so cacheBound stays false when the service
            // cannot be bound. In that case onStop does not try to unbind it.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so there is one registration per start.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305668.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305668.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305668.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the seek bar from whatever service reference is held now. A fresh binding
        // refreshes it again in onServiceConnected.
        updateSeekBarState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // An expandable playlist is handed to the manager to be saved unless a save is already
        // running.
        if (playlistExpandable) {
            if (!Audio305668_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }
        
        // Cancel the last cache task.
        if (cacheCheckTask != null) {
            // Cancelling the cache check stops its loop between items, and onPostExecute then
            // skips the adapter refresh.
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        
        // Unbinds whenever a binding was requested, even if the callback never arrived. Both flags
        // are cleared so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Dropping the cached seek bar ends the progressUpdater chain, which checks seekBar before
        // rescheduling. Dropping the title view makes the next updateSeekBarState write the title
        // again.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected starts the blinking again after the restart when playback is paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // The time text is left visible so a stopped blink cannot leave it hidden.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBgColor, int swatchTextColor) {
        // -1 means the swatch has no background color. In that case only the text color is
        // applied.
        if (swatchBgColor != -1) {
            toolbarColor = swatchBgColor;
            
            // Music controls
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    void showTrackInfoDialog(final AudioItem track, final TrackMetadata info) {
        // Clears the fetch state at once, then does the dialog work on the handler so it runs on
        // the UI thread and after any dialog callback that is in progress.
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // The fields are filled and showingTrackInfo is set before showDialog(2),
                    // because onPrepareDialog fills the view only when that flag is true.
                    fillTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that gave no metadata is remembered, so reopening its info
                    // skips the fetch. TrackMetadata.empty() is compared by identity.
                    if ((info == null || info == TrackMetadata.empty()) && track.type.isLiveStream() && isDifferentFromLastHtml(track.uri)) {
                        lastBadHtml = track.uri;
                    }
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem track, TrackMetadata info) {
        // With real metadata, the title gets the stream's current song after two line separators,
        // and a five-line status block is built. Example: a song "S" on track "T" gives "T", a
        // blank line, then "S".
        if ((info != null) && (info != TrackMetadata.empty())) {
            // Format the values for the dialog.
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else {
                trackInfoTitle = track.title;
            }
            
            // The block lists online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, one per line. A status of 0 means offline.
            trackInfoShoutcast =
                ((info.status != 0) ? getString(R.string.metadata_status_online) :
                 getString(R.string.metadata_status_offline)) +
                lineSeparator + getString(R.string.metadata_current_listeners,
                                          info.currentListeners,
                                          info.uniqueListeners) +
                lineSeparator + getString(R.string.metadata_peak_listeners,
                                          info.peakListeners) +
                lineSeparator + getString(R.string.metadata_max_listeners,
                                          info.maxListeners) +
                lineSeparator + getString(R.string.metadata_bitrate,
                                          info.bitrate);
        }
        else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }
        
        // Artist, album and year are cleared on every call, so their sections are hidden in the
        // dialog. The description always comes from the track itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        
        // Apply the shuffle mode to the local playlist.
        if (playlist != null) {
            // The local playlist takes the new mode and is reshuffled each time SHUFFLE is
            // applied.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        // Apply the shuffle mode to the audio service playlist.
        Playlist servicePlaylist = null;
        
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the local
                // list's order, or when there is no local list. A list whose order already matches
                // the local one is not shuffled a second time.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the button UI.
        updateShuffleButton(shuffleMode);
        
        // Save the shuffle mode in preferences.
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // The enum name is stored so getShuffleMode can read it back with valueOf. commit
                // writes it synchronously before the toast.
                String shuffleName = shuffleMode.name();
                prefsEditor.putString("PLAYLIST_MODE", shuffleName);
                prefsEditor.commit();
            }
        }

        // Toast the new shuffle mode to the user.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }
    
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                // SEQUENTIAL and any other mode reset the icon and use the inactive tint. SHUFFLE
                // only changes the tint and keeps the current icon.
                case SEQUENTIAL:
                    // Show the shuffle image tinted with the inactive color.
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
    
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Apply the repeat mode to the audio service and local playlist.
        if (audioService != null) {
            // Repeat is pushed to the service through its setter, while the local playlist's field
            // is set directly. Both end up with the same mode.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        // Update the button UI.
        updateRepeatButton(repeatMode);
        
        // Save the repeat mode in preferences.
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                String repeatName = repeatMode.name();
                prefsEdit.putString("REPEAT_MODE", repeatName);
                prefsEdit.commit();
            }
        }
        
        // Toast the new repeat mode to the user.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }
    
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK shows the repeat-one icon, ALL_TRACKS shows the plain repeat icon, and
            // both end tinted with activeColor. OFF and any other value show the plain icon in
            // inactiveColor.
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            
                case OFF:
                    // Change button image back to repeat art any time off is selected.
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button appears only when the service is playing and is on this screen's
        // playlist. Playback of another playlist leaves this screen showing play.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Exactly one of play and pause is visible after each call, provided both views exist.
        if (playButton != null) {
            if (isPlaying) {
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
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private boolean isDifferentFromLastHtml(String uri) {
        // A null uri counts as not different, so a fetch is never started for a stream without a
        // uri.
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // One Toast is created lazily and reused, and each call replaces its text. Empty or
            // null text shows nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    private void applyThemeColors(int color) {
        // With -1, the active color comes from the primary color of the toolbar theme when that
        // attribute resolves. Otherwise the current activeColor is kept. Any other value is taken
        // as the color itself.
        if (color == -1) {
            // No color given: take the "active" color from the toolbar theme.
            int materialAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            boolean useThemeActiveColor = (materialAttr != 0);
            if (useThemeActiveColor) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, materialAttr));
            }
        }
        else {
            activeColor = color;
        }
        
        // The "inactive" color is derived from the toolbar theme and the active color.
        inactiveColor = activeColor;
        int materialAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (materialAttr != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, materialAttr), activeColor);
        }
        
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators start inactive here. updateShuffleButton and
        // updateRepeatButton retint them to match their modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }
    
    private boolean canWriteSystemSettings() {
        // On API 23 and later, writing system sound settings needs the user-granted write-settings
        // permission. Below that level the check returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present. Only a phone type of NONE counts
        // as a device without it.
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }
        
    private void setTrackAsSound(int trackIndex, int toneType) {
        // The checks run in order: external storage mounted, playlist present, index valid, track
        // not a live stream, and telephony present for a ringtone. Each failure shows its own
        // toast.
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                
                if (audioItem != null) {
                    
                    // If the track is a stream then can't use it for setting the sound.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(toneType)), Toast.LENGTH_LONG).show();
                    }
                    else if ((hasTelephony() == false) && (toneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Without telephony a ringtone can't be set.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Call a service to set the sound in the background.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", toneType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(toneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        // The text views are looked up once and then cached. onStop does not clear these two
        // fields.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    private void ensureStorageAndSetSound(final int toneType, final int trackIndex) {
        // The request is recorded first so every later path (rationale dialog, runtime prompt,
        // permission result) knows which track and which sound type to use.
        pendingRequestCode = toneType;
        pendingItemId = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android advises showing a rationale, the rationale dialog comes first. Its OK
            // button requests the permission with the pending menu code as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio305668.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // Without a rationale, the permission is requested directly, with the menu code as
                // the request code that onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, toneType);
            }
        }
        else {
            // Already granted: the menu codes 1, 2 and 3 map to the ringtone, notification and
            // alarm types of RingtoneManager. The codes are not those types themselves, because
            // the alarm type is 4.
            switch (toneType) {
                case 1:
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }
    
    /**
     * Callers pass only RingtoneManager type values. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int toneType) {
        String soundTypeName;
        
        switch (toneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
                
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw(new IllegalArgumentException("Invalid type: " + toneType));
        }
        
        return soundTypeName;
    }
    
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which value.
        // Cancelling by back or outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The service is bound; get its instance from the binder.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The binder carries a reference to the service instance, which becomes the direct
            // handle for all later calls.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBarState();
            
            AudioService.PlaybackState state = audioService.getState();
            boolean isPaused = (state == AudioService.PlaybackState.Paused);
            
            // If the service is paused at connection time, the time display starts blinking at
            // once, without waiting for a state broadcast.
            if (isPaused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // When the service holds a non-empty copy of this same playlist, the activity
                // adopts the service's object, so the current index and state are shared. The
                // adapter is switched to that object too.
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                	
                // The first track is auto-started from here only when the playlist was ready
                // before the service connected. If the service connects first, refreshPlaylistView
                // does it when the playlist arrives. Either path clears needInitialLoad, so this
                // happens at most once per fresh start.
                // As in refreshPlaylistView, a service playing or paused on this same playlist is left alone.
                if (needInitialLoad) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    needInitialLoad = false;
                }
            }
            
            // The indicators reflect the modes stored in preferences, whatever the service's own
            // modes are.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The service is bound; get its instance from the binder.
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            // The cache service is switched to the cache file of this screen as soon as it
            // connects. The file name is distinct to this playlist screen.
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            
            // Switch to the cache for this content.
            cacheService.switchCache("Audio305668_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The downloader and the service reference are dropped together, because both depend
            // on the connection.
            cacheDownloader = null;
            cacheService = null;
        }
    };

    // Blinks the current time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows the text when blinkOn is set and hides it otherwise, then flips
                // the flag. The display therefore alternates between visible and invisible.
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
    
    private void updateSeekBarState() {
        // The seek bar is looked up again on every call, because onStop clears the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean seekBarChangeable = false;
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    seekBarChangeable = true;
                }
            }
            // Seeking is enabled only while the service is on this playlist. A service on another
            // playlist leaves the bar disabled.
            if (seekBarChangeable) {
                seekBar.setEnabled(true);
                
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when the cached title view was cleared, so a title
                    // from a broadcast is not overwritten on later calls.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int position = audioService.getPosition();
                    // A position or duration of -1 from the service is shown as "0:00". Any other
                    // value is formatted by TimeFormatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // While playing, progressUpdater is scheduled one second ahead. It keeps
                    // rescheduling itself for as long as playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the service, and only when it is on this
                        // playlist. Progress set by code does not reach seekTo.
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs once a second. It stops rescheduling when the service stops playing or once
            // onStop has cleared seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the title view is missing, so the text still reaches the
        // saved instance state.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored. Any other position plays that track.
        if (position >= 0) {
            playTrackAt(position);
            
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The context menu encodes the action in the group id and the track position in the item
        // id. onContextItemSelected reads both back.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // Track info is offered only for an existing item, and the item's title
                    // becomes the menu header. Otherwise a generic header is used.
                    menu.setHeaderTitle(item.title);
                    
                    // Track info.
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Show the Set As Ringtone item only if the phone has telephony.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                
                if (notificationMenuEnabled) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                
                if (shareMenuEnabled) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        
        // Get the selected track index, which the context menu ID is set to when the menu is created.
        int trackIndex = item.getItemId();
        // An item id of -1 carries no track index and goes straight to the superclass.
        if (trackIndex != -1) {
            switch(item.getGroupId()) {
                case 6: { // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            boolean isStream = audioItem.type.isLiveStream();
                            
                            // Save the track whose properties should be read by the dialog and displayed.
                            pendingTrack = audioItem;
                            
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                
                case 11: { // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Don't allow download of stream URIs.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            
                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                }
                
                case 4: { // Share
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                
                                // Apply default title if none was chosen so far.
                                if (nowPlayingText.length() == 0) {
                                    String defaultTitleStr = ColorResolver.resolve(this, defaultTitleResId);
                                    nowPlayingText = getString(R.string.listening_to, defaultTitleStr);
                                }
                                
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                    
                    handled = true;
                    break;
                }
                
                // The sound actions first check the write-settings permission, then the storage
                // permission. Each check may show a dialog, and the request resumes from
                // onActivityResult or onRequestPermissionsResult.
                case 2: { // Set as notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            ensureStorageAndSetSound(2, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                
                case 3: { // Set as alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            ensureStorageAndSetSound(3, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                
                case 1: { // Set as ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            ensureStorageAndSetSound(1, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                }

                case 14: { // Play
                    playTrackAt(trackIndex);
                    
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }

                case 15: { // Load
                    playTrackAt(trackIndex);
                    
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }

                case 16: { // Pause
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop act only when the chosen row is the current track of the
                        // service's copy of this playlist.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                }

                case 17: { // Stop
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                }

                case 18: { // Seek to start
                    if ((audioService != null) && (playlist != null)) {
                        boolean didSomething = false;
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // For the current track, playback is also sought to 0. In both cases the
                        // cached item's size for that uri is set to 0, and the list is redrawn
                        // only when one of the two branches did something.
                        if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String fromUri = playlist.getUri(trackIndex);
                                cacheService.setItemSize(fromUri, 0);
                            }
                            didSomething = true;
                        }
                        else if (cacheService != null) {
                            String fromUri = playlist.getUri(trackIndex);
                            cacheService.setItemSize(fromUri, 0);
                            didSomething = true;
                        }
                        if (didSomething) {
                            final RecyclerView.Adapter adapter = listView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case 19: { // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletion goes through the bound cache service when there is one, and
                            // otherwise through a DELETE intent that starts the service.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case 13: { // Cancel download
                    // Cancelling a download needs a bound cache service. Without one the request
                    // is dropped but still counts as handled.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                
                case 12: { // Download without playing
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Don't allow download of stream URIs.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Same as the download-and-play case, except that the last
                                // argument and the AUTOPLAY extra are false.
                                cacheService.downloadItem(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }

    private void refreshPlaylistView() {
        if (listView != null) {
            // The adapter is created once, with this activity as click and context-menu listener.
            // Later calls only swap in the current playlist.
            if (listView.getAdapter() == null) {
                listView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305668));
            }
            else {
                PlaylistAdapter audioItemListAdapter = (PlaylistAdapter)listView.getAdapter();
                if (audioItemListAdapter != null) {
                    audioItemListAdapter.setPlaylist(playlist);
                }
            }
            
            int index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // The scroll position comes from the activity's private preferences that
                // saveListPosition writes. It is 0 when nothing was saved.
                index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            
            // The first track is auto-started only when the service is stopped, or paused on a
            // different playlist. Example: a service paused on this same playlist, or playing
            // another one, is left as it is. The flag is cleared here only when the service was
            // available.
            if (needInitialLoad && (playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                boolean isStopped = (audioService.isStopped());
                boolean isPaused = (audioService.isPaused() && !isSamePlaylist);
                if (isStopped || isPaused) {
                    playTrackAt(0);
                }
                needInitialLoad = false;
            }
        }
    }

    private void expandPlaylist() {
        // Start background service for playlist manager to expand the playlist.
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305668.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305668_PlaylistManager.class);
        
        // The manager gets an empty shell playlist carrying the id, source, modes and owner, and
        // fills it from the resource arrays named in the extras.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio305668/playlist_788346_504518_305668";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio305668_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305668_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305668_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305668_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305668_track_types);

        // The same file name is used by the load in onCreate and by savePlaylistToFile, so an
        // expanded playlist is found on the next load.
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305668_playlist.json");
        
        // Have the playlist manager save the expanded playlist to file.
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        // The refresh progress stays visible until PLAYLIST_EXPANDED, or an ERROR with status
        // ERROR_EXPANDING, hides it.
        showRefreshAction();
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // SEQUENTIAL is the default when nothing is stored. valueOf throws
            // IllegalArgumentException if the stored name is not a constant of the enum.
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        
        // The playlist and service fallbacks apply only when no preferences object is returned.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }
    
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // OFF is the default when nothing is stored. The name is parsed with valueOf, just as
            // for shuffle.
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }
        
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }

    private void requestWriteSettingsPermission(final int toneType, final int trackIndex) {
        // The request is recorded before the dialog, so onActivityResult can resume it with the
        // same menu code and track.
        pendingRequestCode = toneType;
        pendingItemId = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The system screen opens for this app's package. Its return is handled in
                        // onActivityResult under request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void showRefreshAction() {
        // Expanding the refresh item's action view shows the progress. Before the menu exists,
        // only refreshPending is set, and onCreateOptionsMenu does the expansion later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clears any pending request, so a rebuilt menu does not show progress again.
        refreshPending = false;
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305668.PlaylistManager.action.SAVE", null, this, Audio305668_PlaylistManager.class);

        String filePathStr = "Audio305668_playlist.json";
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filePathStr);
        
        // The playlist is handed over through the manager's static slot before the service starts,
        // because the intent carries only the file name.
        Audio305668_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when no row is fully visible. The
            // playlist's playback state name and current index are stored with it.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current
     * track selected when the service holds another copy of the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list matches this screen's current playlist, no index is
                // moved. Callers set the playlist field to newPlaylist just before calling, so
                // this compares against the new list.
                if (!servicePlaylist.matches(playlist)) {
                    // A service on a different playlist is not touched at all. The method returns
                    // before handing anything over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index does not point at the item it is actually playing,
                    // the item is searched for in the new list, first as an item and then by uri.
                    // Example: a track at index 4 in the old list found at index 6 in the expanded
                    // one makes 6 current.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            index = newPlaylist.indexOf(serviceTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // A service with no playlist simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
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
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // PLAYLIST_LOADED: whether the service gets the new list afterwards is decided before
            // the playlist field is replaced, by checking whether the service had no playlist or
            // was on the old one.
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should be given the loaded playlist afterwards.
                boolean isPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                // Modes stored in preferences override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                // Get the new, loaded playlist.
                Playlist activityList = Audio305668_PlaylistManager.getCurrentPlaylist();
                if (activityList != null) {
                    playlist = activityList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    
                    // Update the button UI.
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    
                    // The loaded playlist is written back to its file right away.
                    savePlaylistToFile();
                    
                    // The service is given the list again when it had no playlist or was on the
                    // old one.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                    updateSeekBarState();
                    
                    // Blink the time display if this playlist is paused.
                    if ((audioService != null) && isCurrentPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded; start expanding the playlist.
                expandPlaylist();
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service should be given the expanded playlist afterwards.
                boolean isPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                // Get the expanded playlist.
                Playlist activityList = Audio305668_PlaylistManager.getCurrentPlaylist();
                if (activityList != null) {
                    playlist = activityList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    
                    // Update the button UI.
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                // Stop showing the refresh progress.
                hideRefreshAction();
            }
            else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305668.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Stop showing the refresh progress when expanding failed.
                String statusStr = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Service broadcasts are applied only while the service is on this playlist.
            // Broadcasts about other playlists leave the screen unchanged.
            if (isCurrentPlaylistPlaying()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateStr = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    final int type = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // The state extra must be a constant name of PlaybackState. valueOf throws on
                    // a null or unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops any blinking
                        // and resets the time to zero before playback begins.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the seek bar and time, shows play, stops blinking and
                        // blanks the title unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing refreshes the seek bar, which also restarts the one-second
                            // progress updates.
                            updateSeekBarState();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    
                    // Every state change redraws the list so rows can show the new playback state.
                    final RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when it is missing.
                        int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. While the service is stopped,
                    // real text is replaced by "" unless the title already shows no_track.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        // While stopped, keep the title cleared.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)
                        && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // Error broadcasts put their message in the title line. A missing message
                    // leaves the title unchanged.
                    String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (nowPlayingText != null) {
                        setTrackTitle(nowPlayingText);
                    }
                }
            }
        }
    }
    
    /**
     * Background pass that brings cache entries in line with the playlist and the player. The
     * activity field must be assigned before execute, because doInBackground dereferences it on
     * the worker thread.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        Audio305668 activity;
        
        @Override
        protected Object doInBackground(Object... parms) {
            boolean itemChildsChanged = false;
            
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // See what items are cached that need to be made non-cached.
                boolean checkExternalStorage = CachePreferences.isCacheEnabled();
                boolean autoStartDownloads = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentServiceList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Off the service's playlist, the empty item is compared against, and the
                    // current-item branches below are skipped because isCurrentServiceList is
                    // false.
                    AudioItem currentItem = (isCurrentServiceList ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    // The loop checks for cancellation before each item, so cancelling from onStop
                    // ends it between items.
                    for (int index = 0; (index < size) && (isCancelled() == false); index++) {
                        final AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (!checkExternalStorage || (uri == null) || (uri.length() == 0) || !(new File(activity.cacheService.getFilePath(uri))).exists()) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        itemChildsChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when auto-download is on,
                                // and never for live streams or items that are not cacheable.
                                if (autoStartDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(audioItem.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // An item that is not the one being played goes back to stopped.
                                    if (!isCurrentServiceList || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        itemChildsChanged = true;
                                    }
                                }
                            }
                            if (isCurrentServiceList && isCurrentItem) {
                                // Mirror the service's playback state on the current item.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        itemChildsChanged = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        itemChildsChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    itemChildsChanged = true;
                                }
                            }
                        }
                    }
                }                    
                else {
                    // Without a bound player, only the completeness check runs. No status is
                    // changed.
                    int size = activity.playlist.size();
                    for (int index = 0; (index < size) && (isCancelled() == false); index++) {
                        final AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (!checkExternalStorage || (uri == null) || (uri.length() == 0) || !(new File(activity.cacheService.getFilePath(uri))).exists()) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        itemChildsChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // The Boolean tells onPostExecute whether any entry changed.
            return new Boolean(itemChildsChanged);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            boolean itemChildsChanged = (Boolean)result;
            // The list is redrawn only for a task that was not cancelled and changed something.
            if (isCancelled() == false) {
                if (itemChildsChanged && (activity.listView != null)) {
                    final RecyclerView.Adapter adapter = activity.listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
