/*
 * Shows an audio playlist with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound audio service. onCreate either builds the playlist from resource
 * arrays or asks a playlist manager service to load or expand it; that service answers with
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service and registers the
 * receivers, and onStop undoes those steps. Once connected, the activity and service reconcile
 * their playlists, and service broadcasts drive the seek bar, times, title and buttons.
 * Long-pressing a track leads through permission prompts to sound settings, sharing, caching and a
 * track info dialog.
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

//**************************************************************************
//**                         Audio305659
//**************************************************************************
/**
 *   Plays back an Audio playlist.
 *
 */
public class Audio305659 extends AndromoActivity 
                               implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                                 PlaylistAdapter.OnTrackContextMenuListener
{
  /**
   * Keys under which setShuffleMode and setRepeatMode store the enum constant's name in the
   * SHARED_PREFS_FILE_KEY preferences. loadShuffleMode and loadRepeatMode turn the stored text
   * back into a constant with valueOf, so anything written under these keys must be the exact name
   * of a ShuffleMode or RepeatMode constant.
   */
  private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
  
  /**
   * Bundle key for lastBadHtml. onSaveInstanceState writes it and onCreate reads it back, so the
   * remembered address survives recreation of the activity.
   */
  private static final String LastBad7HtmlKey = "LastBad7Html";
  
  private static boolean isFirstRun = true;
  
  /**
   * One checker shared by every instance of the activity because the field is static.
   * isParentReachable passes it this activity and the key "material" and returns its answer
   * unchanged.
   */
  private static ParentChecker themeChecker = new ParentChecker();
  
  /**
   * -1 means not yet resolved. onCreate fills it once from ColorResolver.resolve(this). The share
   * entry of the track context menu later passes it back to ColorResolver.resolve to build
   * fallback text when a track yields no text of its own.
   */
  int defaultTitleResId = -1;
  
  /**
   * Playlist shown in the list. It is null until it is built in onCreate or delivered by the
   * playlist manager. onServiceConnected may replace it with the service's own instance, and
   * PlaylistManagerReceiver may replace it with the manager's, so other code must not hold on to
   * an old reference. Nearly every use checks it for null first.
   */
  private Playlist playlist;
  /**
   * Together with pendingItemIndex, records which sound type and which playlist position are
   * waiting on a permission prompt; -1 in either field means nothing is pending.
   * requestStorageThenSet and requestSettingsThenSet set both fields. onRequestPermissionsResult,
   * onActivityResult and the dialog listeners reset them after every outcome, so a stale request
   * is never replayed.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart; STREAM is only the value before the first
   * start.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * The receiver fields are non-null exactly while registered. onStart creates and registers a
   * receiver only when its field is null, and onStop unregisters it and sets the field back to
   * null, so each start/stop pair registers each receiver once.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  
  /**
   * Background colour received in onToolbarSwatchReady and applied to the music control bar.
   */
  private int toolbarColor;
  /**
   * One Toast is created lazily and reused by showToast. A new message replaces the text of that
   * toast instead of queueing another toast behind it.
   */
  private Toast toast = null;
  
  /**
   * activeColor tints the play, pause, previous and next buttons and the text, and marks shuffle
   * and repeat as on. inactiveColor marks shuffle and repeat as off. applyToolbarColors recomputes
   * both from the theme or from a supplied title colour.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  
  /**
   * serviceBound is true only between onServiceConnected and either onServiceDisconnected or
   * onStop. serviceBindRequested is set when onStart or playTrackAt calls bindService, before the
   * asynchronous connection arrives. onStop unbinds when either flag is set and then clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Switches for the context menu entries and the share action. Each is checked when the menu is
   * built and again when an entry is chosen, so turning one off removes the entry and also ignores
   * a stale selection.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  
  /**
   * Service reference taken from the binder in onServiceConnected. onStop unbinds but leaves this
   * field set; only onDestroy clears it. Every use is guarded by a null check.
   */
  private AudioService audioService;
  private TextView currentTimeView, totalTimeView, trackTitleView;
  private ImageButton playButton, pauseButton;
  /**
   * Last text passed to setTrackTitle. It is saved in the bundle so the title survives recreation,
   * and AudioServiceReceiver compares it with the no_track string to decide whether to blank the
   * title.
   */
  private String statusText;
  private SeekBar seekBar;
  /**
   * Flipped by each blinkTimer tick; it decides whether that tick shows or hides the current time.
   */
  private boolean blinkVisible = false;
  /**
   * Handler created together with the activity, so it posts to the thread that constructed it.
   * Dialog changes made from dialog callbacks and from track info results go through it.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate; -1 until then.
   */
  private int lastRotation = -1;
  
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * True when Playlist.isExpandable reports that the resource tracks must be expanded by the
   * playlist manager. It decides whether onStop saves the playlist and whether onRestart refreshes
   * ads, and it is saved in the bundle.
   */
  private boolean playlistExpandable;
  /**
   * True only after a fresh start, not after recreation. Whichever of refreshList and
   * onServiceConnected first sees both a playlist and a service may start track 0 and then clears
   * the flag, so that auto-start happens at most once per fresh start.
   */
  private boolean restoreScrollPending;
  
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;
  /**
   * Records a request to show refresh progress that arrived before refreshMenuItem existed.
   * onCreateOptionsMenu replays the request once the item is found. The flag is saved in the
   * bundle so the request survives recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item or removes it. It is set for
   * expandable playlists and saved in the bundle.
   */
  private boolean needRefreshAction;
  
  /**
   * Track info dialog state. showingTrackInfo stays true from showTrackInfo until the dialog's OK
   * button or cancel. The trackInfo strings are filled by applyTrackMetadata and read by
   * onPrepareDialog, and all of them are saved in the bundle so an open dialog can be rebuilt with
   * the same content.
   */
  boolean showingTrackInfo;
  /**
   * Vertical scroll offset of the dialog's ScrollView. It is saved only while the dialog shows and
   * is reset to 0 for each new dialog in showTrackInfo.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; it is non-null while the progress dialog is in use. It is
   * saved as a parcelable so that, after recreation, onPrepareDialog can start the lookup again.
   */
  AudioItem pendingTrack;
  /**
   * Running lookup, held so that onDestroy and cancelling the progress dialog can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Address of the last live stream whose lookup produced no metadata, recorded by showTrackInfo.
   * isNewHtml compares against it so that address is not queried again. It is declared volatile,
   * so a write is visible to any thread that reads it.
   */
  volatile String lastBadHtml;
  /**
   * View inflated in onCreateDialog for the track info dialog. onPrepareDialog fills it, and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  
  /**
   * Cache state. audioCacheService is set and cleared by cacheServiceConnection, and onStop
   * cancels cacheTask and drops the reference.
   */
  private CacheLoader cacheLoader;
  private AudioCacheService audioCacheService;
  private CacheSyncTask cacheTask;
  private boolean cacheBound;
  
  
  //**************************************************************************
  //** getParentClassNamesArray
  //**************************************************************************
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
  
  
  //**************************************************************************
  //** isParentReachable
  //**************************************************************************
    
  /**   Used to determine if the designated parent node is reachable.
   */
    
    @Override
    protected boolean isParentReachable()
    {
        // The result depends entirely on the shared ParentChecker and the key "material".
        return themeChecker.isReachable(this, "material");
    }
  
  
  //**************************************************************************
  //** isToolbarEnabled
  //**************************************************************************
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    
  //**************************************************************************
  //** getActivityTitleForAnalytics
  //**************************************************************************
    
  /**   Returns a title for the Audio activity that is safe enough for use as
   *    an object name in analytics.
   */
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio305659_activity_title);
    }
    
    
  //**************************************************************************
  //** getActivityTypeForAnalytics
  //**************************************************************************
    
  /**   Returns a title for the activity type that is safe enough for use as
   *    an action in analytics.
   */
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    
  //**************************************************************************
  //** getEventName
  //**************************************************************************
  /**   Returns the name of the event to be logged during event
   *    tracking.
   */
    private static String getEventName()
    {
        // Builds the name from a lowercased prefix: "Audio".toLowerCase() gives "audio", so the
        // result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
  
  
  //**************************************************************************
  //** getHandleCustomWindowColor
  //**************************************************************************
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
  
  //**************************************************************************
  //** isDetailActivity
  //**************************************************************************
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    
  //**************************************************************************
  //** setContentView
  //**************************************************************************
    
    @Override
    protected void setContentView()
    {
        // The layout must contain R.id.recycler, because onCreate uses the RecyclerView without a
        // null check. The other controls are looked up and used only when present.
        setContentView(R.layout.audio_main);
    }
  
    
    
  //**************************************************************************
  //** onCreate
  //**************************************************************************
  /** Called when the activity is created.
   */
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Android requires an onCreate override to call through to super, and the view lookups
        // below come after it.
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio305659_activity_title);
        
        // The control bar is inflated only when the stub is present. A ViewStub can be inflated
        // once and then replaces itself in the hierarchy, so later lookups by control id find the
        // inflated views.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsLayout = controlsStub.inflate();
            if (controlsLayout == null) controlsStub.setVisibility(View.GONE);
        }
        
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often.
        // Every button routes clicks to this activity's onClick, which dispatches on the view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        
        final ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) shuffleIndicatorButton.setOnClickListener(this);
        
        final ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) repeatIndicatorButton.setOnClickListener(this);

        // Fixed size tells RecyclerView that adapter changes never alter the list's own
        // dimensions, so notifyDataSetChanged does not force a relayout of the parent.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Resolved only once per instance; a value already set is kept.
        if (defaultTitleResId == -1)
        {
            defaultTitleResId = ColorResolver.resolve(this);
        }
        
            // check if track info was previously being retrieved
        
        boolean gettingTrackInfo = false;
        
        // Restores the fields written by onSaveInstanceState, using the same keys, so an open or
        // pending track info dialog and the title text survive recreation.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            
            lastBadHtml = savedInstanceState.getString(LastBad7HtmlKey);
            
            // getParcelable returns null when the key is absent, and onSaveInstanceState writes
            // the key only for a non-null pendingTrack. gettingTrackInfo is therefore true exactly
            // when a lookup was running, and that sets the playlist max age below to 0.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            
            gettingTrackInfo = (pendingTrack != null);
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            
            // Puts the saved title back before any service broadcast arrives.
            if (statusText != null) setTrackTitle(statusText);
            
            // startProgressWhenReady, needRefreshAction and playlistExpandable are restored so
            // that the branch below can skip recomputing them while the manager is still loading.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        
            // start the first track once the playlist is ready (only on a
            // fresh start)
        
        if (savedInstanceState == null)
        {
            restoreScrollPending = true;
        }
        else
        {
            restoreScrollPending = false;
        }
        
        
            // load the playlist unless the playlist manager already holds one
        
        if (!Audio305659_PlaylistManager.isLoading(this))
        {
            
                // if expandable playlist determine whether expansion needed
                
            if (playlistExpandable = Playlist.isExpandable(this, R.array.Audio305659_track_types, R.array.Audio305659_track_files))
            {
                
                    // keep the refresh action in the menu
                
                needRefreshAction = true;
                
                
                    // load the saved playlist; it may be at most a day old
                    // unless track info is being shown or retrieved
                
                long expansionIntervalMs = (showingTrackInfo || gettingTrackInfo ? 0 :
                                            24 * 60 * 60 * 1000);
                
                // Asks the manager to load the saved playlist file. The manager answers with
                // PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
                // PlaylistManagerReceiver call expandPlaylist to rebuild the list from resources.
                Intent expanderIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager.action.LOAD",
                                                   null, this, Audio305659_PlaylistManager.class);
                
                expanderIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                                        PLAYLIST_FILENAME);
                
                // Sends expansionIntervalMs: 86,400,000 ms (24 × 60 × 60 × 1000, one day)
                // normally, or 0 when track info was showing or being fetched.
                expanderIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                        expansionIntervalMs);
                
                startService(expanderIntent);
            }
            else
            {
                // A playlist that is not expandable is built here, synchronously, from four
                // parallel resource arrays (files, titles, descriptions, types), with no manager
                // round trip. The list can therefore be filled at once.
                Playlist.PlaylistExpander expander =
                 new Playlist.PlaylistExpander(this);
                
                expander.playlistId = "Audio305659/playlist_788346_504518_305659";
                
                Playlist.PlaylistExpander resourceExpander =
                 expander.addTracks(this, R.array.Audio305659_track_files,
                                        R.array.Audio305659_track_titles,
                                        R.array.Audio305659_track_descriptions,
                                        R.array.Audio305659_track_types);
                
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from preferences, so a newly built playlist starts in the user's
                // last shuffle and repeat modes.
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                
                playlist = resourceExpander.build();
                
                // At this point the service is not yet bound, so the auto-start branch in
                // refreshList waits and onServiceConnected handles it instead.
                refreshList();
            }
        }
        else
        {
            // The manager is already loading, for example after the activity was recreated during
            // a load. Only a fresh start recomputes expandability; after recreation the bundle has
            // already supplied both flags.
            if (savedInstanceState == null)
            {
            
                    // refresh action is read by onCreateOptionsMenu
            
                needRefreshAction = playlistExpandable =
                 Playlist.isExpandable(this, R.array.Audio305659_track_types, R.array.Audio305659_track_files);
            }

            // The menu does not exist yet, so startRefreshAnimation only sets
            // startProgressWhenReady, and onCreateOptionsMenu then shows the progress.
            if (Audio305659_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        
        
            // make sure volume controls map to music volume
        
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        
        
            // prepare the content footer
        
        findViewById(R.id.contentAdLayout);
        
        // Runs after the content footer lookup and before the rotation and colour setup.
        AdManager.initialize();
        
        
            // save current screen orientation
        
        final Display display = ((WindowManager)getSystemService(Context.
                                 WINDOW_SERVICE)).getDefaultDisplay();
        
        // Rotation is recorded only when a display object is returned.
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        
        // -1 means no title colour was given, so applyToolbarColors takes the colours from the
        // toolbar theme.
        applyToolbarColors(-1);
    }
    
    
  //**************************************************************************
  //** onStart
  //**************************************************************************
  /** Called when the activity becomes visible to the user.
   */
    
    @Override
    protected void onStart()
    {
        // The order matters: bind first, then register the receivers, then update the seek bar
        // from whatever service reference is present.
        super.onStart();
        
        
            // read the preferred player type
            
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        
            // bind to service
            
        if (!serviceBound && !serviceBindRequested)
        {
            // The flag is set before the asynchronous bind, so a repeated onStart cannot issue a
            // second bindService before onServiceConnected sets serviceBound.
            serviceBindRequested = true;
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null,
                                       this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The connection arrives
            // later in serviceConnection.onServiceConnected, so a first start has no audioService
            // for the rest of this method.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        
        
            // establish broadcast receivers
            
        if (audioServiceReceiver == null)
        {
            // Five service broadcasts are routed to AudioServiceReceiver. It ignores all of them
            // unless the service is playing this activity's playlist.
            IntentFilter audioServiceFilter =
             new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            
            audioServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter =
             new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            
            setRingtoneFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        
        if (playlistManagerReceiver == null)
        {
            // Replies from the playlist manager to LOAD, EXPAND and SAVE requests, plus its
            // errors. PlaylistManagerReceiver handles them.
            IntentFilter playlistManagerFilter =
             new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager.broadcast.PLAYLIST_LOADED");
            
            playlistManagerFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        
        
            // update seekbar in case service is already running
        
        updateSeekBar();
    }
    
    
  //**************************************************************************
  //** onResume
  //**************************************************************************
  /** Called when the user resumes the activity which was previously paused.
   */
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    
  //**************************************************************************
  //** onRestart
  //**************************************************************************
  /** Called when the activity is in paused or background state and moved to
   *  the foreground.
   */
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // Ads are refreshed on return only for expandable playlists.
        if (playlistExpandable) AdManager.refresh();
    }
    
    
  //**************************************************************************
  //** onRestoreInstanceState
  //**************************************************************************
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
  
  //**************************************************************************
  //** onPause
  //**************************************************************************
  /** Called when the current activity is being paused or sent to the
   *  background.
   */
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
            // persist the list position
        
        savePosition();
        
        // Cleared at every pause; only onRetainCustomNonConfigurationInstance sets it again.
        retainingInstance = false;
    }
    
    
  //**************************************************************************
  //** onStop
  //**************************************************************************
  /** Called when the activity is no longer visible to the user.
   */
    
    @Override
    protected void onStop()
    {
        super.onStop();

        
            // save an expandable playlist unless the playlist manager is
            // already saving it
        
        if (playlistExpandable && !Audio305659_PlaylistManager.isSaving(this))
        {
            // The current playlist is handed to the manager for saving. The call is skipped while
            // the manager is already saving, so two saves are not queued at once.
            savePlaylist();
        }
        
        if (cacheTask != null)
        {
            // cancel(true) flags the task and may interrupt it. The loop in doInBackground checks
            // isCancelled before each item, and onPostExecute does not redraw a cancelled task's
            // result.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
            // unbind from service if bound
        
        if (serviceBound || serviceBindRequested)
        {
            // An ordinary unbind does not trigger onServiceDisconnected, so the flags are reset
            // here by hand. audioService keeps its reference until onDestroy.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        
        if (audioServiceReceiver != null)
        {
            // Unregistering a receiver that is not registered throws IllegalArgumentException. The
            // null checks and the nulling after each call keep every receiver to one unregister
            // per registration.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
            // make sure widget references aren't held
        
        trackTitleView = null;
        // Nulling seekBar ends the progressUpdater loop, which only reposts itself while seekBar
        // is set. Nulling trackTitleView makes the next updateSeekBar take the title from the
        // service again.
        seekBar = null;
        
            // onServiceConnected starts the blinking again after the
            // restart when playback is paused
        
        if (blinkTimer != null) blinkTimer.stop();
        // Stopping the blink could leave the time hidden mid-cycle, so it is forced visible.
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        
            // stop refresh animation now
        
        stopRefreshAnimation();
    }
    
    
  //**************************************************************************
  //** onDestroy
  //**************************************************************************
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // The running lookup is cancelled and pendingTrack dropped. A recreated activity restarts
        // the lookup from the copy that onSaveInstanceState stored earlier.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrack = null;
        // The only place audioService is cleared; onStop leaves it set.
        audioService = null;
    }
    
    
  //**************************************************************************
  //** onToolbarSwatchReady
  //**************************************************************************
    
    @Override
    protected void onToolbarSwatchReady(int backgroundColor,
                                        int titleColor)
    {
        // -1 means no background colour was supplied, so the control bar keeps its current
        // background.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            
            final LinearLayout controls =
             (LinearLayout) findViewById(R.id.music_controls);
            
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        
        // titleColor is passed on unchanged, including -1, which applyToolbarColors resolves from
        // the theme.
        applyToolbarColors(titleColor);
    }
    
    
  //**************************************************************************
  //** applyToolbarColors
  //**************************************************************************
    
    private void applyToolbarColors(int titleColor)
    {
        // With -1, activeColor comes from the primary colour of the toolbar theme. If the
        // toolbar_theme attribute resolves to 0, activeColor keeps its previous value, which is
        // the field default on the first call.
        if (titleColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this,
                                            R.attr.toolbar_theme);
            
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = titleColor;
        }
        
        // inactiveColor defaults to activeColor. When a toolbar theme exists, it becomes the
        // theme's secondary colour derived from activeColor.
        inactiveColor = activeColor;
        
        int toolbarTheme = ThemeUtils.resolveResourceId(this,
                                        R.attr.toolbar_theme);
            
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                                                      activeColor);
        }
        
        // Play, pause, previous, next and the time and title texts get activeColor. Shuffle and
        // repeat start with inactiveColor; updateShuffleIndicator and updateRepeatIndicator retint
        // them to match the mode.
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        final TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) titleText.setTextColor(activeColor);
        
        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setTextColor(activeColor);
        
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        
        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setTextColor(activeColor);
    }
    
    
  //**************************************************************************
  //** onBackPressed
  //**************************************************************************
  /** Actions to be taken when the device back key is pressed
   */
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    
  //**************************************************************************
  //** onItemClick
  //**************************************************************************
  /** Plays the track that was tapped in the list.
   */
    
    @Override
    public void onItemClick(int position)
    {
        // A negative position, such as RecyclerView's -1 for a row no longer bound, is ignored.
        if (position >= 0)
        {
            playTrackAt(position);
            
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    
  //**************************************************************************
  //** onCreateTrackContextMenu
  //**************************************************************************
    
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // With no playlist or an invalid position, the menu is left empty.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        
        final AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // The group id names the action and the item id carries the playlist position, which
            // onContextItemSelected reads back with getItemId. Menu.FIRST is 1, so the groups are
            // 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track info.
            menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
            // offer ringtone, notification sound, alarm sound and share
            // options
        
        if (ringtoneMenuEnabled && hasCellularRadio())
        {
            // The ringtone entry appears only when hasCellularRadio reports a phone radio, which
            // includes the case where no TelephonyManager is available.
            menu.add(Menu.FIRST, position, 0,
                     R.string.audio_context_menu_ringtone);
        }
        
        if (notificationMenuEnabled)
        {
            menu.add(Menu.FIRST + 1, position, 0,
                     R.string.audio_context_menu_notification_sound);
        }
        
        if (alarmMenuEnabled)
        {
            menu.add(Menu.FIRST + 2, position, 0,
                     R.string.audio_context_menu_alarm_sound);
        }
        
        if (shareMenuEnabled)
        {
            menu.add(Menu.FIRST + 3, position, 0,
                     R.string.audio_context_menu_share);
        }
    }
    
    
  //**************************************************************************
  //** onContextItemSelected
  //**************************************************************************
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // This is the playlist position stored by onCreateTrackContextMenu, not a resource id.
        final int position = item.getItemId();
        
        // Items without a stored position (-1) skip the switch and go straight to super.
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                // Each sound entry takes one of two paths. If the app may already write system
                // settings, it goes straight to the storage permission check. Otherwise the write
                // settings screen comes first, and onActivityResult continues with
                // requestStorageThenSet.
                case Menu.FIRST:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageThenSet(REQUEST_SET_RINGTONE_PERMISSION, position);
                        }
                        else
                        {
                            requestSettingsThenSet(REQUEST_SET_RINGTONE_PERMISSION, position);
                        }
                    }
                    // Returning true consumes the selection even when the entry is switched off.
                    return true;
                    
                case Menu.FIRST + 1:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageThenSet(REQUEST_SET_NOTIFICATION_PERMISSION, position);
                        }
                        else
                        {
                            requestSettingsThenSet(REQUEST_SET_NOTIFICATION_PERMISSION, position);
                        }
                    }
                    return true;
                    
                case Menu.FIRST + 2:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageThenSet(REQUEST_SET_ALARM_PERMISSION, position);
                        }
                        else
                        {
                            requestSettingsThenSet(REQUEST_SET_ALARM_PERMISSION, position);
                        }
                    }
                    return true;
                    
                case Menu.FIRST + 3:
                    
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;
                        
                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(position);
                            
                            if (audioItem != null)
                            {
                                // The share text is built from the long-pressed item, not from the
                                // track that is playing.
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                
                                if (nowPlayingText.length() == 0)
                                {
                                    // Fallback text: listening_to formatted with the colour
                                    // resolver's result for defaultTitleResId.
                                    nowPlayingText = getString(R.string.listening_to,
                                                               ColorResolver.resolve(this, defaultTitleResId));
                                }
                                
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    return true;
                    
                // Only stores the item and opens the progress dialog; onPrepareDialog starts the
                // actual lookup.
                case Menu.FIRST + 5:
                    
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);
                        
                        if (audioItem != null)
                        {
                            pendingTrack = audioItem;
                            
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                    
                // Groups 11 and 12 (Menu.FIRST + 10 and + 11) both download the item into the
                // cache; only group 11 asks for autoplay, through the third argument or the
                // AUTOPLAY extra. Without a bound cache service, an intent carrying the same data
                // starts it. Live streams and items that are not cacheable are skipped.
                case Menu.FIRST + 10:
                case Menu.FIRST + 11:
                    
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);
                        
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                                // the first of these two groups plays the item once downloaded
                            
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(audioItem.uri,
                                 false, (item.getGroupId() == Menu.FIRST + 10));
                            }
                            else
                            {
                                Intent intent = new Intent(
                                 "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null,
                                 getApplicationContext(),
                                 AudioCacheService.class);
                                
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                                audioItem.uri);
                                
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
                                                (item.getGroupId() == Menu.FIRST + 10));
                                
                                startService(intent);
                            }
                            
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                    
                // A download can be cancelled only through a bound cache service; otherwise the
                // selection is consumed with no effect.
                case Menu.FIRST + 12:
                    
                    if (playlist != null && audioCacheService != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);
                        
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                
                // Groups 14 and 15 (Menu.FIRST + 13 and + 14) both simply play the long-pressed
                // track.
                case Menu.FIRST + 13:
                    
                    playTrackAt(position);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                    
                    return true;
                
                case Menu.FIRST + 14:
                    
                    playTrackAt(position);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                    
                    return true;
                
                // Acts only when the service holds this playlist and the long-pressed row is its
                // current track. Autoplay is turned off and startIndex set to 0 before the pause
                // action is sent.
                case Menu.FIRST + 15:
                    
                    if (audioService != null && playlist != null)
                    {
                        boolean clobber = (playlist.isSameAs(audioService.getPlaylist()) &&
                                           playlist.isCurrentIndex(position));
                        
                        if (clobber)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                                    audioService.getClass()));
                        }
                    }
                    
                    return true;
                
                // Same condition as the pause entry above, but sends the stop action.
                case Menu.FIRST + 16:
                    
                    if (audioService != null && playlist != null)
                    {
                        boolean clobber = (playlist.isSameAs(audioService.getPlaylist()) &&
                                           playlist.isCurrentIndex(position));
                        
                        if (clobber)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            
                            startService(new Intent(audioService.getStopAction(), null, this,
                                                    audioService.getClass()));
                        }
                    }
                    
                    return true;
                
                // Rewinds the current track to 0 when the condition holds, and resets the item's
                // cached size to 0 when the cache service is bound. The list is redrawn if either
                // step ran.
                case Menu.FIRST + 17:
                    
                    boolean notifyChange = false;
                    
                    if (audioService != null && playlist != null)
                    {
                        boolean clobber = (playlist.isSameAs(audioService.getPlaylist()) &&
                                           playlist.isCurrentIndex(position));
                        
                        if (clobber)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            
                            audioService.seekTo(0);
                            
                            notifyChange = true;
                        }
                        
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            notifyChange = true;
                        }
                        
                        if (notifyChange)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    
                    return true;
                
                // Deletes the cached copy, either directly through the bound cache service or by
                // starting that service with a DELETE intent.
                case Menu.FIRST + 18:
                    
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);
                        
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                 "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null,
                                 getApplicationContext(),
                                 AudioCacheService.class);
                                
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                                audioItem.uri);
                                
                                startService(intent);
                            }
                        }
                    }
                    return true;
                    
                default:
                    break;
            }
        }
        
        // Reached for an unknown group or for position -1.
        return super.onContextItemSelected(item);
    }
    
    
  //**************************************************************************
  //** onPrepareDialog
  //**************************************************************************
  /** Called by the managed dialog framework when a dialog is to be shown.
   */
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        // Fills the track info view from the trackInfo fields. Each optional section's heading,
        // divider and text are shown together when its value is non-empty and all hidden
        // otherwise.
        if (id == DIALOG_TRACK_INFO)
        {
            // Nothing is filled when the flag is off or before onCreateDialog has inflated the
            // view.
            if (!showingTrackInfo || trackInfoView == null) return;
            
            final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null)
            {
                // A null or empty title shows the track_has_no_title string instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    title.setText(trackInfoTitle);
                }
                else
                {
                    title.setText(getString(R.string.track_has_no_title));
                }
            }
            
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistDivider = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
                
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistDivider != null) artistDivider.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }
            
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumDivider = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
                
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumDivider != null) albumDivider.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }
            
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearDivider = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
                
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearDivider != null) yearDivider.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }
            
            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
                
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }
            
            final View descriptionHeading = trackInfoView.findViewById(
                                             R.id.description_heading);
            
            final View descriptionDivider = trackInfoView.findViewById(
                                             R.id.description_line);
            
            final TextView descriptionText = (TextView) trackInfoView.findViewById(
                                              R.id.description_text);
            
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
                
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                                   R.id.scrollview);
                    
                    if (scrollView != null)
                    {
                        // Posting defers the scroll until after the dialog's layout pass, so the
                        // restored trackInfoScrollY is applied to a measured description instead
                        // of an unmeasured one.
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
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Copied into a final local so the runnables below can use it after pendingTrack is
            // cleared.
            final AudioItem ti = pendingTrack;
            
            if (ti != null)
            {
                // A live stream is queried only when its address differs from lastBadHtml.
                // Otherwise empty metadata is shown at once, without a lookup.
                if (ti.type.isLiveStream())
                {
                    if (isNewHtml(ti.uri))
                    {
                        pendingTrack = ti;
                        
                            // a failed stream lookup is remembered so the same
                            // address is not queried again
                        
                        final RemoteTrackInfoTask.Listener til = new Audio305659TrackCallback(this, ti);
                        
                        // Held in trackInfoTask so it can be cancelled; it reports through the
                        // listener built around this activity and the item.
                        StreamTrackInfoTask task = new StreamTrackInfoTask(til);
                        
                        trackInfoTask = task;
                        
                        task.execute(new String[] {ti.uri});
                    }
                    else
                    {
                        showTrackInfo(ti, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingTrack = ti;
                    
                    final TrackInfoListener til = new Audio305659TrackInfoListener(this, ti);
                    
                    // Asset items are read from a file descriptor. A non-empty playlist folder is
                    // prefixed, so a folder "f" and an item uri "t.mp3" open "f/t.mp3".
                    if (ti.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(til);
                        
                        trackInfoTask = task;
                        
                        try
                        {
                            String filename = ti.uri;
                            
                            if (playlist != null && playlist.folder != null &&
                               !"".equals(playlist.folder))
                            {
                                filename = playlist.folder + "/" + filename;
                            }
                            
                            // openFd throws IOException for a missing asset, and also for one
                            // stored compressed.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            
                            task.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e)
                        {
                            // On failure the task state is cleared and empty metadata is shown.
                            // The call is posted so it runs after onPrepareDialog returns.
                            e.printStackTrace();
                            
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(ti, TrackMetadata.empty());
                                    }
                                });
                        }
                    }
                    else
                    {
                        // Any other item is looked up remotely by its address.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(til);
                        
                        trackInfoTask = task;
                        
                        task.execute(new String[] {ti.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // With no pending track, for example after recreation without one, the progress
                // dialog is removed on the next turn of the message loop instead of inside its own
                // onPrepareDialog.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }
    
    
  //**************************************************************************
  //** updateShuffleIndicator
  //**************************************************************************
  
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
    {
        final ImageButton shuffleIndicatorButton = (ImageButton)
         findViewById(R.id.indicator_shuffle);
        
        if (shuffleIndicatorButton != null)
        {
            // SHUFFLE keeps the current icon and tints it active. SEQUENTIAL and any other mode
            // reset the shuffle icon and tint it inactive.
            switch (playlistMode)
            {
                case SHUFFLE:
                    
                    shuffleIndicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    
                    break;
                    
                case SEQUENTIAL:
                    
                    shuffleIndicatorButton.setImageDrawable(getResources().
                     getDrawable(R.drawable.ic_shuffle_black_24dp));
                    
                    shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    
                    break;
                    
                default:
                    
                    shuffleIndicatorButton.setImageDrawable(getResources().
                     getDrawable(R.drawable.ic_shuffle_black_24dp));
                    
                    shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    
                    break;
            }
        }
    }
    
    
  //**************************************************************************
  //** updateRepeatIndicator
  //**************************************************************************
  
    private void updateRepeatIndicator(Playlist.RepeatMode playlistMode)
    {
        final ImageView repeatIndicatorButton = (ImageView)
         findViewById(R.id.indicator_repeat);
        
        if (repeatIndicatorButton != null)
        {
            // ONE_TRACK uses the repeat-one icon in activeColor, ALL_TRACKS the plain repeat icon
            // in activeColor, and OFF or any other mode the plain icon in inactiveColor.
            switch (playlistMode)
            {
                case ONE_TRACK:
                    
                    repeatIndicatorButton.setImageDrawable(getResources().
                     getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    
                    repeatIndicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    
                    break;
                    
                case ALL_TRACKS:
                    
                    repeatIndicatorButton.setImageDrawable(getResources().
                     getDrawable(R.drawable.ic_repeat_black_24dp));
                    
                    repeatIndicatorButton.setColorFilter(ThemeUtils.resolveColor(this,
                                                      R.attr.colorPrimary));
                    
                    repeatIndicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    
                    break;
                    
                case OFF:
                    
                    repeatIndicatorButton.setImageDrawable(getResources().
                     getDrawable(R.drawable.ic_repeat_black_24dp));
                    
                    repeatIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    
                    break;
                    
                default:
                    
                    repeatIndicatorButton.setImageDrawable(getResources().
                     getDrawable(R.drawable.ic_repeat_black_24dp));
                    
                    repeatIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    
                    break;
            }
        }
    }
    
    
  //**************************************************************************
  //** setShuffleMode
  //**************************************************************************
    
    private void setShuffleMode(final Playlist.ShuffleMode
                                playlistMode,
                                final String message)
    {
        if (playlist != null)
        {
            // The mode is set on both the activity's playlist and the service's. After
            // onServiceConnected has adopted the service's playlist, both are the same object.
            playlist.shuffleMode = playlistMode;
            
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playlistMode;
            
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                    // don't shuffle a second time when both share one order
                
                boolean sharesOrder = (playlist == null ?
                                       false : servicePlaylist.hasSameOrder(playlist));
                
                // When the service's order differs, it is shuffled separately from the activity's
                // playlist.
                if (!sharesOrder) servicePlaylist.shuffle();
            }
        }
        
        updateShuffleIndicator(playlistMode);
        
        // The mode name is stored in the shared preferences file; commit writes it synchronously
        // before returning.
        SharedPreferences savedMode = getSharedPreferences(SHARED_PREFS_FILE_KEY, Context.MODE_PRIVATE);
        if (savedMode != null)
        {
            SharedPreferences.Editor modeEditor = savedMode.edit();
            if (modeEditor != null)
            {
                modeEditor.putString(SHUFFLE_MODE_KEY, playlistMode.name());
                modeEditor.commit();
            }
        }
        
        // Menu paths pass null, so only the indicator buttons, which pass text, show a toast.
        if (message != null && message.length() > 0) showToast(message);
    }
    
    
  //**************************************************************************
  //** setRepeatMode
  //**************************************************************************
    
    private void setRepeatMode(final Playlist.RepeatMode
                               playlistMode,
                               final String message)
    {
        // The service is told first, then the activity's playlist, then the indicator and
        // preferences, so all of them end up with the same mode.
        if (audioService != null)
        {
            audioService.setRepeatMode(playlistMode);
        }
        
        if (playlist != null)
        {
            playlist.repeatMode = playlistMode;
        }
        
        updateRepeatIndicator(playlistMode);
        
        SharedPreferences savedMode = getSharedPreferences(SHARED_PREFS_FILE_KEY, Context.MODE_PRIVATE);
        if (savedMode != null)
        {
            SharedPreferences.Editor modeEditor = savedMode.edit();
            if (modeEditor != null)
            {
                modeEditor.putString(REPEAT_MODE_KEY, playlistMode.name());
                modeEditor.commit();
            }
        }
        
        if (message != null && message.length() > 0) showToast(message);
    }
    
    
  //**************************************************************************
  //** loadShuffleMode
  //**************************************************************************
    
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        
        SharedPreferences savedMode = getSharedPreferences(SHARED_PREFS_FILE_KEY, Context.MODE_PRIVATE);
        if (savedMode != null)
        {
            // A missing key yields SEQUENTIAL. valueOf either returns a constant or throws
            // IllegalArgumentException for an unknown name, so playlistMode is still null below
            // only when no preferences object was obtained.
            playlistMode = Playlist.ShuffleMode.valueOf(savedMode.getString(SHUFFLE_MODE_KEY,
                                                        Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        // Fallback order: the activity's playlist, then the service, then SEQUENTIAL.
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return playlistMode;
    }
    
    
  //**************************************************************************
  //** loadRepeatMode
  //**************************************************************************
    
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode playlistMode = null;
        
        SharedPreferences savedMode = getSharedPreferences(SHARED_PREFS_FILE_KEY, Context.MODE_PRIVATE);
        if (savedMode != null)
        {
            // A missing key yields OFF. As with shuffle, valueOf throws on an unknown name and
            // never returns null.
            playlistMode = Playlist.RepeatMode.valueOf(savedMode.getString(REPEAT_MODE_KEY,
                                                       Playlist.RepeatMode.OFF.name()));
        }
        
        // Fallback order: the activity's playlist, then the service, then OFF.
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getRepeatMode();
            }
            else
            {
                playlistMode = Playlist.RepeatMode.OFF;
            }
        }
        
        return playlistMode;
    }
    
    
  //**************************************************************************
  //** onPrepareOptionsMenu
  //**************************************************************************
  /** Called by the framework when the menu is about to be shown.
   */
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null)
        {
            SubMenu menuItems = shuffleModeMenu.getSubMenu();
            if (menuItems != null)
            {
                // Marks the submenu item that matches the stored mode: SEQUENTIAL checks "off",
                // and any other mode checks "on".
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                
                final int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                
                MenuItem menuItem = menuItems.findItem(menuItemId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null)
        {
            SubMenu menuItems = repeatModeMenu.getSubMenu();
            if (menuItems != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                
                final int menuItemId;
                
                // OFF, ONE_TRACK and ALL_TRACKS map to their own items; an unlisted mode checks
                // "off".
                switch (repeatMode)
                {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                
                MenuItem menuItem = menuItems.findItem(menuItemId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    
  //**************************************************************************
  //** onRetainCustomNonConfigurationInstance
  //**************************************************************************
  /** Called when the activity is being destroyed because of a configuration
   *  change.
   */
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called while the activity is torn down for a configuration change; the flag is set
        // before delegating to super.
        retainingInstance = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    
  //**************************************************************************
  //** onCreateOptionsMenu
  //**************************************************************************
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        
            // optionally remove share action menu item
        
        if (shareActionEnabled)
        {
            // When sharing is enabled, the share item always shows as an action with the share
            // icon; otherwise it is removed from the menu.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        boolean createdMenu = false;
        
        if (needRefreshAction)
        {
            // refreshMenuItem is kept so that startRefreshAnimation and stopRefreshAnimation can
            // expand and collapse its action view. A request parked in startProgressWhenReady is
            // replayed at once.
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (startProgressWhenReady) startRefreshAnimation();
        }
        else
        {
            // With the item removed, later animation requests only set the flag.
            refreshMenuItem = null;
            
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menuInflater, menu, createdMenu);
    }
    
  //**************************************************************************
  //** onOptionsItemSelected
  //**************************************************************************
  /** Called when a menu item is selected by the user.
   */
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean rv = false;
        
        switch (item.getItemId())
        {
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                }
                
                rv = true;
            }
            break;
            
            // Repeat entries are handled only when a playlist exists. Otherwise rv stays false and
            // the item goes on to super.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    
                    rv = true;
                }
            }
            break;
            
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    
                    rv = true;
                }
            }
            break;
            
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    
                    rv = true;
                }
            }
            break;
            
            // rv is left false for the shuffle entries, so super.onOptionsItemSelected also
            // receives them after the mode is changed.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            
            case R.id.refresh:
            {
                // The list position is stored first so refreshList can scroll back to it. The
                // manager then rebuilds the playlist from resources and answers with
                // PLAYLIST_EXPANDED.
                savePosition();
                
                expandPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();
                
                rv = true;
            }
            break;
            
            // Always answers with the no_current_track message.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                
                rv = true;
            }
            break;
            
            // Share text comes from the service when it has a track: listening_to with the
            // now-playing title unless that title equals no_track, followed by a space and the
            // item's uri when it has one. Otherwise the text comes from the playlist's current
            // item. As a last resort it is listening_to with the activity title.
            case R.id.share:
            {
                String nowPlayingText = "";
                
                if (audioService != null &&
                    audioService.hasTrack())
                {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText += getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl())
                    {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                }
                // service not ready let's just use the playlist
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText += buildNowPlayingText(currentItem);
                }
                
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to,
                                               getString(R.string.Audio305659_activity_title));
                }
                
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                
                startActivity(shareIntent);
                
                rv = true;
            }
            break;
        }
        
        return rv || super.onOptionsItemSelected(item);
    }
    
    
  //**************************************************************************
  //** onCreateDialog
  //**************************************************************************
  /** Creates the managed dialogs used by this activity.
   */
    
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        final Dialog d;
        
        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
                
                // The view is inflated with each creation of the dialog. OK and cancel both clear
                // showingTrackInfo, so onSaveInstanceState no longer saves the dialog as open.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                
                final DialogInterface.OnClickListener click = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                };
                
                final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                
                d = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                 .setView(trackInfoView).setPositiveButton(android.R.string.ok, click).setOnCancelListener(cancel).create();
                
                break;
                
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Indeterminate progress dialog shown while a lookup runs. Cancelling it cancels
                // the task and clears pendingTrack, and removeDialog discards the dialog so the
                // next showDialog creates a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                d = progressDialog;
                
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                
                break;
            }
                
            default:
                
                d = super.onCreateDialog(dialogId);
                
                break;
        }
        
        return d;
    }
    
    
  //**************************************************************************
  //** onClick
  //**************************************************************************
  /** Actions to be taken when the user clicks on a button or link.
   */
    
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            final int viewId = v.getId();
            
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or at 0 when there is no playlist.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    
                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null, this, audioService.getClass());
                    
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                                    trackIndex);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
                                    0);
                    
                    startService(intent);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null) startService(new Intent(audioService.getPauseAction(),
                                                                  null, this, audioService.getClass()));
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null) startService(new Intent(audioService.getStopAction(),
                                                                  null, this, audioService.getClass()));
            }
            else if (viewId == R.id.prev)
            {
                // When the service plays this playlist, the previous action goes to the service.
                // Otherwise only the playlist's current index moves and the list is redrawn;
                // nothing is played.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                                            audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        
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
            }
            else if (viewId == R.id.next)
            {
                // Same split as previous, using the next action or a MANUAL advance of the local
                // playlist.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this,
                                            audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        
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
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles from the stored mode: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                final Playlist.ShuffleMode playlistMode = loadShuffleMode();
                
                switch (playlistMode)
                {
                    case SEQUENTIAL:
                        
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        
                        break;
                        
                    default:
                        
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        
                        break;
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each step.
                final Playlist.RepeatMode playlistMode = loadRepeatMode();
                
                switch (playlistMode)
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
    }
    
    
  //**************************************************************************
  //** onRequestPermissionsResult
  //**************************************************************************
  /** Used to process request to write to external storage
   */
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Captured before the fields are reset at the end of the method. An empty grantResults, as
        // for an interrupted request, counts as a denial.
        final int position = pendingItemIndex;
        
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_SET_NOTIFICATION_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_SET_ALARM_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                
                break;
        }
        
        // Reset after every request code, including codes passed to super, so a pending sound
        // request never outlives its prompt.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
    
    
  //**************************************************************************
  //** onActivityResult
  //**************************************************************************
  /** Called when the write settings screen returns; continues the pending
   *  request if the permission was granted.
   */
    
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        // Back from the system write settings screen. resultCode is not used; the permission is
        // read again with canWriteSettings, and when granted the request continues to the storage
        // permission step.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            
                // canWriteSettings() always returns true for versions less than
                // 23
            
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    requestStorageThenSet(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    
  //**************************************************************************
  //** onSaveInstanceState
  //**************************************************************************
  /** Saves the activity state
   */
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        
        // Written only when non-null, so onCreate sees null and no lookup is restarted otherwise.
        if (pendingTrack != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        
        savedInstanceState.putString(LastBad7HtmlKey, lastBadHtml);
        
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // key is omitted and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null)
            {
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
        
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        savedInstanceState.putString("StatusText", statusText);
    }
    
    
  //**************************************************************************
  //** onUserLeaveHint
  //**************************************************************************
  /** Called as part of the activity lifecycle when an activity is going into
   *  the background as the result of user choice.
   */
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    
  //**************************************************************************
  //** serviceConnection
  //**************************************************************************
  /** Defines callbacks for service binding, passed to bindService()
   */
    
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            // The service instance comes from the binder's serviceReference, and only then is
            // serviceBound set.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            
            updateSeekBar();
            
            // A service that is already paused starts the time blink straight away.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null) blinkTimer.start();
            }
            
                // adopt the service's playlist if it holds a matching one,
                // otherwise hand ours to the service
            
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                
                // An empty or missing service playlist receives this activity's playlist, without
                // autoplay.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // For the same playlist, the service's instance is adopted so both sides share
                    // one current index and order, and the adapter is pointed at it. When the
                    // service holds a different non-empty playlist, neither side changes.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                
                // A service playing or paused on this same playlist is left alone.
                if (restoreScrollPending)
                {
                    // Track 0 is started when the service is stopped or holds another playlist.
                    // The flag is cleared here so refreshList does not start track 0 a second
                    // time.
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist()))
                    {
                        playTrackAt(0);
                    }
                    restoreScrollPending = false;
                }
            }
            
                // update shuffle and repeat indicators
            
            updateShuffleIndicator(loadShuffleMode());
            
            updateRepeatIndicator(loadRepeatMode());
        }
        
        
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Android calls this only when the service's process is lost unexpectedly.
            // audioService keeps its old reference.
            serviceBound = false;
        }
    };
    
    
  //**************************************************************************
  //** cacheServiceConnection
  //**************************************************************************
  /** Defines callbacks for audio cache service binding
   */
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            
            // Points the cache service at this activity's own cache file before it is used.
            audioCacheService.switchCache("Audio305659_cache.dat");
        }
        
        
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Every cache reference is dropped, so code that checks audioCacheService falls back
            // to starting the service by intent.
            cacheBound = false;
            cacheLoader = null;
            audioCacheService = null;
        }
    };
    
    
  //**************************************************************************
  //** blinkTimer
  //**************************************************************************
  /** Toggles the current time display while playback is paused.
   */
    
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Alternates visibility on each tick. blinkVisible starts false, so the first tick
            // hides the time, the second shows it, and so on.
            if (currentTimeView != null)
            {
                if (blinkVisible)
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
    
    
  //**************************************************************************
  //** updateSeekBar
  //**************************************************************************
  /** Used to update the SeekBar object associated with a recently started or
   *  restored audio service.
   */
    
  private void updateSeekBar()
  {
      // Looked up again on every call because onStop nulls the field.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      
      if (seekBar != null)
      {
          // The bar is enabled only when the service is playing this playlist; otherwise it is
          // disabled and keeps its listener.
          if (audioService != null && isPlayingPlaylist())
          {
              seekBar.setEnabled(true);
              
              if (audioService.hasTrack())
              {
                  seekBar.setMax(audioService.getDuration());
                  
                  // The title is set only when no title view is cached, that is after onStop or
                  // playTrackAt cleared it, so a new binding or a just-started track shows the
                  // service's text.
                  if (trackTitleView == null)
                      setTrackTitle(audioService.getNowPlayingText());
                  
                  int pos = audioService.getPosition();
                  
                  // A position of -1 resets the bar and the label to 0:00. The same rule applies
                  // to the total time below.
                  if (pos != -1)
                  {
                      seekBar.setProgress(pos);
                      setCurrentTimeText(TimeFormatter.format(pos));
                  }
                  else
                  {
                      seekBar.setProgress(0);
                      setCurrentTimeText("0:00");
                  }
                  
                  int duration = audioService.getDuration();
                  
                  if (duration != -1)
                  {
                      setTotalTimeText(TimeFormatter.format(duration));
                  }
                  else
                  {
                      setTotalTimeText("0:00");
                  }
                  
                  // Starts the one-second progress loop only while the service is playing; each
                  // progressUpdater run reposts itself.
                  if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
              }
              else
              {
                  seekBar.setProgress(0);
              }
              
              // Only drags by the user move playback. When the service plays another playlist,
              // only the label follows the thumb.
              seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
              {
                  @Override
                  public void onProgressChanged(SeekBar seekBar, int progress,
                                                boolean fromUser)
                  {
                      if (fromUser && audioService != null)
                      {
                          if (isPlayingPlaylist())
                          {
                              audioService.seekTo(progress);
                          }
                          
                          setCurrentTimeText(TimeFormatter.format(progress));
                      }
                  }

                  @Override
                  public void onStartTrackingTouch(SeekBar seekBar) { }

                  @Override
                  public void onStopTrackingTouch(SeekBar seekBar) { }
              });
              
                  // ensure external controls are set also
              
              updatePlayPauseButtons(audioService.isPlaying());
          }
          else
          {
              seekBar.setEnabled(false);
          }
      }
  }
  
  
  //**************************************************************************
  //** progressUpdater
  //**************************************************************************
  /** Used to update the SeekBar progress.
   */
    
  private Runnable progressUpdater = new Runnable()
  {
      @Override
      public void run()
      {
          // The loop ends when the service reference is gone, when seekBar has been nulled by
          // onStop, or when playback is no longer playing.
          if (audioService != null)
          {
              if (seekBar != null)
              {
                  final int pos = audioService.getPosition();

                  if (pos != -1)
                  {
                      seekBar.setProgress(pos);
                      setCurrentTimeText(TimeFormatter.format(pos));
                  }
                  else
                  {
                      // A position of -1 goes to setProgress, which ProgressBar clamps to its
                      // minimum, and the label shows 0:00.
                      seekBar.setProgress(pos);
                      setCurrentTimeText("0:00");
                  }

                  if (audioService.isPlaying())
                      seekBar.postDelayed(progressUpdater, 1000);
              }
          }
      }
  };
  
  
  //**************************************************************************
  //** updatePlayPauseButtons
  //**************************************************************************
  /** Used to show either the Play or Pause button. If given the true flag,
   *  the Pause button will be shown.
   */
    
  private void updatePlayPauseButtons(boolean isPlaying)
  {
        // Playback counts as playing here only when it is this playlist, so while the service
        // plays another list, Play stays visible. Exactly one of the two buttons is visible
        // afterwards.
        isPlaying = (isPlaying && isPlayingPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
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
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
   }
  
  
  //**************************************************************************
  //** isPlayingPlaylist
  //**************************************************************************
  /** Returns true if this activity's playlist is the one held by the audio
   *  service.
   */
    
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }
    
    
  //**************************************************************************
  //** isCachedFileAvailable
  //**************************************************************************
  /** Returns true if the cached file for the given address exists.
   */
    
    private boolean isCachedFileAvailable(String uri)
    {
        // The guards stop getFilePath from being called without a service or with a null or empty
        // address.
        return (audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getFilePath(uri)).exists());
    }
    
    
  //**************************************************************************
  //** applyPlaylist
  //**************************************************************************
  /** Hands a newly loaded playlist to the audio service, keeping the track
   *  the service is currently on.
   */
    
    private static void applyPlaylist(Audio305659 activity, Playlist pl)
    {
        // Static, so it works on the activity passed in. At both call sites that activity's
        // playlist field already equals pl.
        if (activity.audioService != null && pl != null)
        {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                
                // When the service's playlist differs from pl and is not the same list, the method
                // returns early and the service keeps its own playlist.
                if (!servicePlaylist.matches(activity.playlist))
                {
                    if (!servicePlaylist.isSameAs(pl))
                    {
                        return;
                    }
                    
                    // The service's own index is kept if it still points at the service's current
                    // item. Otherwise that item is looked up in pl, first as the same item and
                    // then by uri. For example, with the service index at -1 and the current
                    // item's uri at 5 in pl, pl's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                                                       activity.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        
                        if (currentItem != null)
                        {
                            index = pl.indexOf(currentItem);
                            
                            if (index == -1)
                            {
                                index = pl.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    
                    if (pl.isValidIndex(index))
                    {
                        pl.setCurrentIndex(index);
                    }
                }
                
                // pl takes the service's playback state before it is handed over, so rows redraw
                // with the live state.
                pl.playbackState = activity.audioService.getState();
            }
            
            activity.audioService.setPlaylist(pl);
            activity.audioService.startIndex = 0;
        }
    }
    
    
  //**************************************************************************
  //** savePlaylist
  //**************************************************************************
  /** Used to persist the playlist through the playlist manager service.
   */
    
    private void savePlaylist()
    {
     // The playlist itself travels through the manager's static setter, not the intent. It is set
     // before startService, so it is in place when SAVE is handled.
     Intent playlistManagerIntent = new Intent(
                                     "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager.action.SAVE",
                                     null, this, Audio305659_PlaylistManager.class);
     
     playlistManagerIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
      PLAYLIST_FILENAME);
     
        Audio305659_PlaylistManager.setCurrentPlaylist(playlist);
     
     startService(playlistManagerIntent);
    }
    
    
 //**************************************************************************
 //** expandPlaylist
 //**************************************************************************
 /** Used to start the service responsible for expanding an expandable
  *  playlist.
  */
    
    private void expandPlaylist()
    {
        // Builds a playlist template with id, source, modes and owner, without adding tracks here,
        // and hands it to the manager. The intent carries the four resource array ids, the file
        // name and a request to save after expanding. The manager replies with PLAYLIST_EXPANDED,
        // or with an ERROR status of ERROR_EXPANDING; both stop the progress.
        Intent expanderIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager.action.EXPAND",
                                           null, getApplicationContext(), Audio305659_PlaylistManager.class);
        
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        
        builder.playlistId = "Audio305659/playlist_788346_504518_305659";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        
        Audio305659_PlaylistManager.setCurrentPlaylist(builder.build());
        
        expanderIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
                                R.array.Audio305659_track_files);
        
        expanderIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
                                R.array.Audio305659_track_titles);
        
        expanderIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                R.array.Audio305659_track_descriptions);
        
        expanderIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                R.array.Audio305659_track_types);
        
        expanderIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                                PLAYLIST_FILENAME);
        
        expanderIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                true);
        
        startService(expanderIntent);
        
        // Shows progress until the receiver sees the expansion finish or fail.
        startRefreshAnimation();
    }
    
    
  //**************************************************************************
  //** refreshList
  //**************************************************************************
    
    private void refreshList()
    {
        if (recyclerView != null)
        {
            // The first call creates the adapter, with this activity as click and context menu
            // listener. Later calls only swap in the current playlist.
            if (recyclerView.getAdapter() == null)
            {
              PlaylistAdapter adapter = new PlaylistAdapter(this,
                this, this, playlist,
                R.layout.audio_list_row_audio305659);
                
              recyclerView.setAdapter(adapter);
            }
            else
            {
              PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            
            SharedPreferences activityState = getPreferences(android.content
             .Context.MODE_PRIVATE);
            
            if (activityState != null)
            {
              // Scrolls to the index stored by savePosition, or to 0 when none is stored.
              int scrollToIndex = activityState.getInt(RV_LIST_INDEX_KEY_PREFIX,
              0);

                if (layoutManager != null) layoutManager.scrollToPosition(scrollToIndex);
            }
            
            // Auto-start on a fresh start once the service is known. Track 0 is played if the
            // service is stopped, or paused on another playlist. A service playing another
            // playlist is left alone here, unlike in onServiceConnected.
            if (restoreScrollPending && playlist != null && audioService != null)
            {
              boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }

                restoreScrollPending = false;
            }
        }
    }
    
    
  //**************************************************************************
  //** playTrackAt
  //**************************************************************************
    
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
          // The current index moves before the item lookup. The item itself comes from the
          // adapter, so a position outside the adapter gives null and nothing is sent.
          playlist.setCurrentIndex(position);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter == null ? null : adapter
         .getItem(position));
        
        if (item != null && audioService != null)
        {
            // The service gets this playlist without autoplay, and the play action carries the
            // position as TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                            position);
            
            startService(intent);
            
            // Cleared so updateSeekBar sets the title from the new track.
            trackTitleView = null;
            
            // Without a binding, the play intent is reused to bind, and onServiceConnected
            // refreshes the display. With a binding, the display is refreshed now.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }
    
    
  //**************************************************************************
  //** requestStorageThenSet
  //**************************************************************************
  /** Sets the song as alarm, notification, or ringtone
   */
    
    private void requestStorageThenSet(final int requestCode, final int itemIndex)
    {

            // request permission to write to external storage if it hasn't been
            // granted, then call onRequestPermissionResult to process request
        
        pendingRequestCode = requestCode;
        // Stored first because the rationale dialog and onRequestPermissionsResult both run later
        // and read these fields.
        pendingItemIndex = itemIndex;
        
        final Audio305659 av = this;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
             != PackageManager.PERMISSION_GRANTED)
        {
            
                // show an explanation to the user first; the permission is
                // requested once the user confirms
            
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // OK requests the permission using pendingRequestCode, which holds the same value
                // as requestCode. Cancel, back and any other button clear the pending request.
                final DialogInterface.OnClickListener click =
                 new DialogInterface.OnClickListener()
                 {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                         switch (which)
                         {
                             case DialogInterface.BUTTON_POSITIVE:
                                 ActivityCompat.requestPermissions(av,
                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                 break;
                                 
                             case DialogInterface.BUTTON_NEGATIVE:
                                 pendingRequestCode = -1;
                                 pendingItemIndex = -1;
                                 break;
                                 
                             default:
                                 pendingRequestCode = -1;
                                 pendingItemIndex = -1;
                                 break;
                         }
                     }
                 };
                
                final DialogInterface.OnCancelListener cancel =
                 new DialogInterface.OnCancelListener()
                 {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                         pendingRequestCode = -1;
                         pendingItemIndex = -1;
                     }
                 };
                
                showConfirmDialog(getString(
                 R.string.file_save_permission_request), click, cancel);
            }
            else
            {
                
                    // no explanation needed, request the permission
                
                ActivityCompat.requestPermissions(av,
                 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestCode);
            }
        }
        else
        {
            
                // permission has been granted, write to external storage
            
            switch (requestCode)
            {
                // The permission is already granted, so the sound is set at once. Request codes 1,
                // 2 and 3 map to ringtone, notification and alarm.
                case REQUEST_SET_RINGTONE_PERMISSION:
                    startSetRingtone(pendingItemIndex,
                                     RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case REQUEST_SET_NOTIFICATION_PERMISSION:
                    startSetRingtone(pendingItemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case REQUEST_SET_ALARM_PERMISSION:
                    startSetRingtone(pendingItemIndex,
                                     RingtoneManager.TYPE_ALARM);
                    break;
                    
                default:
                    break;
            }
            
            // Cleared because nothing is left waiting on a prompt.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }
    
    
  //**************************************************************************
  //** requestSettingsThenSet
  //**************************************************************************
  /** Asks the user to allow this app to modify system settings; the pending
   *  request continues in onActivityResult.
   */
    
    private void requestSettingsThenSet(final int requestCode, final int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        
        final DialogInterface.OnClickListener click = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        
                        // Opens the system screen where the user allows this package to modify
                        // settings. Its result returns to onActivityResult under
                        // REQUEST_WRITE_SETTINGS_PERMISSION.
                        final Intent changeSettingsIntent =
                         new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        
                        changeSettingsIntent.setData(
                         Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        
                        startActivityForResult(changeSettingsIntent,
                         REQUEST_WRITE_SETTINGS_PERMISSION);
                        
                        break;
                        
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                        
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        
        final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          click, cancel);
    }
    
    
  //**************************************************************************
  //** hasCellularRadio
  //**************************************************************************
  /** Used to determine if the device has a phone radio.
   */
    
    private boolean hasCellularRadio()
    {
        TelephonyManager teleMgr =
         (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        // With no TelephonyManager the device is treated as having a radio. Only PHONE_TYPE_NONE
        // gives false.
        return teleMgr == null || teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    
  //**************************************************************************
  //** canWriteSettings
  //**************************************************************************
  /** Determines if this application can modify the system settings.
   */
    
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists only from API 23 (M), so older versions take the true
        // branch without calling it.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true);
    }
    
    
  //**************************************************************************
  //** startSetRingtone
  //**************************************************************************
  /** Starts the SetRingtoneService service
   */
    
    private void startSetRingtone(int position, int type)
    {
        // Checks run in order: mounted external storage, a playlist, a valid index with an item,
        // not a live stream, and a phone radio for the ringtone type. Each failure shows its own
        // toast and nothing is started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                
                if (item == null)
                {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
                    // live streams can't be used as sounds
                else if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                   getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                }
                    // no ringtone on devices without a phone radio
                else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this,
                                   R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG).show();
                }
                else
                {
                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type; its result broadcasts reach SetRingtoneReceiver.
                    Intent setRingtoneIntent =
                     new Intent(this, SetRingtoneService.class);
                    
                    setRingtoneIntent.putExtra(
                     "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM",
                         item);
                    
                    setRingtoneIntent.putExtra(
                     "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER",
                         playlist.folder);
                    
                    setRingtoneIntent.putExtra(
                     "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE",
                         type);
                    
                    startService(setRingtoneIntent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                           getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    
  //**************************************************************************
  //** getSoundTypeName
  //**************************************************************************
  /** Returns the name of the sound type (Ringtone, Notification Sound or
   *  Alarm Sound) and throws an IllegalArgumentException for any other type.
   */
    
    private String getSoundTypeName(int type)
    {
        // The only callers pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, so the throwing
        // branch is not reached from them.
        String rv;
        
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                
                rv = getString(R.string.ringtone);
                
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                
                rv = getString(R.string.notification_sound);
                
                break;
            case RingtoneManager.TYPE_ALARM:
                
                rv = getString(R.string.alarm_sound);
                
                break;
            default:
                
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return rv;
    }
    
    
  //**************************************************************************
  //** startRefreshAnimation
  //**************************************************************************
  /** Used to update the menu refresh item to show a progress indicator.
   */
    
    private MenuItem refreshMenuItem;
    
    /**
     * With a menu item, its action view is expanded now and the parked request is cleared. Without
     * one, the request is parked in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }
    
    
  //**************************************************************************
  //** stopRefreshAnimation
  //**************************************************************************
  /** Used to update the menu refresh item to stop showing a progress indicator.
   */
    
    void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        
        // The flag is cleared even without a menu item, so a parked start request is dropped.
        startProgressWhenReady = false;
    }
    
    
  //**************************************************************************
  //** savePosition
  //**************************************************************************
  /** Used to persist the current position of the audio recycler view.
   */
    
    private void savePosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION means no row is fully visible; position 0 is stored instead.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (firstVisiblePosition == NO_POSITION) firstVisiblePosition = 0;
            
            // getPreferences uses a file private to this activity. It stores the list index, the
            // playback state name and the current track index; refreshList reads back only the
            // list index.
            SharedPreferences activityState = getPreferences(android.content.
             Context.MODE_PRIVATE);
            
            if (activityState != null)
            {
                SharedPreferences.Editor stateEditor = activityState.edit();
                
                if (stateEditor != null)
                {
                    stateEditor.putInt(RV_LIST_INDEX_KEY_PREFIX,
                                           firstVisiblePosition);
                    
                    if (playlist != null)
                    {
                        stateEditor.putString(PLAYER_STATE_KEY_PREFIX,
                                              playlist.playbackState.name());
                        
                        stateEditor.putInt(TRACK_INDEX_KEY_PREFIX,
                                           playlist.getCurrentIndex());
                    }
                    
                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    stateEditor.commit();
                }
            }
        }
    }
    
    
  //**************************************************************************
  //** setCurrentTimeText
  //**************************************************************************
    
    private void setCurrentTimeText(String v)
    {
        // Views are looked up once and cached. onStop clears only trackTitleView, so the time
        // views stay cached.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        
        if (currentTimeView != null) currentTimeView.setText(v);
    }
    
    
  //**************************************************************************
  //** setTotalTimeText
  //**************************************************************************
    
    private void setTotalTimeText(String v)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        
        if (totalTimeView != null) totalTimeView.setText(v);
    }
    
    
  //**************************************************************************
  //** setTrackTitle
  //**************************************************************************
    
    private void setTrackTitle(String v)
    {
        // statusText is stored even when the view is missing, so the bundle still saves the latest
        // title.
        statusText = v;
        
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        
        if (trackTitleView != null) trackTitleView.setText(v);
    }
    
    
  //**************************************************************************
  //** buildNowPlayingText
  //**************************************************************************
    
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlaying = "";
        
        if (audioItem != null)
        {
            // With a title, artist, album and year follow in brackets, separated by commas,
            // skipping empty ones. For example title T, artist A and year Y with a URL give "T (A,
            // Y) uri". Without a title, the uri alone is used, or "" when it is empty. Every
            // result, even for a null item, goes through the listening_to format.
            nowPlaying = audioItem.title;
            
            if (nowPlaying != null && nowPlaying.length() > 0)
            {
                final String artistName = audioItem.artist;
                final String albumName = audioItem.album;
                final String albumYear = audioItem.year;
                
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasYear = (albumYear != null && albumYear.length() > 0);
                
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying += " (";
                    
                    if (hasArtist)
                    {
                        nowPlaying += artistName;
                        
                        if (hasAlbum)
                        {
                            nowPlaying += ", " + albumName;
                        }
                        
                        if (hasYear)
                        {
                            nowPlaying += ", " + albumYear;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying += albumName;
                        
                        if (hasYear)
                        {
                            nowPlaying += ", " + albumYear;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying += albumYear;
                    }
                    
                    nowPlaying += ")";
                }
                
                if (audioItem.hasUrl())
                {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += audioItem.uri;
                }
            }
            else
            {
                final String downloadLink = audioItem.uri;
                
                if (downloadLink != null && downloadLink.length() > 0)
                {
                    nowPlaying = audioItem.uri;
                }
                else
                {
                    nowPlaying = "";
                }
            }
        }
        
        return getString(R.string.listening_to, nowPlaying);
    }
    
    
  //**************************************************************************
  //** showToast
  //**************************************************************************
  
    private void showToast(String nowPlaying)
    {
        if (nowPlaying != null && nowPlaying.length() > 0)
        {
            // The toast is created empty on first use and then only has its text replaced.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(nowPlaying);
                toast.show();
            }
        }
    }
    
    
  //**************************************************************************
  //** INNER CLASS AudioServiceReceiver
  //**************************************************************************
  /** Used to respond to an internal broadcast from the audio service.
   */
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (!isPlayingPlaylist()) return;
            
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action))
            {
                final String playbackStateString = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                // An absent or unknown STATE extra makes valueOf throw.
                final AudioService.PlaybackState newPlaybackState = AudioService.PlaybackState.valueOf(playbackStateString);
                
                switch (newPlaybackState)
                {
                    // Paused shows Play and starts the blink; Preparing, Playing and Stopped stop
                    // it and leave the time visible.
                    case Paused:
                        
                        updatePlayPauseButtons(false);
                        
                        if (blinkTimer != null) blinkTimer.start();
                        
                        break;
                        
                    // Preparing takes the new title from the service, shows Pause and resets the
                    // bar and time for the next track.
                    case Preparing:
                        
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        updatePlayPauseButtons(true);
                        
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        
                        break;
                        
                    // Playing rereads everything through updateSeekBar, which also restarts the
                    // one-second progress loop.
                    case Playing:
                        
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        break;
                        
                    case Stopped:
                        
                        // The bar may have been nulled by onStop, so it is looked up again before
                        // the reset.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        
                        updatePlayPauseButtons(false);
                        
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        // clear the title on stop, unless it's no tracks
                        
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        
                        break;
                        
                    default:
                        
                        break;
                }
                
                // Rows are redrawn after every state change so each row reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    final int newPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                
                // Empty text becomes the no_track string. Non-empty text received while the
                // service is stopped becomes "", unless the title currently shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlaying = "";
                    }
                }
                
                setTrackTitle(nowPlaying);
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action))
            {
                    // nothing to do
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action))
            {
                final String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                
                // Errors replace the title text; a missing message leaves the title as it is.
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
        
    }  // END INNER CLASS AudioServiceReceiver
    
    
  //**************************************************************************
  //** INNER CLASS SetRingtoneReceiver
  //**************************************************************************
  /** Receives the results broadcast by SetRingtoneService; no action is
   *  taken on them.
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
    
    
 //**************************************************************************
 //** INNER CLASS PlaylistManagerReceiver
 //**************************************************************************
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares against the old playlist.
                // The service is overwritten only when it had no playlist or held the old one.
                boolean clobber = (audioService != null && (audioService.getPlaylist() == null ||
                                   audioService.getPlaylist().isSameAs(playlist)));
                
                // The loaded playlist takes the stored modes, so preferences win over whatever the
                // file contained.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                
                Playlist pl = Audio305659_PlaylistManager.getCurrentPlaylist();
                
                if (pl != null)
                {
                    playlist = pl;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // The service's current track is carried into the new playlist before the
                    // list, the indicators and the seek bar are refreshed.
                    applyPlaylist(Audio305659.this, playlist);
                    
                    refreshList();
                    
                    updateShuffleIndicator(loadShuffleMode());
                    
                    updateRepeatIndicator(loadRepeatMode());
                    
                    savePlaylist();
                    
                    if (clobber)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                    updateSeekBar();
                    
                    // A service paused on this playlist resumes the time blink.
                    if (audioService != null && isPlayingPlaylist() &&
                              audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be used, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Follows the loaded case without saving, since expandPlaylist already asked the
                // manager to save after expanding. The progress stops even when no playlist came
                // back.
                boolean clobber = (audioService == null ? false :
                                   (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSameAs(playlist)));
                
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                
                Playlist pl = Audio305659_PlaylistManager.getCurrentPlaylist();
                
                if (pl != null)
                {
                    playlist = pl;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    applyPlaylist(Audio305659.this, playlist);
                    
                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    
                    updateRepeatIndicator(loadRepeatMode());
                    
                    if (clobber)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                stopRefreshAnimation();
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager.broadcast.ERROR".equals(action))
            {
               final String playlistStatusString = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                
                if (playlistStatusString != null)
                {
                    // Only ERROR_EXPANDING acts, by stopping the progress. An unknown status name
                    // makes valueOf throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    
                    switch (playlistStatus)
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
        
    }  // END INNER CLASS PlaylistManagerReceiver
    
    
 //**************************************************************************
 //** INNER CLASS AudioCacheServiceReceiver
 //**************************************************************************
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
        
    }
    
    
  //**************************************************************************
  //** applyTrackMetadata
  //**************************************************************************
    
    private static void applyTrackMetadata(Audio305659 activity,
                                           AudioItem item,
                                           TrackMetadata metadata)
    {
        // Without metadata, only the item title is shown and the stream section is blank.
        if (metadata == null || metadata == TrackMetadata.empty())
        {
            activity.trackInfoTitle = item.title;
            
            activity.trackInfoShoutcast = "";
        }
        else
        {
           final String br = System.getProperty("line.separator");
            
            if (metadata.getSongTitle().length() > 0)
            {
                // The stream's song title goes below the item title after an empty line: item
                // title, two line separators, then the song title.
                activity.trackInfoTitle = item.title + br + br + metadata.getSongTitle();
            }
            else
            {
                activity.trackInfoTitle = item.title;
            }
            
            // Status 0 reads as offline and any other value as online. Lines follow for current
            // and unique listeners, peak, maximum and bitrate.
            activity.trackInfoShoutcast = (metadata.status != 0 ?
             activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline))
             + br + activity.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
             + br + activity.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
             + br + activity.getString(R.string.metadata_max_listeners, metadata.maxListeners)
             + br + activity.getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        
        // Artist, album and year are always emptied, so onPrepareDialog hides those sections; the
        // description comes from the item.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }
    
    
  //**************************************************************************
  //** showTrackInfo
  //**************************************************************************
    
    void showTrackInfo(final AudioItem item,
                               final TrackMetadata metadata)
    {
        // Task state is cleared at once, while the dialog work is posted to the handler's thread.
        trackInfoTask = null;
        pendingTrack = null;
        
        if (handler != null)
        {
            final Audio305659 tv = this;
            
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    
                    applyTrackMetadata(tv, item, metadata);
                    
                    tv.trackInfoScrollY = 0;
                    tv.showingTrackInfo = true;
                    tv.showDialog(DIALOG_TRACK_INFO);
                    
                    // A live stream that yields no metadata is recorded in lastBadHtml. For
                    // example, after stream S fails, another info request for S skips the lookup,
                    // while a request for stream T still queries T.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream() && isNewHtml(item.uri))
                    {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }
    
    
  //**************************************************************************
  //** isNewHtml
  //**************************************************************************
    
    private boolean isNewHtml(String html)
    {
        // A null address counts as not new, so no lookup is started for it.
        return (html != null && !html.equals(lastBadHtml));
    }
    
    
  //**************************************************************************
  //** showConfirmDialog
  //**************************************************************************
    
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener click,
                                   DialogInterface.OnCancelListener cancel)
    {
        // One listener serves both buttons and tells them apart by which. Back or a touch outside
        // goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, click).setNegativeButton(android.R.string.cancel, click).setOnCancelListener(cancel).create().show();
    }
    
    
  //**************************************************************************
  //** INNER CLASS CacheSyncTask
  //**************************************************************************
  /** Brings the cache status of each playlist item in line with the stored
   *  files and with what the audio service is playing.
   */
    
    final class CacheSyncTask extends AsyncTask
    {
        
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            
            // Runs on a background thread and reads the activity's playlist and service fields
            // directly.
            if (playlist != null && audioCacheService != null)
            {
                boolean storageAvailable = CachePreferences.isStorageAvailable();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                
                if (audioService != null)
                {
                    boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // For a playlist the service is not playing, the status updates below are
                    // skipped anyway, because they also require isServicePlaylist.
                    AudioItem currentItem = (isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    
                    changed = false;
                    
                    // The loop stops early once the task is cancelled; changed reports whether any
                    // cache entry was altered.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            
                            if (audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                
                                // A complete item loses its complete flag when storage is
                                // unavailable or the cached file is gone.
                                if (cacheItem.complete && !(storageAvailable && isCachedFileAvailable(uri)))
                                {
                                    audioCacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                                
                                CacheItem.CacheState status = cacheItem.state;
                                
                                // With auto download on, queued items are downloaded, except live
                                // streams and items that are not cacheable. Playing or streaming
                                // marks on any item other than the service's current one are reset
                                // to STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        audioCacheService.downloadItem(audioItem.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                         (!isServicePlaylist || !isCurrent))
                                {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            
                            // The service's current item gets STREAMING, PLAYING or PAUSED to
                            // match the service.
                            if (isServicePlaylist && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the complete flags are checked against the stored
                    // files.
                    int count = playlist.size();
                    
                    changed = false;
                    
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            
                            if (audioCacheService.containsItem(uri) && audioCacheService.getCacheItem(uri).complete &&
                                !(storageAvailable && isCachedFileAvailable(uri)))
                            {
                                audioCacheService.setItemComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                changed = false;
            }
            
            return Boolean.valueOf(changed);
        }
        
        @Override
        protected final void onCancelled()
        {
        }
        
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            
            // The list is redrawn only for a task that was not cancelled and that changed
            // something.
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
    }  // END INNER CLASS CacheSyncTask
    
    
  //**************************************************************************
  //** Constants
  //**************************************************************************
    
    private static final String PLAYER_STATE_KEY_PREFIX = "playerState";
    /**
     * Keys in the activity's private preferences written by savePosition; refreshList reads back
     * the list index.
     */
    private static final String TRACK_INDEX_KEY_PREFIX = "currentTrack";
    private static final String RV_LIST_INDEX_KEY_PREFIX = "listIndex";
    /**
     * Same value as RecyclerView's NO_POSITION, which findFirstCompletelyVisibleItemPosition
     * returns when no row is fully visible.
     */
    private static final int NO_POSITION = -1;
    
    /**
     * Name of the preferences file that holds the shuffle and repeat modes.
     */
    private static final String SHARED_PREFS_FILE_KEY = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity";
    
    /**
     * File name that the playlist manager uses for loading, saving and expanding.
     */
    private static final String PLAYLIST_FILENAME = "Audio305659_playlist.json";
    
    /**
     * Managed dialog ids handled by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Codes 1 to 3 identify the sound type in permission requests and in pendingRequestCode. Code
     * 50 marks the write settings screen in onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_SET_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_SET_ALARM_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    
    
}//end Audio305659
