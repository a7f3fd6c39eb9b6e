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
import java.lang.ref.WeakReference;

/**
 * Implements the click and context-menu listener interfaces of PlaylistAdapter; refreshList passes
 * this activity for those roles when it builds the adapter, so row taps reach onItemClick and long
 * presses reach onCreateTrackContextMenu.
 */
public class Audio305562 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener
{

    private static boolean firstLaunch = true;

    /**
     * Color.WHITE doubles as "not yet resolved": onCreate replaces it with ColorResolver.resolve,
     * and the same sentinel tells applyThemeColors to fall back to the toolbar theme.
     */
    int themeColor = Color.WHITE;

    /**
     * Pending context action and row, kept while the user passes through the write-settings screen
     * or the storage-permission prompt. A value of -1 in either means nothing is pending, and the
     * paths that finish or abandon the request put both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Set from Playlist.isExpandable on the track resource arrays. When true the playlist comes
     * from the playlist manager, a refresh action is offered, onStop saves the list to file and
     * onRestart refreshes ads. It is carried through saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Request codes 1 to 3 name both the chosen sound type and the runtime permission request, so
     * onRequestPermissionsResult can map the answer straight back to setAsSound; 50 identifies the
     * return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_SET_AS_RINGTONE = 1;
    private static final int REQUEST_SET_AS_NOTIFICATION = 2;
    private static final int REQUEST_SET_AS_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids encode the action while the item id carries the playlist position.
     * onCreateTrackContextMenu adds only the ringtone, notification, alarm, share and info groups;
     * onContextItemSelected also dispatches the download, cache, play, pause, stop, remove and
     * delete groups.
     */
    private static final int MENU_GROUP_RINGTONE_ITEM = 1;
    private static final int MENU_GROUP_NOTIFICATION_ITEM = 2;
    private static final int MENU_GROUP_ALARM_ITEM = 3;
    private static final int MENU_GROUP_SHARE_ITEM = 4;
    private static final int MENU_GROUP_INFO_ITEMS = 6;
    private static final int MENU_GROUP_DOWNLOAD_ITEM = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY_ITEM = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD_ITEM = 13;
    private static final int MENU_GROUP_PLAY_ITEM = 14;
    private static final int MENU_GROUP_PLAY_NEXT_ITEM = 15;
    private static final int MENU_GROUP_PAUSE_ITEM = 16;
    private static final int MENU_GROUP_STOP_ITEM = 17;
    private static final int MENU_GROUP_REMOVE_FROM_LIST_ITEM = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD_ITEM = 19;

    /**
     * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode; STREAM is only the value
     * before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialogs for
     * them, and any other id goes to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so one checker serves all instances; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Created lazily by showToast and then reused, so repeated shuffle or repeat toggles update
     * one Toast's text instead of building a new one each time.
     */
    private Toast toast = null;

    /**
     * View references found lazily by id; trackTitleView and seekBar are cleared in onStop (and
     * trackTitleView also in playTrack) so the next lookup fetches them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Last text put in the title view; saved as "StatusText" and restored in onCreate, and
     * compared with the no_track string when playback stops.
     */
    private String trackTitle;

    /**
     * Tint for active controls and for idle indicators; applyThemeColors recomputes both, and the
     * shuffle and repeat indicators pick one or the other by mode.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Set from the toolbar swatch's vibrant color and used as the music controls' background.
     */
    private int toolbarColor;

    /**
     * audioService comes from the binder in onServiceConnected and is dropped only in onDestroy.
     * serviceBinding is set when bindService is called and serviceBound once the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * cacheBound holds bindService's return value, so it is true from the bind call on, while
     * audioCacheService stays null until onServiceConnected; code that needs the cache service
     * checks the reference, not the flag.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheLoader cacheLoader;

    /**
     * Feature switches for the context menu entries and the options menu share item; all start
     * true and nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean optionsShareEnabled = true;

    /**
     * Visibility the time label takes on the blink timer's next tick; each tick applies it and
     * then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Blinks the current-time label while paused: each tick shows or hides currentTimeView and
     * flips blinkVisible, so starting from false the ticks go hide, show, hide and so on. The
     * Paused state starts it; Preparing, Stopped, Playing and onDestroy stop it, and those state
     * handlers also force the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The label is found lazily by setCurrentTime, so a tick before that first call does
            // nothing.
            if(currentTimeView != null)
            {
                if(blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reconciles cache entries with playback; onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Bound to the thread that constructs the activity; track-info callbacks post their dialog
     * work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at creation; -1 stays if no display is available.
     */
    private int lastRotation = -1;

    /**
     * Each receiver is registered in onStart only while its field is null, and unregistered and
     * nulled in onStop, so null means not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Track info dialog state. The strings feed onPrepareDialog and are saved in
     * onSaveInstanceState, so a recreated activity can rebuild an open dialog; showingTrackInfo is
     * true from when the info is filled until the dialog is dismissed or cancelled, and
     * trackInfoScrollY restores the description scroll.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; it must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) because onPrepareDialog starts the lookup from it. It
     * is saved as a parcelable so a lookup in flight during recreation counts as pending in
     * onCreate.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task; cancelled by onDestroy or by cancelling the progress dialog, and nulled
     * by the completion paths.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URI of the last live stream whose metadata came back null or empty; a later request for the
     * same URI shows the basic info at once instead of starting another StreamTrackInfoTask. It is
     * saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Playlist this screen shows; replaced by the manager's loaded or expanded playlist and, when
     * the service already holds the same playlist, by the service's own instance.
     */
    private Playlist playlist;

    /**
     * True only when onCreate ran without saved state; it asks for one auto-play check and is
     * cleared by whichever of refreshList and onServiceConnected performs that check first.
     */
    private boolean pendingPlaylistRefresh;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, non-null only after onCreateOptionsMenu kept it; the spinner
     * methods act on it.
     */
    private MenuItem refreshMenuItem;

    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean configChanging;

    /**
     * pendingRefreshSpin records a spin requested while refreshMenuItem did not exist yet, and
     * onCreateOptionsMenu starts it; needRefreshAction decides whether the refresh item stays in
     * the menu. Both survive recreation through saved state.
     */
    private boolean pendingRefreshSpin;
    private boolean needRefreshAction;


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio305562_activity_title);
    }

    /**
     * Builds the event name from the type string: "Audio" lowercased plus "_event" gives
     * "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the controls and list, restores dialog and title state, then decides where the
     * playlist comes from: built directly when the track arrays need no expansion, loaded from
     * file through the playlist manager when they do, or left to a load or expand that is already
     * running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305562_activity_title);

        // The stub is swapped for the music_controls layout; with no stub the controls are taken
        // as already present in the content view.
        ViewStub controlsViewStub = findViewById(R.id.music_controls);
        if(controlsViewStub != null)
        {
            // Set the layout before inflating the ViewStub.
            controlsViewStub.setLayoutResource(R.layout.music_controls);

            // With NO_ID the inflated root keeps the id from its own layout instead of receiving
            // the stub's id.
            controlsViewStub.setInflatedId(View.NO_ID);

            // Inflate the ViewStub.
            if(controlsViewStub.inflate() == null)
            {
                // Inflation failed.
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        // Each transport button and indicator routes to onClick, which switches on the view id; a
        // button missing from the layout is skipped.
        if(playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }


        // No null check here: the content layout must contain R.id.recycler, since the list, the
        // prev and next buttons and the receivers all reach the adapter through this view.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if(themeColor == Color.WHITE)
        {
            themeColor = ColorResolver.resolve(this);
        }


        // True when a lookup was in flight or the info dialog was open before recreation; it sets
        // the playlist load below to a maximum age of 0.
        boolean trackInfoPending;
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Same as pendingTrackInfoItem != null || showingTrackInfo.
            trackInfoPending = pendingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            if(trackTitle != null)
            {
                setTrackTitle(trackTitle);
            }

            pendingRefreshSpin = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // Only a fresh start asks for auto-play; after recreation playback is left as the service
        // has it.
        pendingPlaylistRefresh = savedInstanceState == null;

        // Make sure a load or expand task for this playlist isn't already running.
        if(!Audio305562_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Rechecked here even after recreation, overwriting the restored value, because no
            // manager task is running whose result would apply.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305562_track_types, R.array.Audio305562_track_files);
            if(!playlistExpandable)
            {
                // If the list is completely static (all tracks explicitly specified and no folders to scan)
                // then it doesn't need refreshing.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is used by startPlaylistExpand, so the directly built list
                // and an expanded one carry the same id.
                expander.playlistId = "Audio305562/playlist_788346_504518_305562";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio305562_track_files, R.array.Audio305562_track_titles,
                    R.array.Audio305562_track_descriptions, R.array.Audio305562_track_types);
                // Modes come from preferences, so a rebuilt list keeps the user's shuffle and
                // repeat choice.
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                // Installs or updates the adapter; the auto-play request is served here only if
                // the service is already bound, otherwise onServiceConnected serves it.
                refreshList();
            }
            else
            {
                // Try loading the playlist from a file.
                needRefreshAction = true; // Show the refresh action only if the playlist is expandable.

                // The age drops to 0 when the track
                // info dialog was open or a lookup was in flight before recreation.
                long maxAge = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
                // The LOAD request names the playlist file and passes maxAge as MAX_AGE_MILLISECS
                // (DAY_IN_MILLIS is 86,400,000 ms); the answer comes back as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED, and the latter starts a full expand.
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305562.PlaylistManager.action.LOAD", null, this, Audio305562_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305562_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }
        }
        else
        {
            // A manager task is already running, so its broadcast will deliver the playlist; a
            // fresh start still needs the expandability flag, while a recreated one keeps the
            // saved value.
            if(savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio305562_track_types, R.array.Audio305562_track_files);
            }

            // refreshMenuItem is still null in a new instance and the options menu is built after
            // onCreate, so this only sets pendingRefreshSpin for onCreateOptionsMenu to act on.
            if(Audio305562_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            lastRotation = display.getRotation();
        }

        // WHITE asks applyThemeColors to take the active color from the toolbar theme;
        // onToolbarSwatchReady later repeats this with the swatch accent.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Dispatches the transport controls; play, pause and stop do nothing until the service is
     * connected, while prev and next fall back to moving the local selection.
     */
    @Override
    public void onClick(View v)
    {
        if(v == null)
        {
            return;
        }

        int id = v.getId();

        if(id == R.id.play)
        {
            if(audioService != null)
            {
                // The service gets this screen's playlist before the play request, so the
                // TRACK_INDEX below refers into it; a null playlist sends index 0.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev)
        {
            // When the service is playing this playlist it moves the track; otherwise only the
            // highlighted row in the local playlist changes and no sound starts.
            if(isPlaylistActive())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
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
        else if(id == R.id.next)
        {
            if(isPlaylistActive())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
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
            // Toggles between sequential and shuffle; setShuffleMode stores the choice and shows
            // the matching toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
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
                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored, so only a real row index reaches playTrack.
        if(position >= 0)
        {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id is the row position, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // No entries are added for an invalid position or a missing playlist.
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(MENU_GROUP_INFO_ITEMS, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices isPhoneCapable accepts.
            if(ringtoneEnabled && isPhoneCapable())
            {
                menu.add(MENU_GROUP_RINGTONE_ITEM, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled)
            {
                menu.add(MENU_GROUP_NOTIFICATION_ITEM, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled)
            {
                menu.add(MENU_GROUP_ALARM_ITEM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled)
            {
                menu.add(MENU_GROUP_SHARE_ITEM, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Item ids are row positions, so the position comes straight from the id.
        int position = item.getItemId();

        if(position != -1)
        {
            switch(item.getGroupId())
            {
                case MENU_GROUP_RINGTONE_ITEM:
                {
                    // Setting a system sound needs both the write-settings grant (API 23 and
                    // later) and storage permission. With write-settings already granted the
                    // storage request runs now; otherwise the settings screen comes first and
                    // onActivityResult resumes with the saved code and position.
                    if(ringtoneEnabled)
                    {
                        if(canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_SET_AS_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_AS_RINGTONE, position);
                        }
                    }
                    // Marked handled even when the feature is off, so these groups never reach the
                    // superclass.
                    handled = true;
                    break;
                }

                case MENU_GROUP_NOTIFICATION_ITEM:
                {
                    if(notificationEnabled)
                    {
                        if(canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_SET_AS_NOTIFICATION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_AS_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                    break;
                }

                case MENU_GROUP_ALARM_ITEM:
                {
                    if(alarmEnabled)
                    {
                        if(canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_SET_AS_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_AS_ALARM, position);
                        }
                    }
                    handled = true;
                    break;
                }

                // Shares plain text describing the item; an empty description is replaced by a
                // fallback string.
                case MENU_GROUP_SHARE_ITEM:
                {
                    if(shareEnabled)
                    {
                        Intent shareIntent = null;
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if(audioItem != null)
                            {
                                String body = getListeningText(audioItem);

                                if(body.length() == 0)
                                {
                                    body = getString(R.string.listening_to, ColorResolver.resolve(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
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

                        if(shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                }

                // Starts the info lookup: the item is stored first because onPrepareDialog for the
                // progress dialog reads pendingTrackInfoItem to choose and start the task.
                case MENU_GROUP_INFO_ITEMS:
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                }

                // Only cacheable items that are not live streams are downloaded. The bound cache
                // service is called directly; otherwise an intent starts it with the DOWNLOAD
                // action. The last downloadItem argument corresponds to the AUTOPLAY extra: true
                // here, false for download-only.
                case MENU_GROUP_DOWNLOAD_ITEM:
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null && audioItem.isCacheable()  && !audioItem.type.isLiveStream())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.downloadItem(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                }

                case MENU_GROUP_DOWNLOAD_ONLY_ITEM:
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null && audioItem.isCacheable()  && !audioItem.type.isLiveStream())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.downloadItem(audioItem.uri, false, false);
                            }
                            else
                            {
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

                // Cancelling needs the bound cache service; there is no intent path for it.
                case MENU_GROUP_CANCEL_DOWNLOAD_ITEM:
                {
                    if(playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }

                // Play and play-next both start the chosen row immediately through playTrack.
                case MENU_GROUP_PLAY_ITEM:
                {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }

                case MENU_GROUP_PLAY_NEXT_ITEM:
                {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }

                // Pause and stop act only on the row the service is currently playing from this
                // same playlist; other rows are ignored. Auto-play is turned off before the
                // request.
                case MENU_GROUP_PAUSE_ITEM:
                {
                    if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }

                case MENU_GROUP_STOP_ITEM:
                {
                    if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }

                // For the row the service is playing from this list, playback is rewound to 0 and
                // auto-play turned off; for that row or any other, the cache entry's size is set
                // to 0 when the cache service is bound. The list redraws whenever one of these
                // happened.
                case MENU_GROUP_REMOVE_FROM_LIST_ITEM:
                {
                    if(audioService != null && playlist != null)
                    {
                        boolean needsRefresh = false;
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null)
                            {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            needsRefresh = true;
                        }
                        else if(audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            needsRefresh = true;
                        }

                        if(needsRefresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Deletes the cached copy, directly through the bound service or through a DELETE
                // intent when it is not bound.
                case MENU_GROUP_DELETE_DOWNLOAD_ITEM:
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

            }
        }

        // Anything not matched above goes to the superclass.
        if(!handled)
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Stores the scroll position, playback state and current track before the screen can be
     * destroyed.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();

        configChanging = false;
    }

    /**
     * Return from the system write-settings screen. If the grant is now present, the saved context
     * action continues with the storage permission step; if not, the pending request is dropped.
     * Every request code is also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingPosition != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Answers to the storage permission request. The request code names the sound type and
     * pendingPosition names the row; an empty grantResults array, which the platform uses for an
     * interrupted request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case REQUEST_SET_AS_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_AS_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_AS_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every code, granted or not, so a stale position is not reused.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Overridden without calling super, so leaving the app by the home key triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screens are named by the activity_000_classes string array.
        String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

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

    /**
     * A vibrantColor of -1 means no swatch color, and the controls' background is left alone; the
     * accent color is applied in every case, with WHITE meaning the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int accentColor)
    {
        if(vibrantColor != -1)
        {
            toolbarColor = vibrantColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if(linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Ads are refreshed on restart only for playlists built by the manager.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.refresh();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Unbinding happened in onStop; here the pending lookup is cancelled, the blink timer stopped
     * and the service reference dropped.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        if(blinkTimer != null)
        {
            blinkTimer.stop();
        }
        audioService = null;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels cache sync, unbinds both services, unregisters the three receivers and
     * drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Audio305562_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is included because a bind that has not connected yet still needs
        // unbindService.
        if(serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next onStart finds them again in the current view hierarchy.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }


    /**
     * Mirror of onStop. The service reference from a previous binding survives until onDestroy, so
     * bindPlayerUi at the end can refresh the controls before the new connection reports.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if(!serviceBound && !serviceBinding)
        {
            // Marked before the call so a second onStart before the connection arrives does not
            // bind twice.
            serviceBinding = true;
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(!cacheBound)
        {
            // A failed bind leaves cacheBound false, and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null)
        {
            // Playback events from AudioService, each handled by AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(setRingtoneReceiver == null)
        {
            // Results from SetRingtoneService after setAsSound starts it.
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if(playlistManagerReceiver == null)
        {
            // Replies from the playlist manager to the LOAD, EXPAND and SAVE requests this class
            // sends.
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305562.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305562.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305562.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Syncs the seek bar, times and buttons with any service already known.
        bindPlayerUi();
    }

    /**
     * Keys here must match the reads in onCreate. The dialog's scroll offset is read from the live
     * view only while it is showing; otherwise the offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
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

        outState.putBoolean("StartProgressWhenActionReady", pendingRefreshSpin);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", trackTitle);
    }

    /**
     * Flags a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * With sharing enabled, share is placed on the app bar with the share icon. The refresh item
     * is kept only when the playlist can be expanded, and a spin requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(optionsShareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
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

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (pendingRefreshSpin)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload completes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the radio items that match the stored shuffle and repeat
     * modes; an unexpected repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if(submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem radioItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(radioItem != null)
                {
                    radioItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if(submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem radioItem = null;
                switch(repeatMode)
                {
                    case OFF:
                        radioItem = submenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        radioItem = submenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        radioItem = submenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        radioItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if(radioItem != null)
                {
                    radioItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch(item.getItemId())
        {
            // Answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Stores the scroll position first, then asks the manager to expand the playlist
            // again.
            case R.id.refresh:
            {
                saveListPosition();

                startPlaylistExpand();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // Builds the share text. With a loaded track, the now-playing text (skipped when it
            // equals no_track) goes through listening_to and is followed by a space and the item
            // URI when it has one; with no track the local current item is described; if still
            // empty the screen title is used. For example, now-playing "T" with a URI gives the
            // listening_to text for "T", a space, then the URI.
            case R.id.share:
            {
                String body = "";
                if(audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        body = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.hasUrl())
                    {
                        if(body.length() > 0)
                        {
                            body += " ";
                        }

                        body += audioItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    body = getListeningText(playlist.getCurrentItem());
                }

                if(body.length() == 0)
                {
                    body = getString(R.string.listening_to, getString(R.string.Audio305562_activity_title));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, body);

                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Repeat choices are handled only with a playlist; without one they go on to super.
            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Shuffle choices leave handled false, so after the mode is set the item is passed on
            // to super as well.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Stop counts as handled even with no service.
            case R.id.stop:
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if(!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Before API 23 there was no write-settings grant to ask for, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Managed dialogs: each id is built once and reused until removeDialog, while onPrepareDialog
     * runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Audio305562.this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Dismissing by OK or by cancel clears the flag, so saved state no
                                // longer reports an open dialog.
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and discards the dialog
                // instance, so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
     * For DIALOG_TRACK_INFO it fills the dialog from the trackInfo fields; for
     * DIALOG_GETTING_TRACK_INFO it chooses and starts the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Filled only while showingTrackInfo is set. Each optional field below follows one
                // rule: a non-empty value shows its heading, divider line and text, and a null or
                // empty value hides all three.
                if(showingTrackInfo && trackInfoView != null)
                {
                    final TextView trackTitleTextView = trackInfoView.findViewById(R.id.title_text);
                    if(trackTitleTextView != null)
                    {
                        // An empty title falls back to the track_has_no_title string.
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            trackTitleTextView.setText(trackInfoTitle);
                        }
                        else
                        {
                            trackTitleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHorizontalLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if(artistHorizontalLine != null)
                        {
                            artistHorizontalLine.setVisibility(View.VISIBLE);
                        }

                        if(artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if(artistHorizontalLine != null)
                        {
                            artistHorizontalLine.setVisibility(View.GONE);
                        }

                        if(artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumHorizontalLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if(albumHorizontalLine != null)
                        {
                            albumHorizontalLine.setVisibility(View.VISIBLE);
                        }

                        if(albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if(albumHorizontalLine != null)
                        {
                            albumHorizontalLine.setVisibility(View.GONE);
                        }

                        if(albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearHorizontalLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if(yearHorizontalLine != null)
                        {
                            yearHorizontalLine.setVisibility(View.VISIBLE);
                        }

                        if(yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if(yearHorizontalLine != null)
                        {
                            yearHorizontalLine.setVisibility(View.GONE);
                        }

                        if(yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastHorizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastHorizontalLine != null)
                        {
                            shoutcastHorizontalLine.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if(shoutcastHorizontalLine != null)
                        {
                            shoutcastHorizontalLine.setVisibility(View.GONE);
                        }

                        if(shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHorizontalLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if(descriptionHorizontalLine != null)
                        {
                            descriptionHorizontalLine.setVisibility(View.VISIBLE);
                        }

                        if(descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                // Posted so the scroll runs after the new text has been laid out;
                                // the offset is 0 for fresh info and the saved value after
                                // recreation.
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
                        if(descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if(descriptionHorizontalLine != null)
                        {
                            descriptionHorizontalLine.setVisibility(View.GONE);
                        }

                        if(descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
                // Three routes: a live stream is queried by StreamTrackInfoTask unless its URI
                // matches lastBadHtml, in which case empty metadata is shown at once; an asset is
                // read through an asset file descriptor by AssetTrackInfoTask; anything else goes
                // by URI to RemoteTrackInfoTask.
                final AudioItem audioItem = pendingTrackInfoItem;
                if(audioItem != null)
                {
                    if(audioItem.type.isLiveStream())
                    {
                        if(isDifferentFromLastBadHtml(audioItem.uri))
                        {
                            pendingTrackInfoItem = audioItem;
                            trackInfoTask = new StreamTrackInfoTask(new TrackMetadataListener(this, audioItem));
                            ((StreamTrackInfoTask) trackInfoTask).execute(audioItem.uri);
                        }
                        else
                        {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);

                        if (audioItem.isAsset())
                        {
                            trackInfoTask = new AssetTrackInfoTask(callback);
                            try
                            {
                                // The asset path is prefixed with the playlist folder when one is
                                // set: folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                String filename = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    filename = folder + "/" + filename;
                                }
                                ((AssetTrackInfoTask) trackInfoTask).execute(getAssets().openFd(filename));
                            } catch (IOException e)
                            {
                                // A failed asset open clears the lookup state and posts the error
                                // toast, which also removes the progress dialog.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new TrackInfoErrorRunnable(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            trackInfoTask = new RemoteTrackInfoTask(callback);
                            ((RemoteTrackInfoTask) trackInfoTask).execute(audioItem.uri);
                        }
                    }
                }
                else
                {
                    // With nothing pending, the progress dialog is removed and a no-track toast
                    // shown instead of a lookup.
                    if(handler != null)
                    {
                        handler.post(new NoTrackRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Receives tag results for asset and remote lookups. It holds the activity weakly so a lookup
     * still running after the activity is gone does not keep it in memory, and it does nothing
     * once the activity has been collected.
     */
    private static class TrackInfoCallback implements TrackInfoListener
    {

        final WeakReference<Audio305562> activityRef;
        final AudioItem audioItem;

        private TrackInfoCallback(Audio305562 activity, AudioItem audioItem)
        {
            activityRef = new WeakReference<Audio305562>(activity);
            this.audioItem = audioItem;
        }

        /**
         * A null trackInfo means the tags could not be read, and the error toast is shown.
         */
        @Override
        public void onTrackInfo(final TrackInfo trackInfo)
        {
            final Audio305562 activity = activityRef.get();
            if(activity != null && activity.handler != null)
            {
                // Cleared before posting, so a state save in between no longer records a lookup as
                // in flight.
                activity.trackInfoTask = null;
                activity.pendingTrackInfoItem = null;
                if(trackInfo == null)
                {
                    activity.handler.post(new TrackInfoErrorRunnable(activity, audioItem));
                    return;
                }
                activity.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        // Title and description come from the playlist item, artist, album and
                        // year from the tags, and the stream-status text is blank.
                        activity.trackInfoTitle = audioItem.title;
                        activity.trackInfoArtist = trackInfo.artist;
                        activity.trackInfoAlbum = trackInfo.album;
                        activity.trackInfoYear = trackInfo.year;
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = audioItem.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Null URIs count as not different, so they never start a stream lookup; "a" against a
     * lastBadHtml of "b" gives true.
     */
    private boolean isDifferentFromLastBadHtml(String baseUrl)
    {
        return baseUrl != null && !baseUrl.equals(lastBadHtml);
    }

    /**
     * Shows stream info: clears the pending lookup state, then on the handler's thread replaces
     * the progress dialog with the info dialog. Null metadata, or the object TrackMetadata.empty()
     * returns (compared by identity), records the URI in lastBadHtml so the next request for it
     * skips the lookup.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    applyTrackInfo(audioItem, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    if ((trackMetadata == null || trackMetadata == TrackMetadata.empty()) && isDifferentFromLastBadHtml(audioItem.uri))
                    {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * With real metadata the title gains the song title, and the stream-status text gets five
     * lines: online or offline (a non-zero status means online), current and unique listeners,
     * peak, maximum and bitrate. Without it only the item title is used. Artist, album and year
     * are blanked and the description comes from the item.
     */
    private void applyTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata)
    {
        if(trackMetadata != null && trackMetadata != TrackMetadata.empty())
        {
            final String lineSep = System.getProperty("line.separator");
            if(trackMetadata.getSongTitle().length() > 0)
            {
                // A song title is shown below the title after a blank line: "Title", "", "Song".
                trackInfoTitle = audioItem.title + lineSep + lineSep + trackMetadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }

            trackInfoShoutcast = (trackMetadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                lineSep + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) +
                lineSep + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) +
                lineSep + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) +
                lineSep + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;

    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use the idle tint; SHUFFLE keeps the current
     * icon and uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling when turned
     * on, then updates the indicator, stores the mode under PLAYLIST_MODE and shows the optional
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is reshuffled only when hasSameOrder says its order differs
                // from the local list's, or when there is no local list.
                if(playlist == null || !currentPlaylist.hasSameOrder(playlist))
                {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode right after sees the new value.
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon and
     * differ by tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service and the local playlist, updates the indicator, stores it under
     * REPEAT_MODE for getRepeatMode and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons go to the same listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Builds "listening to" text. A titled item becomes the title plus a bracketed list of
     * whichever of artist, album and year are present, then a space and the URI when it has one:
     * title "T", artist "A", no album, year "Y" give "T (A, Y)". An untitled item uses its URI
     * alone, a null item an empty string; the result is always passed through the listening_to
     * format.
     */
    private String getListeningText(AudioItem audioItem)
    {
        String body = "";
        if(audioItem != null)
        {
            String title = audioItem.title;
            if(title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if(haveArtist || haveAlbum || haveYear)
                {
                    title = title + " (";
                    if(haveArtist)
                    {
                        title = title + artist;
                        if(haveAlbum)
                        {
                            title = title + ", " + album;
                        }
                        if(haveYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if(haveAlbum)
                    {
                        title += album;
                        if(haveYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if(haveYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                body = title;

                if(audioItem.hasUrl())
                {
                    if(body.length() > 0)
                    {
                        body += " ";
                    }

                    body = body + audioItem.uri;
                }
            }
            else
            {
                if(audioItem.uri != null && audioItem.uri.length() > 0)
                {
                    body = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, body);
    }

    /**
     * Null or empty messages are skipped; the single Toast is made with empty text once and then
     * given each message.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * WHITE means no accent was supplied, so the active color comes from the toolbar theme's
     * primary color. The idle color is the theme's secondary color derived from it, or the active
     * color itself when the theme attribute is absent. Transport buttons and time labels get the
     * active tint, shuffle and repeat the idle one.
     */
    private void applyThemeColors(int accentColor)
    {
        if(accentColor == Color.WHITE)
        {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeRes != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
            }
        }
        else
        {
            activeColor = accentColor;
        }

        inactiveColor = activeColor;

        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeRes != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), activeColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if(playButton != null)
        {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
        {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if(trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if(currentTime != null)
        {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if(totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * True only when the cache service is bound and a file exists at the path it assigns to the
     * URL; empty or null URLs give false.
     */
    private boolean isFileCached(String url)
    {
        boolean result = false;

        if(audioCacheService != null && url != null && url.length() > 0)
        {
            File file = new File(audioCacheService.getFilePath(url));
            result = file.exists();
        }

        return result;
    }

    /**
     * Hands one row to SetRingtoneService, which reports back through the RINGTONE_SET or ERROR
     * broadcast. External storage must be mounted, live streams are refused, and a ringtone needs
     * a phone-capable device while notification and alarm sounds do not.
     */
    private void setAsSound(int position, int soundType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if(audioItem != null)
                {
                    if(audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if(isPhoneCapable() || soundType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        String result = null;

        switch(soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as capable; otherwise any phone type except NONE does.
     */
    private boolean isPhoneCapable()
    {
        boolean phoneCapable;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        phoneCapable = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return phoneCapable;
    }

    /**
     * Second step for a sound action. The code and row are stored first because the permission
     * answer arrives later in onRequestPermissionsResult. Without the storage grant the user sees
     * an explanation dialog when the platform says one is due, or the system prompt directly; with
     * it, setAsSound runs now and the pending values are cleared.
     */
    private void requestStoragePermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio305562.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            switch(requestCode)
            {
                case REQUEST_SET_AS_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_AS_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_AS_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Opens the system screen where the user can let this package change system settings;
     * onActivityResult picks up the return under REQUEST_WRITE_SETTINGS. Declining or cancelling
     * the confirm dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action))
            {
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
     * Updates the controls from AudioService broadcasts, only while the service is playing this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!isPlaylistActive())
            {
                // Ignore broadcasts while the service is playing another playlist.
                return;
            }

            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state)
                {
                    // A new track is loading: title from the service, pause button shown, blinking
                    // stopped, progress and time reset to 0.
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if(blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // The seek bar may have been dropped in onStop, so it is looked up again; the
                    // title is blanked unless it already reads no_track.
                    case Stopped:
                        if(seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(trackTitle != null && !trackTitle.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // bindPlayerUi resets maximum, position and times and restarts the progress
                    // updater if the service is playing.
                    case Playing:
                        bindPlayerUi();
                        updatePlayPauseButtons(true);
                        if(blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Pause swaps the buttons and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the current row's state shows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position uses the same units as the seek bar maximum, which bindPlayerUi
                // sets from getDuration.
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes no_track. While stopped, any real title is blanked instead of
                // shown.
                String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if(trackTitle != null && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title as it is.
                String message = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                if(message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the local one, a
     * missing file starts an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the local playlist is replaced: true when the service has no
                // playlist or holds the current local one, so the service may take over the new
                // instance.
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio305562_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Modes are reapplied from preferences so the stored choice wins over what the
                    // loaded copy carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back to file through the manager's SAVE
                    // action.
                    savePlaylistToFile();

                    if(playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    bindPlayerUi();

                    if(audioService != null)
                    {
                        if(isPlaylistActive())
                        {
                            // Resumes blinking when the service was already paused on this
                            // playlist.
                            if(audioService.getState() ==  AudioService.PlaybackState.Paused)
                            {
                                if(blinkTimer != null)
                                {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                startPlaylistExpand();
            }
            else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, except there is no save here, since the EXPAND request
                // asked the manager to save after expanding, and the refresh spinner stops.
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio305562_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305562.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING needs action here: the spinner stops; other statuses are
                // ignored.
                String statusName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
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

    /**
     * Moves the service onto the given playlist while keeping its current track. With no service
     * playlist it is simply handed over; if the service's playlist neither matches the local one
     * nor is the same playlist, nothing is changed.
     */
    private void applyPlaylistToService(Playlist playlist)
    {
        if(audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepare();

                if(!servicePlaylist.matches(this.playlist))
                {
                    if(!servicePlaylist.isSameAs(playlist))
                    {
                        return;
                    }

                    // Get the index of the current track from the current playlist if it is set.
                    // Otherwise attempt to find it in the new playlist by item or by url.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 4 but its item there is not the item playing;
                    // the playing item is then looked up in the new playlist, first as an item and
                    // then by URI, and if found at 6 the new playlist's current index becomes 6. A
                    // result of -1 leaves the new playlist's index unchanged.
                    if(currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        currentTrack = audioItem != null ? playlist.indexOf(audioItem) : -1;
                        if(currentTrack == -1)
                        {
                            if(audioItem != null)
                            {
                                currentTrack = playlist.indexOfUri(audioItem.uri);
                            }
                        }
                    }

                    if(playlist.isValidIndex(currentTrack))
                    {
                        playlist.setCurrentIndex(currentTrack);
                    }
                }

                // Copies the service's playback state so the rows show it.
                playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Syncs seek bar, times, title and play/pause buttons with the service. The seek bar is
     * enabled only when the service plays this playlist; with a loaded track it gets the duration
     * as maximum and the position as progress, where -1 shows 0:00, and a playing track restarts
     * the one-second progress updater.
     */
    private void bindPlayerUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);

                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched from the service only when the title view is not
                    // cached, as after onStop or playTrack.
                    if(trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if(duration != -1)
                    {
                    setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if(audioService.isPlaying())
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
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; while the playlist is inactive the label still
                        // follows the thumb but playback is not moved.
                        if(fromUser)
                        {
                            if(audioService != null)
                            {
                                if(isPlaylistActive())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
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
     * True only when the service holds a playlist isSameAs the local one; most controls act on the
     * service only in that case.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The text is stored even if the view is missing, so it is still saved in instance state.
     */
    private void setTrackTitle(String title)
    {
        trackTitle = title;
        if(trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String time)
    {
        if(totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if(totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if(currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Exactly one of play and pause is visible when both exist; playing is forced false when the
     * service is busy with another playlist, so the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlaylistActive();

        if(playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if(playButton != null)
        {
            if(playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            if(playing)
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
     * On connection: syncs the controls, starts blinking when paused, then reconciles playlists. A
     * non-empty service playlist that is the same as the local one replaces the local instance and
     * the adapter's, so both share one object; an empty or missing one is replaced by the local
     * playlist. Auto-play is switched off in both cases.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            bindPlayerUi();

            if(audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if(playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if(currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    if(playlist.isSameAs(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // On first start, after binding, auto-play begins at track 0. The flag is cleared
                // so this happens once. As in refreshList, a service playing or paused on this same playlist
                // is left alone.
                if(pendingPlaylistRefresh)
                {
                    if(audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist()))
                    {
                        playTrack(0);
                    }
                    pendingPlaylistRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Points the bound cache service at this screen's cache file with switchCache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("Audio305562_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheLoader = null;
            audioCacheService = null;
        }
    };

    /**
     * Creates the adapter on first use and otherwise gives it the current playlist, restores the
     * saved scroll row (0 when none is stored), and serves a pending auto-play if the service is
     * already bound: track 0 plays when the service is stopped, or paused on a different playlist.
     */
    private void refreshList()
    {
        if(recyclerView != null)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter == null)
            {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305562);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                if(playlistAdapter != null)
                {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if(layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if(pendingPlaylistRefresh && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }

                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Stored preference first, default OFF. Enum.valueOf throws IllegalArgumentException for a
     * name that is not a constant, so the playlist, service and OFF fallbacks are reached only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if(preferences != null)
        {
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if(repeatMode == null)
        {
            if(playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF; // Default.
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if(preferences != null)
        {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // Default.
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION), for
     * refreshList to scroll back to, along with the playlist's playback state and current index.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleItem == RecyclerView.NO_POSITION)
            {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);

                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the spinner; without the item the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pendingRefreshSpin = false;
        }
        else
        {
            pendingRefreshSpin = true;
        }
    }

    /**
     * Also clears a deferred request, so a spin asked for before the menu existed is dropped.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        pendingRefreshSpin = false;
    }

    /**
     * Starts a row: selects it in the local playlist, gives the playlist to the service and sends
     * the play action with TRACK_INDEX. Nothing is sent unless the adapter has an item at that
     * index and the service reference exists. The title view is dropped so bindPlayerUi fetches
     * the new title; when not yet bound, the same intent is used to bind.
     */
    private void playTrack(int trackIndex)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;

        if(audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;

            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                bindPlayerUi();
            }
        }
    }

    /**
     * The manager's current playlist is set before the SAVE request starts it, so the save has
     * this screen's playlist to work from.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305562.PlaylistManager.action.SAVE", null, this, Audio305562_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305562_playlist.json");
        Audio305562_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sends the manager the track resource ids and the playlist file name, asking it to save after
     * expanding. A list of the explicit tracks, built like onCreate's, is set as the manager's
     * current playlist first. The PLAYLIST_EXPANDED or ERROR broadcast stops the spinner started
     * here.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305562.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305562_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305562_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305562_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305562_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305562_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305562_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305562/playlist_788346_504518_305562";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio305562_PlaylistManager.setCurrentPlaylist(expander.build());

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Reconciles cache entries for every row with what the service is doing. Completed entries
     * whose file is gone, or all completed ones when caching is off, are marked incomplete; queued
     * entries resume when auto-download is on; entries marked playing or streaming that are not
     * the service's current track are stopped; the current track is set to STREAMING, PLAYING or
     * PAUSED. The audio field must be assigned before execute. The result says whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
    {
        Audio305562 audio;

        @Override
        protected Boolean doInBackground(Object... params)
        {
            boolean changed = false;

            if(audio.playlist != null && audio.audioCacheService != null)
            {
                boolean deleteCompleted = CachePreferences.isCacheEnabled();
                boolean resume = CachePreferences.isAutoDownloadEnabled();
                String url;
                boolean sameTrack = false;
                AudioItem audioItem;
                int count;
                if(audio.audioService != null)
                {
                    boolean samePlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    // With another playlist in the service, comparing against AudioItem.empty()
                    // keeps sameTrack false for the rows here.
                    AudioItem currentItem = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();

                    count = audio.playlist.size();
                    for(int i = 0; i < count; ++i)
                    {
                        // Cancellation is checked once per row so onStop can end the loop early.
                        if(isCancelled())
                        {
                            break;
                        }

                        audioItem = audio.playlist.getItem(i);
                        if(audioItem == null)
                        {
                            continue;
                        }

                        url = audioItem.uri;
                        sameTrack = audioItem.isSameAs(currentItem);
                        if(audio.audioCacheService.containsItem(url))
                        {
                            CacheItem cacheItem = audio.audioCacheService.getCacheItem(url);

                            // Completed items whose file is no longer kept are marked incomplete.
                            if(cacheItem.complete)
                            {
                                // deleteCompleted comes from isCacheEnabled: with caching off
                                // every complete entry is marked incomplete; with it on, only
                                // those whose file no longer exists.
                                if(!(deleteCompleted && audio.isFileCached(url)))
                                {
                                    audio.audioCacheService.setItemComplete(url, false);
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            if(resume && state == CacheItem.CacheState.QUEUED)
                            {
                                if(audioItem.isCacheable()  && !audioItem.type.isLiveStream())
                                {
                                    audio.audioCacheService.downloadItem(audioItem.uri, false, false);
                                }
                            }
                            else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                if(!samePlaylist || !sameTrack)
                                {
                                    audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        if(samePlaylist && sameTrack)
                        {
                            if(audio.audioService.isPlaying())
                            {
                                if(audio.audioService.isStreaming())
                                {
                                    audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }

                            }
                            else if(audio.audioService.isPaused())
                            {
                                audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }

                    }
                }
                else
                {
                    // Without a service only the completion check runs; playback states are left
                    // alone.
                    count = audio.playlist.size();
                    for(int i = 0; i < count; ++i)
                    {
                        if(isCancelled())
                        {
                            break;
                        }

                        audioItem = audio.playlist.getItem(i);
                        if(audioItem == null)
                        {
                            continue;
                        }

                        url = audioItem.uri;
                        if(audio.audioCacheService.containsItem(url))
                        {
                            CacheItem cacheItem = audio.audioCacheService.getCacheItem(url);
                            if(cacheItem.complete)
                            {
                                if(!(deleteCompleted && audio.isFileCached(url)))
                                {
                                    audio.audioCacheService.setItemComplete(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean changed)
        {
            if(!isCancelled() && changed && audio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service every 1000 ms while it is playing; the first poll that finds it not
     * playing ends the chain, and bindPlayerUi restarts it. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    final int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Posted on failed lookups: removes the progress dialog and toasts the URI. Holds the activity
     * weakly so a post that runs after the activity is collected does nothing.
     */
    private static class TrackInfoErrorRunnable implements Runnable
    {
        final WeakReference<Audio305562> activityRef;
        final AudioItem audioItem;

        private TrackInfoErrorRunnable(Audio305562 activity, AudioItem audioItem)
        {
            activityRef = new WeakReference<Audio305562>(activity);
            this.audioItem = audioItem;
        }

        @Override
        public void run()
        {
            Audio305562 activity = activityRef.get();
            if(activity != null)
            {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                Toast.makeText(activity, "Unable to get track info for \"" + audioItem.uri + "\"", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Removes the progress dialog and reports that there is no track to look up, holding the
     * activity weakly like TrackInfoErrorRunnable.
     */
    private static class NoTrackRunnable implements Runnable
    {
        final WeakReference<Audio305562> activityRef;

        private NoTrackRunnable(Audio305562 activity)
        {
            activityRef = new WeakReference<Audio305562>(activity);
        }

        @Override
        public void run()
        {
            Audio305562 activity = activityRef.get();
            if(activity != null)
            {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                Toast.makeText(activity, "No current track.", Toast.LENGTH_LONG).show();
            }
        }
    }


}
