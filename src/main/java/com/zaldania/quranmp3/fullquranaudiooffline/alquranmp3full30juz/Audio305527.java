/*
 * Runs an audio player screen. It shows a playlist in a RecyclerView, drives playback through a
 * bound AudioService, and mirrors that service's broadcasts in a seek bar, time labels, play/pause
 * buttons and a title line. The playlist is built directly from resource arrays in onCreate,
 * unless Playlist.isExpandable says otherwise. In that case it comes from
 * Audio305527_PlaylistManager through LOAD and EXPAND intents, whose results arrive as PLAYLIST_*
 * broadcasts. onStart binds the playback and cache services and registers three receivers, and
 * onStop releases each of them. Shuffle and repeat modes are stored in shared preferences and
 * pushed to both the local playlist and the service's playlist. Per-track actions (info, ringtone,
 * notification, alarm, share, cache) start from the context menu. The permission steps carry the
 * chosen track in pendingRequestCode and pendingTrackIndex.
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
 * The activity is its own click listener for the transport buttons and also the adapter's
 * item-click and context-menu listener. PlaylistAdapter therefore calls back into onItemClick and
 * onCreateTrackContextMenu with a track position.
 */
public class Audio305527 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
   private static boolean isFirstRun = true;
   /**
    * Static, so one helper is shared by every instance of this activity; isParentReachable asks it
    * whether the parent screen can be reached.
    */
   private static ParentChecker navigationHelper = new ParentChecker();
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle. It is saved and restored under "StatusText" and compared
    * with R.string.no_track to decide whether a stopped player should blank the title.
    */
   private String statusText;
   /**
    * Set in playbackConnection.onServiceConnected and cleared in onDestroy. It is null until the
    * first connection arrives, which is why nearly every use is guarded by a null check.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   /**
    * Holds the return value of bindService, so it can be true before cacheConnection has delivered
    * a service. onStop unbinds only when it is true.
    */
   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * A background pass that reconciles cache entries with files on disk and with playback state.
    * onStop cancels it and drops the reference.
    */
   private CacheStateTask cacheStateTask;
   private View trackInfoView;
   /**
    * Vertical scroll offset of the track-info dialog. It is captured in onSaveInstanceState and
    * reapplied in onPrepareDialog, so the description keeps its position across recreation.
    */
   int trackInfoScrollY;
   /**
    * The six trackInfo strings are the contents of dialog 2. They are filled by
    * showTrackInfoDialog or restored from saved state, and onPrepareDialog hides the heading, line
    * and text of any field that is null or empty.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info is being fetched while progress dialog 3 is up. It is saved as
    * "GettingTrackInfo", so a recreated activity knows a fetch was under way.
    */
   AudioItem pendingTrackItem;
   /**
    * The running background fetch of track metadata. It is cancelled from onDestroy and from the
    * progress dialog's cancel listener.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Uri of the last stream whose metadata came back empty. isDifferentFromLastBad compares
    * against it, so asking again for that same stream skips the network task and shows empty
    * metadata at once.
    */
   volatile String lastBadHtml;
   /**
    * Result of Playlist.isExpandable over the track type and file arrays. When true, the playlist
    * goes through the PlaylistManager service for load, save and expand. When false, it is built
    * inline from resources.
    */
   private boolean playlistExpandable;
   /**
    * True only when onCreate ran without saved state. Whichever of refreshPlaylistAdapter or
    * onServiceConnected first sees both a playlist and a service may start track 0, and then
    * clears it.
    */
   private boolean needsInitialRefresh;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Null until onCreateOptionsMenu keeps the refresh item. Until then startRefreshAnimation only
    * records its wish in startProgressWhenReady.
    */
   private MenuItem refreshMenuItem;
   /**
    * Set when a refresh animation was requested before the menu existed. onCreateOptionsMenu
    * starts the animation once the item is available. Saved across recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps its refresh action. It is true for expandable playlists and
    * saved across recreation.
    */
   private boolean needRefreshAction;
   /**
    * True while dialog 2 is meant to be visible. Both its OK button and its cancel listener clear
    * it, so a recreated activity does not show the dialog again after it was closed.
    */
   boolean showingTrackInfo;
   /**
    * The activity's working playlist. onServiceConnected may replace it with the service's own
    * instance when both describe the same playlist, after which index and mode changes are shared
    * with the service.
    */
   private Playlist playlist;
   private CacheLoader cacheConnectionState;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * The value -1 means not yet resolved; onCreate resolves it once through ColorResolver.
    */
   int themeColor = -1;
   /**
    * The value -1 means nothing is pending. Codes 1, 2 and 3 select ringtone, notification and
    * alarm, and they double as permission request codes in onRequestPermissionsResult.
    */
   private int pendingRequestCode = -1;
   /**
    * Playlist position of the track waiting for a permission result; -1 when none. It is cleared
    * on every exit path of the permission flow.
    */
   private int pendingTrackIndex = -1;
   /**
    * Re-read from PodcastPreferences at every onStart.
    */
   private PlayerType playerType;
   /**
    * One Toast is reused by showToast, so a new message replaces the text of the existing toast
    * instead of creating another.
    */
   private Toast toast;
   /**
    * Tint for enabled controls and for shuffle or repeat when switched on; applyThemeColor sets
    * it. inactiveColor tints shuffle and repeat when they are off.
    */
   private int activeColor;
   private int inactiveColor;
   /**
    * serviceBound becomes true when the connection arrives. bindRequested becomes true when
    * bindService is issued. onStop unbinds if either is set, so a bind still waiting for its
    * connection is also released.
    */
   private boolean serviceBound;
   private boolean bindRequested;
   /**
    * The four show flags gate both the entries added in onCreateTrackContextMenu and the matching
    * branches in onContextItemSelected.
    */
   private boolean showRingtoneMenu;
   private boolean showNotificationMenu;
   private boolean showAlarmMenu;
   private boolean showShareMenu;
   private boolean showShareAction;
   /**
    * Visibility the blink runnable applies on its next tick. It flips every tick, giving
    * alternating visible and invisible states.
    */
   private boolean blinkOn;
   /**
    * Created in the constructor, so it posts to the looper of the thread that builds the activity.
    * Dialog work from fetch callbacks is posted through it.
    */
   private final Handler mainHandler;
   /**
    * Display rotation recorded in onCreate; -1 until a display has been read.
    */
   private int lastRotation;

   /**
    * Sets default flags and builds the two UI runnables. blinkTimer drives the paused-time blink,
    * and progressUpdater keeps the seek bar moving while audio plays.
    */
   public Audio305527() {
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      this.activeColor = -536870913;
      this.inactiveColor = -536870913;
      this.serviceBound = false;
      this.bindRequested = false;
      this.showRingtoneMenu = true;
      this.showNotificationMenu = true;
      this.showAlarmMenu = true;
      this.showShareMenu = true;
      this.showShareAction = true;
      this.blinkOn = false;
      this.mainHandler = new Handler();
      this.lastRotation = -1;
      // Toggles the current time label while playback is paused
      this.blinkTimer = new BlinkTimer(new Runnable() {
         public final void run() {
            if(Audio305527.this.timeCurrentView != null) {
               if(Audio305527.this.blinkOn) {
                  Audio305527.this.timeCurrentView.setVisibility(View.VISIBLE);
               } else {
                  // INVISIBLE rather than GONE, so the label keeps its space and the
                  // controls row does not shift while blinking.
                  Audio305527.this.timeCurrentView.setVisibility(View.INVISIBLE);
               }

               Audio305527.this.blinkOn = !Audio305527.this.blinkOn;
            }

         }
      });
      // Polls the service position once per second. It reschedules itself through
      // seekBar.postDelayed only while isPlaying is true, so the loop stops by itself after a
      // pause or stop, and updateSeekBar must start it again.
      this.progressUpdater = new Runnable() {
         public final void run() {
            if(Audio305527.this.audioService != null) {
               if(Audio305527.this.seekBar != null) {
                  int currentPos = Audio305527.this.audioService.getPosition();
                  // A position of -1 means the service has no position to report, so the label
                  // falls back to 0:00 instead of a formatted time.
                  if(currentPos != -1) {
                     Audio305527.this.seekBar.setProgress(currentPos);
                     Audio305527.this.setTimeCurrent(TimeFormatter.format(currentPos));
                  } else {
                     Audio305527.this.seekBar.setProgress(currentPos);
                     Audio305527.this.setTimeCurrent("0:00");
                  }

                  // The check runs after the update, so the last position before a pause is still
                  // drawn before polling ends.
                  if(Audio305527.this.audioService.isPlaying()) {
                     Audio305527.this.seekBar.postDelayed(this, 1000L);
                  }
               }
            }

         }
      };
   }

   /**
    * The parent screen is reachable when the shared helper accepts this activity with the
    * "material" key.
    */
   protected boolean isParentReachable() {
      return navigationHelper.isReachable(this, "material");
   }

   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio305527_activity_title);
   }

   /**
    * Lowercases the type "Audio" and appends "_event", giving "audio_event". Every analytics call
    * site in this class uses that one name.
    */
   private static String getAnalyticsEventName() {
      String typeForAnalytics = "Audio";
      String activityTypeForAnalytics = typeForAnalytics.toLowerCase();
      return activityTypeForAnalytics + "_event";
   }

   /**
    * Inflates the controls stub, wires the buttons and the list, and restores saved state. It then
    * either asks the PlaylistManager to load the stored playlist or builds the playlist straight
    * from resources. Bindings and receivers are left to onStart.
    */
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Audio305527_activity_title);
      boolean startPlayback = false;
      ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if (musicControlsStub != null) {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         // With View.NO_ID the inflated root keeps the id declared in its own layout instead of
         // taking one from the stub.
         musicControlsStub.setInflatedId(View.NO_ID);
         if(musicControlsStub.inflate() == null) {
            musicControlsStub.setVisibility(View.GONE);
         }
      }

      // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
      // their visibility often. The other buttons are looked up once here only to attach this
      // activity as their listener.
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // The layout must contain R.id.recycler; unlike the buttons, this view is used without a
      // null check.
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.themeColor == -1) {
         this.themeColor = ColorResolver.resolve(this);
      }

      // Restores dialog, status and menu flags saved by onSaveInstanceState. The keys must match
      // the ones written there exactly.
      if(savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // startPlayback is true when a metadata fetch was pending or the info dialog was open.
         // Its only use is choosing the max age for the playlist load below.
         if(this.pendingTrackItem != null) {
            startPlayback = true;
         } else {
            startPlayback = this.showingTrackInfo;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // Puts the last title back on screen right away, before any service connection supplies a
         // new one.
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // A null bundle marks a fresh launch, which allows one automatic start of track 0 later.
      this.needsInitialRefresh = savedInstanceState == null;
      // If the manager is already loading, a result broadcast is coming, so this branch only
      // restores flags and the refresh animation. Otherwise it decides between a service load and
      // an inline build.
      if(!Audio305527_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305527_track_types, R.array.Audio305527_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            long maxAge;
            // While a track-info dialog is showing or pending, the load passes a max age of 0
            // instead of one day.
            if(!this.showingTrackInfo && !startPlayback) {
               maxAge = DateUtils.DAY_IN_MILLIS;
            } else {
               maxAge = 0L;
            }

            // The LOAD intent names the JSON file and the max age. PLAYLIST_LOADED hands over the
            // stored playlist, and PLAYLIST_NOT_LOADED makes the receiver fall back to
            // expandPlaylist.
            Intent loadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager.action.LOAD", null, this, Audio305527_PlaylistManager.class);
            loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305527_playlist.json");
            loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            this.startService(loadIntent);
         } else {
            // Inline path: the expander takes tracks from the four parallel resource arrays and
            // modes from preferences. The playlist is built and attached to the list at once, with
            // no service round trip.
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.playlistId = "Audio305527/playlist_788346_504518_305527";
            playlistExpander = playlistExpander.addTracks(this, R.array.Audio305527_track_files, R.array.Audio305527_track_titles, R.array.Audio305527_track_descriptions, R.array.Audio305527_track_types);
            playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            playlistExpander.shuffleMode = this.loadShuffleMode();
            playlistExpander.repeatMode = this.loadRepeatMode();
            playlistExpander.ownerClassName = this.getClass().getName();
            this.playlist = playlistExpander.build();
            this.refreshPlaylistAdapter();
         }
      } else {
         // Only a fresh launch recomputes these flags here. After recreation the values saved in
         // the bundle stand.
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305527_track_types, R.array.Audio305527_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         // startRefreshAnimation records the request if the menu does not exist yet, and
         // onCreateOptionsMenu starts it later.
         if(Audio305527_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }

      // The hardware volume keys control media volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      View adLayout = this.findViewById(R.id.contentAdLayout);
      AdManager.initialize();

      // Reads the current rotation so later code can compare against it.
      WindowManager windowManager = (WindowManager)this.getSystemService("window");
      Display display = windowManager.getDefaultDisplay();
      if(display != null) {
         this.lastRotation = display.getRotation();
      }

      // Passing -1 means no palette swatch, so the colors come from the toolbar theme attribute.
      this.applyThemeColor(-1);
   }

   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Refreshes the default player type, binds the playback and cache services, and registers the
    * service, ringtone and playlist-manager receivers. Each step is guarded so repeated starts do
    * not register or bind twice.
    */
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getDefaultPlayMode(this);
      // bindRequested is set before bindService because the connection arrives asynchronously. A
      // second onStart in between must not issue another bind.
      if(!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent bindIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
         bindIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
         // Binding creates the service if it is not running.
         this.bindService(bindIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
      }

      // The cache service is bound so that its connection switches it to this screen's cache.
      if(!this.cacheServiceBound) {
         // bindService returns whether the bind was accepted. Storing that result lets onStop skip
         // unbindService when nothing was bound.
         this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      IntentFilter filter;
      // Receivers are created only when none is held. onStop unregisters them and sets them to
      // null, so each start registers exactly one of each, and broadcasts are handled only between
      // onStart and onStop.
      if(this.audioReceiver == null) {
         filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
         filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
         filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
         filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new AudioServiceReceiver();
         if(this.audioReceiver != null) {
            this.registerReceiver(this.audioReceiver, filter);
         }
      }

      if(this.ringtoneReceiver == null) {
         filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      // These five actions cover every result the PlaylistManager reports to this screen.
      if(this.playlistReceiver == null) {
         filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.registerReceiver(this.playlistReceiver, filter);
         }
      }

      // If the service has not connected yet, updateSeekBar only disables the bar.
      // onServiceConnected runs it again once the service arrives.
      this.updateSeekBar();
   }

   protected void onResume() {
      super.onResume();
   }

   /**
    * Stores the first fully visible row, the playback state and the current index before the
    * screen leaves the foreground.
    */
   protected void onPause() {
      super.onPause();
      this.savePlaybackPosition();
      this.retainingInstance = false;
   }

   protected void onStop() {
      super.onStop();
      // An expandable playlist is written back through the manager unless a save is already
      // running, which avoids overlapping writes to the same file.
      if(this.playlistExpandable && !Audio305527_PlaylistManager.isSaving(this)) {
         this.savePlaylist();
      }

      if(this.cacheStateTask != null) {
         this.cacheStateTask.cancel(true);
         this.cacheStateTask = null;
      }

      // Unbinding happens after the save intent has been sent, so the save does not depend on the
      // binding.
      if(this.serviceBound || this.bindRequested) {
         this.unbindService(this.playbackConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      if(this.cacheServiceBound) {
         this.unbindService(this.cacheConnection);
         this.cacheServiceBound = false;
         this.audioCacheService = null;
      }

      if(this.audioReceiver != null) {
         this.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // Dropping these views forces setTrackTitle and updateSeekBar to look them up again after
      // the next start. updateSeekBar also uses a null trackTitleView as its cue to refresh the
      // title.
      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
   }

   /**
    * Cancels any metadata fetch and stops the blink timer so neither runs against a destroyed
    * activity.
    */
   protected void onDestroy() {
      super.onDestroy();
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackItem = null;
      this.blinkTimer.stop();
      this.audioService = null;
   }

   /**
    * Ads are refreshed on restart only for expandable playlists.
    */
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdManager.refresh();
      }

   }

   protected void onRestoreInstanceState(Bundle SaveInstanceState) {
      super.onRestoreInstanceState(SaveInstanceState);
   }

   protected void onUserLeaveHint() {
   }

   /**
    * Builds the two managed dialogs. Dialog 2 shows track info, and its OK and cancel both clear
    * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch.
    */
   protected Dialog onCreateDialog(int id) {
      Dialog result;
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         result = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
               Audio305527.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
               Audio305527.this.showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
               if(Audio305527.this.trackInfoTask != null) {
                  Audio305527.this.trackInfoTask.cancel(true);
                  Audio305527.this.trackInfoTask = null;
                  Audio305527.this.pendingTrackItem = null;
                  // removeDialog discards the managed instance, so the next showDialog(3) builds a
                  // fresh dialog and onPrepareDialog starts a new fetch.
                  Audio305527.this.removeDialog(3);
               }

            }
         });
         result = progressDialog;
         break;
      default:
         result = super.onCreateDialog(id);
      }

      return result;
   }

   /**
    * Dialog 2 is filled from the trackInfo fields on every show. Preparing dialog 3 is what starts
    * the metadata fetch for pendingTrackItem, so each showDialog(3) launches one background task.
    */
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch(id) {
      case 2:
         // Each metadata field has a heading, a divider line and a text view. A null or empty
         // field hides all three so no empty section is shown.
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView count = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(count != null) {
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  count.setText(this.trackInfoTitle);
               } else {
                  count.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View myCount = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistTextView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView i = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(myCount != null) {
                  myCount.setVisibility(View.VISIBLE);
               }

               if(artistTextView != null) {
                  artistTextView.setVisibility(View.VISIBLE);
               }

               if(i != null) {
                  i.setText(this.trackInfoArtist);
                  i.setVisibility(View.VISIBLE);
               }
            } else {
               if(myCount != null) {
                  myCount.setVisibility(View.GONE);
               }

               if(artistTextView != null) {
                  artistTextView.setVisibility(View.GONE);
               }

               if(i != null) {
                  i.setVisibility(View.GONE);
               }
            }

            myCount = this.trackInfoView.findViewById(R.id.album_heading);
            artistTextView = this.trackInfoView.findViewById(R.id.album_line);
            i = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(myCount != null) {
                  myCount.setVisibility(View.VISIBLE);
               }

               if(artistTextView != null) {
                  artistTextView.setVisibility(View.VISIBLE);
               }

               if(i != null) {
                  i.setText(this.trackInfoAlbum);
                  i.setVisibility(View.VISIBLE);
               }
            } else {
               if(myCount != null) {
                  myCount.setVisibility(View.GONE);
               }

               if(artistTextView != null) {
                  artistTextView.setVisibility(View.GONE);
               }

               if(i != null) {
                  i.setVisibility(View.GONE);
               }
            }

            myCount = this.trackInfoView.findViewById(R.id.year_heading);
            artistTextView = this.trackInfoView.findViewById(R.id.year_line);
            i = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(myCount != null) {
                  myCount.setVisibility(View.VISIBLE);
               }

               if(artistTextView != null) {
                  artistTextView.setVisibility(View.VISIBLE);
               }

               if(i != null) {
                  i.setText(this.trackInfoYear);
                  i.setVisibility(View.VISIBLE);
               }
            } else {
               if(myCount != null) {
                  myCount.setVisibility(View.GONE);
               }

               if(artistTextView != null) {
                  artistTextView.setVisibility(View.GONE);
               }

               if(i != null) {
                  i.setVisibility(View.GONE);
               }
            }

            myCount = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            artistTextView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            i = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(myCount != null) {
                  myCount.setVisibility(View.VISIBLE);
               }

               if(artistTextView != null) {
                  artistTextView.setVisibility(View.VISIBLE);
               }

               if(i != null) {
                  i.setText(this.trackInfoShoutcast);
                  i.setVisibility(View.VISIBLE);
               }
            } else {
               if(myCount != null) {
                  myCount.setVisibility(View.GONE);
               }

               if(artistTextView != null) {
                  artistTextView.setVisibility(View.GONE);
               }

               if(i != null) {
                  i.setVisibility(View.GONE);
               }
            }

            myCount = this.trackInfoView.findViewById(R.id.description_heading);
            artistTextView = this.trackInfoView.findViewById(R.id.description_line);
            i = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(myCount != null) {
                  myCount.setVisibility(View.VISIBLE);
               }

               if(artistTextView != null) {
                  artistTextView.setVisibility(View.VISIBLE);
               }

               if(i != null) {
                  i.setText(this.trackInfoDescription);
                  i.setVisibility(View.VISIBLE);
                  // post defers the scroll until the dialog content has been laid out, so the
                  // restored trackInfoScrollY lands on real content.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        public void run() {
                           scrollView.scrollTo(0, Audio305527.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(myCount != null) {
                  myCount.setVisibility(View.GONE);
               }

               if(artistTextView != null) {
                  artistTextView.setVisibility(View.GONE);
               }

               if(i != null) {
                  i.setVisibility(View.GONE);
               }
            }
         }
         break;
      case 3:
         AudioItem item = this.pendingTrackItem;
         if(item != null) {
            // Live streams use the stream task, unless their uri matches lastBadHtml. In that case
            // the dialog opens at once with empty metadata, and no fetch is repeated for a stream
            // that already returned nothing.
            if(item.type.isLiveStream()) {
               if(this.isDifferentFromLastBad(item.uri)) {
                  this.pendingTrackItem = item;
                  Audio305527TrackCallback listener = new Audio305527TrackCallback(this, item);
                  StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                  this.trackInfoTask = task;
                  task.execute(new String[]{item.uri});
               } else {
                  this.showTrackInfoDialog(item, TrackMetadata.empty());
               }
            } else {
               this.pendingTrackItem = item;
               TrackInfoListener listener = new Audio305527TrackInfoListener(this, item);
               // Asset tracks are opened through the AssetManager. Any other non-stream track is
               // fetched by uri through RemoteTrackInfoTask.
               if(item.isAsset()) {
                  AssetTrackInfoTask info = new AssetTrackInfoTask(listener);
                  this.trackInfoTask = info;

                  try {
                     String e = item.uri;
                     // A non-empty playlist folder is prefixed. For example, folder "audio" and
                     // uri "a.mp3" open "audio/a.mp3", while a null or empty folder opens the uri
                     // unchanged.
                     String path = this.playlist != null ? this.playlist.folder : null;
                     if(path != null && !"".equals(path)) {
                        e = path + "/" + e;
                     }

                     info.execute(new AssetFileDescriptor[]{this.getAssets().openFd(e)});
                  } catch (IOException ioException) {
                     ioException.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingTrackItem = null;
                     if(this.mainHandler != null) {
                        this.mainHandler.post(new Audio305527ShowInfoRunnable(this, item));
                     }
                  }
               } else {
                  RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                  this.trackInfoTask = remoteTask;
                  remoteTask.execute(new String[]{item.uri});
               }
            }
         } else if(this.mainHandler != null) {
            this.mainHandler.post(new Audio305527ErrorToastRunnable(this));
         }
      }

   }

   /**
    * Saves everything onCreate reads back. The scroll offset is written only while the info dialog
    * is showing, and onCreate defaults it to 0 when absent.
    */
   public void onSaveInstanceState(Bundle SaveInstanceState) {
      super.onSaveInstanceState(SaveInstanceState);
      if(this.pendingTrackItem != null) {
         SaveInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }

      SaveInstanceState.putString("LastBad7Html", this.lastBadHtml);
      SaveInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      View scrollView;
      if(this.showingTrackInfo && this.trackInfoView != null) {
         scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            SaveInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      SaveInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
      SaveInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      SaveInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
      SaveInstanceState.putString("TrackInfoYear", this.trackInfoYear);
      SaveInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      SaveInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
      SaveInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      SaveInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      SaveInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      SaveInstanceState.putString("StatusText", this.statusText);
   }

   /**
    * A background of -1 means the swatch gave no color, so the controls keep their current
    * background. The text color is always passed on to applyThemeColor.
    */
   protected void onToolbarSwatchReady(int bgColor, int txtColor) {
      if(bgColor != -1) {
         this.toolbarColor = bgColor;
         LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
         if(layout != null) {
            layout.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColor(txtColor);
   }

   /**
    * Picks the active color from the swatch text color, or from the toolbar theme's primary color
    * when the swatch value is -1. It then derives the inactive color from the theme's secondary
    * color and tints each control.
    */
   private void applyThemeColor(int swatchTextColor) {
      int themeTextColor = -1;
      if(swatchTextColor == themeTextColor) {
         themeTextColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         // If the toolbar_theme attribute resolves to 0, activeColor keeps its previous value,
         // which on first use is the constructor default.
         if(themeTextColor != 0) {
            this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeTextColor));
         }
      } else {
         this.activeColor = swatchTextColor;
      }

      // inactiveColor starts equal to activeColor, so without a toolbar theme the shuffle and
      // repeat icons look the same whether on or off.
      this.inactiveColor = this.activeColor;
      themeTextColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(themeTextColor != 0) {
         this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeTextColor), this.activeColor);
      }

      ImageView count = (ImageView)this.findViewById(R.id.play);
      if(count != null) {
         count.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView myCount = (ImageView)this.findViewById(R.id.pause);
      if(myCount != null) {
         myCount.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView artistTextView = (TextView)this.findViewById(R.id.track_title);
      if(artistTextView != null) {
         artistTextView.setTextColor(this.activeColor);
      }

      TextView i = (TextView)this.findViewById(R.id.time_current);
      if(i != null) {
         i.setTextColor(this.activeColor);
      }

      ImageView prevView = (ImageView)this.findViewById(R.id.prev);
      if(prevView != null) {
         prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView)this.findViewById(R.id.next);
      if(nextView != null) {
         nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      // Shuffle and repeat start inactive here. updateShuffleIndicator and updateRepeatIndicator
      // recolor them once the actual modes are known.
      ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(shuffleView != null) {
         shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView timeTotalText = (TextView)this.findViewById(R.id.time_total);
      if(timeTotalText != null) {
         timeTotalText.setTextColor(this.activeColor);
      }

   }

   /**
    * Pins share as an action when enabled and keeps refresh only when needRefreshAction is set. A
    * refresh animation requested before the menu existed starts here.
    */
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.showShareAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.startProgressWhenReady) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   /**
    * Marks the radio item for the stored shuffle and repeat modes each time the menu opens, so the
    * check marks follow changes made with the indicator buttons.
    */
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
         if(shuffleSubMenu != null) {
            MenuItem shuffleChoice = shuffleSubMenu.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(shuffleChoice != null) {
               shuffleChoice.setChecked(true);
            }
         }
      }

      MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
      if(repeatMenuItem != null) {
         SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
         if(repeatSubMenu != null) {
            Playlist.RepeatMode repeatMode = this.loadRepeatMode();
            int checkedId;
            // Any repeat mode outside the three listed falls back to showing Off as checked.
            switch(repeatMode) {
            case OFF:
               checkedId = R.id.repeat_mode_off;
               break;
            case ONE_TRACK:
               checkedId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               checkedId = R.id.repeat_mode_all;
               break;
            default:
               checkedId = R.id.repeat_mode_off;
            }

            MenuItem repeatChoice = repeatSubMenu.findItem(checkedId);
            if(repeatChoice != null) {
               repeatChoice.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Handles toolbar and overflow actions. Refresh saves the list position and then re-expands the
    * playlist from resources. Share builds a text message. Stop sends the service its stop action.
    * Items not handled here go to the superclass.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean isHandled = false;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         isHandled = true;
         break;
      case R.id.refresh:
         // Saving the position first lets refreshPlaylistAdapter scroll back to the same row once
         // the expanded playlist arrives.
         this.savePlaybackPosition();
         this.expandPlaylist();
         String analyticsEventName = getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
         isHandled = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            isHandled = true;
         }
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            isHandled = true;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            isHandled = true;
         }
         break;
      case R.id.share:
         String shareText = "";
         // The share text prefers the service's now-playing text, unless it equals the no-track
         // string, followed by the current item's uri. It falls back to the local playlist's
         // current item, and finally to the activity title.
         if(this.audioService != null && this.audioService.hasTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.hasUrl()) {
               if(shareText.length() > 0) {
                  shareText = shareText + " ";
               }

               shareText = shareText + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
         }

         // An empty text at this point means neither the service nor the playlist gave anything
         // usable.
         if(shareText.length() == 0) {
            shareText = this.getString(R.string.listening_to, new Object[]{this.getString(R.string.Audio305527_activity_title)});
         }

         Intent intent = new Intent("android.intent.action.SEND");
         intent.setType("text/plain");
         intent.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(intent);
         isHandled = true;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         break;
      case R.id.stop:
         if(this.audioService != null) {
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(stopIntent);
         }

         isHandled = true;
      }

      return isHandled || super.onOptionsItemSelected(item);
   }

   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int pos) {
      if(this.playlist != null && this.playlist.isValidIndex(pos)) {
         AudioItem item = this.playlist.getItem(pos);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, pos, Menu.NONE, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.showRingtoneMenu && this.isCellularPhone()) {
            menu.add(1, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
         }

         if(this.showNotificationMenu) {
            menu.add(2, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
         }

         if(this.showAlarmMenu) {
            menu.add(3, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         }

         if(this.showShareMenu) {
            menu.add(4, pos, Menu.NONE, R.string.audio_context_menu_share);
         }
      }

   }

   /**
    * Dispatches context actions by group id, using the item id as the track position. Groups 11 to
    * 19 are not added by onCreateTrackContextMenu. They cover download with and without autoplay,
    * cancel, play, pause, stop, reset and delete.
    */
   public boolean onContextItemSelected(MenuItem item) {
      int id = item.getItemId();
      boolean handled = false;
      if(id != -1) {
         handled = true;
         int groupId = item.getGroupId();
         if(groupId == 6) {
            if(this.playlist != null) {
               // Setting pendingTrackItem before showDialog(3) matters, because onPrepareDialog
               // reads it to start the fetch.
               AudioItem track = this.playlist.getItem(id);
               if(track != null) {
                  track.type.isLiveStream();
                  this.pendingTrackItem = track;
                  this.showDialog(3);
               }
            }
         } else if(groupId == 1) {
            if(this.showRingtoneMenu) {
               // Setting a sound needs two grants in turn: write-settings first, then storage.
               // Once storage is granted, requestStoragePermissionFor calls setItemAsSound.
               if(this.canWriteSettings()) {
                  this.requestStoragePermissionFor(1, id);
               } else {
                  this.requestWriteSettingsPermission(1, id);
               }
            }
         } else if(groupId == 2) {
            if(this.showNotificationMenu) {
               if(this.canWriteSettings()) {
                  this.requestStoragePermissionFor(2, id);
               } else {
                  this.requestWriteSettingsPermission(2, id);
               }
            }
         } else if(groupId == 3) {
            if(this.showAlarmMenu) {
               if(this.canWriteSettings()) {
                  this.requestStoragePermissionFor(3, id);
               } else {
                  this.requestWriteSettingsPermission(3, id);
               }
            }
         } else if(groupId == 4) {
            if(this.showShareMenu) {
               Intent i = null;
               if(this.playlist != null) {
                  AudioItem track = this.playlist.getItem(id);
                  if(track != null) {
                     String subject = this.buildNowPlayingText(track);
                     int color = this.themeColor;
                     if(subject.length() == 0) {
                        subject = this.getString(R.string.listening_to, new Object[]{ColorResolver.resolve(this, color)});
                     }

                     i = new Intent("android.intent.action.SEND");
                     i.setType("text/plain");
                     i.putExtra("android.intent.extra.TEXT", subject);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if(i != null) {
                  this.startActivity(i);
               }
            }
         } else if(groupId == 11) {
            if(this.playlist != null) {
               AudioItem track = this.playlist.getItem(id);
               // Only cacheable, non-live tracks are downloaded. A bound cache service is called
               // directly; otherwise a DOWNLOAD intent starts the service with the uri and an
               // autoplay flag.
               if(track != null && track.isCacheable() && !track.type.isLiveStream()) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.downloadItem(track.uri, false, true);
                  } else {
                     Intent serviceIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", track.uri);
                     serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                     this.startService(serviceIntent);
                  }

                  String eventName = getAnalyticsEventName();
                  this.getActivityTitleForAnalytics();
               }
            }
         } else if(groupId == 12) {
            if(this.playlist != null) {
               AudioItem track = this.playlist.getItem(id);
               if(track != null && track.isCacheable() && !track.type.isLiveStream()) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.downloadItem(track.uri, false, false);
                  } else {
                     Intent serviceIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", track.uri);
                     serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                     this.startService(serviceIntent);
                  }
               }
            }
         } else if(groupId == 13) {
            if(this.playlist != null && this.audioCacheService != null) {
               AudioItem track = this.playlist.getItem(id);
               if(track != null) {
                  this.audioCacheService.cancelDownload(track.uri);
               }
            }
         } else if(groupId == 14) {
            this.playTrack(id);
            String eventName = getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
         } else if(groupId == 15) {
            this.playTrack(id);
            String eventName = getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
         } else if(groupId == 16) {
            if(this.audioService != null && this.playlist != null) {
               // Pause and stop act only when the service is on this same playlist and the chosen
               // row is its current index. Other rows are ignored.
               boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id);
               if(isCurrent) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  this.startService(serviceIntent);
               }
            }
         } else if(groupId == 17) {
            if(this.audioService != null && this.playlist != null) {
               boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id);
               if(isCurrent) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  this.startService(serviceIntent);
               }
            }
         } else if(groupId == 18) {
            if(this.audioService != null && this.playlist != null) {
               boolean changed = false;
               // For the current track, reset also seeks playback to 0. For any track it zeroes
               // the cached size when the cache service is bound, then redraws the list.
               if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                  changed = true;
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  this.audioService.seekTo(0);
                  if(this.audioCacheService != null) {
                     this.audioCacheService.setItemSize(this.playlist.getUri(id), 0);
                  }
               } else if(this.audioCacheService != null) {
                  changed = true;
                  this.audioCacheService.setItemSize(this.playlist.getUri(id), 0);
               }

               if(changed) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         } else if(groupId == 19) {
            if(this.playlist != null) {
               AudioItem track = this.playlist.getItem(id);
               if(track != null) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.deleteItem(track.uri);
                  } else {
                     Intent serviceIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", track.uri);
                     this.startService(serviceIntent);
                  }
               }
            }
         } else {
            return super.onContextItemSelected(item);
         }
      }

      return handled || super.onContextItemSelected(item);
   }

   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Flags that a configuration change is in progress; onPause clears the flag again.
    */
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   protected boolean isToolbarEnabled() {
      return true;
   }

   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Routes the transport buttons. Play hands the local playlist to the service and starts at its
    * current index. Pause and stop forward the service's own actions. Shuffle and repeat cycle
    * their modes with a toast.
    */
   public void onClick(View v) {
      if(v != null) {
         int id = v.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               // Without a local playlist, play asks for index 0.
               int trackIndex = this.playlist != null?this.playlist.getCurrentIndex():0;
               intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(pauseIntent);
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(stopIntent);
            }
         } else if(id == R.id.prev) {
            // When the service is playing this playlist, it moves to the previous track. Otherwise
            // only the local index moves and the list redraws, with no playback started.
            if(this.isPlayingCurrentPlaylist()) {
               Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
               this.startService(prevIntent);
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlayingCurrentPlaylist()) {
               Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               this.startService(nextIntent);
            } else if(this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode currentMode = this.loadShuffleMode();
            if(currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat) {
            // Each press advances Off to One track, One track to All tracks, and All tracks back
            // to Off.
            Playlist.RepeatMode repeatMode = this.loadRepeatMode();
            switch(repeatMode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            }
         }
      }

   }

   /**
    * Moves the local index, then starts playback only when the adapter has an item there and the
    * service exists. If the connection has not arrived yet, the same play intent is also used to
    * bind.
    */
   private void playTrack(int trackIndex) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(trackIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item = null;
      if(adapter != null) {
         item = adapter.getItem(trackIndex);
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);
         this.startService(intent);
         // Clearing the cached title view makes the next updateSeekBar fetch the service's
         // now-playing text for the new track.
         this.trackTitleView = null;
         if(!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updateSeekBar();
         }
      }

   }

   /**
    * Looks the seek bar up again each time because onStop drops it. The bar is enabled only while
    * the service holds this playlist; its maximum is the track duration and the per-second updater
    * starts while playing.
    */
   private void updateSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               if(this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int currentPos = this.audioService.getPosition();
               if(currentPos != -1) {
                  this.seekBar.setProgress(currentPos);
                  this.setTimeCurrent(TimeFormatter.format(currentPos));
               } else {
                  this.seekBar.setProgress(0);
                  this.setTimeCurrent("0:00");
               }

               // A duration of -1 means the service does not know the length yet, so the total
               // shows 0:00.
               int duration = this.audioService.getDuration();
               if(duration != -1) {
                  this.setTimeTotal(TimeFormatter.format(duration));
               } else {
                  this.setTimeTotal("0:00");
               }

               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  // Only user drags seek the player, and only when the service is on this
                  // playlist. Programmatic setProgress calls from the updater arrive with fromUser
                  // false and are ignored.
                  if(fromUser && Audio305527.this.audioService != null) {
                     if(Audio305527.this.isPlayingCurrentPlaylist()) {
                        Audio305527.this.audioService.seekTo(progress);
                     }

                     Audio305527.this.setTimeCurrent(TimeFormatter.format(progress));
                  }

               }

               public void onStartTrackingTouch(SeekBar bar) {
               }

               public void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }

   }

   /**
    * Checks in order for mounted external storage, a playlist, a valid index, a non-live track,
    * and a phone radio when setting a ringtone. It then starts SetRingtoneService with the item,
    * folder and RingtoneManager type. Each failed check shows its own toast.
    */
   private void setItemAsSound(int trackIndex, int soundType) {
      String status = Environment.getExternalStorageState();
      if("mounted".equals(status)) {
         if(this.playlist != null) {
            AudioItem item = null;
            if(this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
               } else if(!this.isCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent service = new Intent(this, SetRingtoneService.class);
                  service.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                  service.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  service.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
                  this.startService(service);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Maps the three RingtoneManager types to display names. Any other value throws
    * IllegalArgumentException; the callers in this class pass only those three constants.
    */
   private String getSoundTypeName(int soundType) {
      String name;
      switch(soundType) {
      case RingtoneManager.TYPE_RINGTONE:
         name = this.getString(R.string.ringtone);
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         name = this.getString(R.string.notification_sound);
         break;
      case RingtoneManager.TYPE_ALARM:
         name = this.getString(R.string.alarm_sound);
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + soundType);
      }

      return name;
   }

   /**
    * Creates the adapter on first use and swaps the playlist afterwards, scrolls to the stored row
    * (0 when none), and may start track 0 on a fresh launch.
    */
   private void refreshPlaylistAdapter() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio305527));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         // This is the same activity-private file that savePlaybackPosition writes.
         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         if(this.needsInitialRefresh && this.playlist != null && this.audioService != null) {
            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            // && binds tighter than ||, so playback starts when the service is stopped, or when it
            // is paused on another playlist. A service already playing anything, or paused on this
            // playlist, is left alone.
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(0);
            }

            this.needsInitialRefresh = false;
         }
      }

   }

   /**
    * One listener serves both buttons and tells them apart by the which argument. The separate
    * cancel listener covers back-press dismissal.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Null or empty messages are dropped, so callers can pass an optional message straight through.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * Applies the mode to the local playlist, then to the service's playlist, then to the
    * indicator, and stores it under PLAYLIST_MODE.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            boolean prefs;
            if(this.playlist != null) {
               // If the service already holds a playlist in the same order as the local one, such
               // as the same instance adopted in onServiceConnected, it is not shuffled a second
               // time.
               prefs = servicePlaylist.hasSameOrder(this.playlist);
            } else {
               prefs = false;
            }

            if(!prefs) {
               servicePlaylist.shuffle();
            }
         }
      }

      this.updateShuffleIndicator(shuffleMode);
      SharedPreferences preferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes synchronously, so loadShuffleMode sees the new value right away.
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Pushes the mode to the service and to the local playlist, updates the indicator, and stores
    * the enum name under REPEAT_MODE in the preferences file that loadRepeatMode reads.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      this.updateRepeatIndicator(repeatMode);
      SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Playing counts only when the service is on this playlist. Exactly one of play and pause is
    * visible afterwards: pause while playing, play otherwise.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean isPlaying = playing && this.isPlayingCurrentPlaylist();
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(isPlaying) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(isPlaying) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * SHUFFLE keeps the current drawable and only applies the active tint. SEQUENTIAL and any other
    * value reset the drawable and use the inactive tint.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(indicator != null) {
         switch(shuffleMode) {
         case SEQUENTIAL:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon,
    * tinted inactive and active respectively.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(indicator != null) {
         switch(repeatMode) {
         case OFF:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Expands the refresh item's action view when the item exists. Otherwise it sets
    * startProgressWhenReady so onCreateOptionsMenu can start the animation.
    */
   private void startRefreshAnimation() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.startProgressWhenReady = false;
      } else {
         this.startProgressWhenReady = true;
      }

   }

   /**
    * Package-private so code outside this class can end the animation. The flag is cleared even
    * without a menu item, so a deferred start will not fire later.
    */
   void stopRefreshAnimation() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Before API 23 (M) the write-settings grant does not exist, so the check passes. From API 23
    * the system setting decides.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.M?true:Settings.System.canWrite(this);
   }

   /**
    * A null uri yields false, so a live stream without a uri goes straight to the empty-metadata
    * dialog.
    */
   private boolean isDifferentFromLastBad(String url) {
      return url != null && !url.equals(this.lastBadHtml);
   }

   /**
    * A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE means no
    * radio.
    */
   private boolean isCellularPhone() {
      TelephonyManager telMgr = (TelephonyManager)this.getSystemService("phone");
      return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Identity of playlists is decided by Playlist.isSameAs, not by reference, so a reloaded copy
    * of the same playlist still counts.
    */
   private boolean isPlayingCurrentPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
    * stored as 0. The playback state name and current index are saved only when a playlist exists.
    */
   private void savePlaybackPosition() {
      if(this.layoutManager != null) {
         int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(listIndex == -1) {
            listIndex = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", listIndex);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * The playlist is handed over through the manager's static setter before the SAVE intent
    * starts, so the service finds it when it handles the intent.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager.action.SAVE", null, this, Audio305527_PlaylistManager.class);
      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305527_playlist.json");
      Audio305527_PlaylistManager.setPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Hands a freshly loaded playlist to the service while keeping the service's place. If the
    * service's playlist does not match the local one but is the same playlist as the new one, its
    * current track is carried over by index, by item, or by uri. A service holding an unrelated
    * playlist is left untouched.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.prepare();
            if(!servicePlaylist.matches(this.playlist)) {
               if(!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               int track = servicePlaylist.getCurrentIndex();
               // Example: the service index is 4, but the item at 4 is not the service's current
               // item. The new playlist is then searched, first for the item and then for its uri.
               // If found at 6, index 6 becomes current; if not found, -1 leaves the index as it
               // was.
               if(track == -1 || !AudioItem.areSame(servicePlaylist.getItem(track), this.audioService.getCurrentItem())) {
                  AudioItem serviceItem = this.audioService.getCurrentItem();
                  if(serviceItem != null) {
                     track = newPlaylist.indexOf(serviceItem);
                     if(track == -1) {
                        track = newPlaylist.indexOfUri(serviceItem.uri);
                     }
                  } else {
                     track = -1;
                  }
               }

               if(newPlaylist.isValidIndex(track)) {
                  newPlaylist.setCurrentIndex(track);
               }
            }

            // The new playlist takes over the service's playback state so the list shows the right
            // play or pause marks.
            newPlaylist.playbackState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }

   }

   /**
    * pendingRequestCode and pendingTrackIndex survive the trip to the system settings screen and
    * are read back in onActivityResult under request code 50. showConfirmDialog passes this
    * listener to both buttons. Negative, cancel or
    * any other button clears the pending values.
    */
   private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               Audio305527.this.pendingRequestCode = -1;
               Audio305527.this.pendingTrackIndex = -1;
               break;
            case DialogInterface.BUTTON_POSITIVE:
               Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               i.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
               Audio305527.this.startActivityForResult(i, 50);
               break;
            default:
               Audio305527.this.pendingRequestCode = -1;
               Audio305527.this.pendingTrackIndex = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         public void onCancel(DialogInterface dialog) {
            Audio305527.this.pendingRequestCode = -1;
            Audio305527.this.pendingTrackIndex = -1;
         }
      });
   }

   /**
    * With storage already granted, it dispatches codes 1, 2 or 3 to setItemAsSound and clears the
    * pending values. Otherwise it asks, first through a rationale dialog when Android suggests
    * one, and onRequestPermissionsResult finishes the job.
    */
   private void requestStoragePermissionFor(final int requestCode, final int trackIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     Audio305527.this.pendingRequestCode = -1;
                     Audio305527.this.pendingTrackIndex = -1;
                     break;
                  case DialogInterface.BUTTON_POSITIVE:
                     // The stored pendingRequestCode becomes the permission request code, which is
                     // what lets onRequestPermissionsResult pick the sound type.
                     ActivityCompat.requestPermissions(Audio305527.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio305527.this.pendingRequestCode);
                     break;
                  default:
                     Audio305527.this.pendingRequestCode = -1;
                     Audio305527.this.pendingTrackIndex = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                  Audio305527.this.pendingRequestCode = -1;
                  Audio305527.this.pendingTrackIndex = -1;
               }
            });
            return;
         }

         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      } else {
         switch(requestCode) {
         case 1:
            this.setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }

         this.pendingRequestCode = -1;
         this.pendingTrackIndex = -1;
      }

   }

   /**
    * Called when a metadata fetch ends. It clears the fetch state at once, then on the main thread
    * closes the progress dialog, fills the trackInfo fields and shows dialog 2.
    */
   void showTrackInfoDialog(final AudioItem item, final TrackMetadata meta) {
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
      if(this.mainHandler != null) {
         this.mainHandler.post(new Runnable() {
            public void run() {
               Audio305527.this.removeDialog(3);
               // Metadata is treated as empty when null or when it is the same reference as
               // TrackMetadata.empty(). Empty metadata leaves the stream section blank and records
               // the uri in lastBadHtml.
               if(meta != null && meta != TrackMetadata.empty()) {
                  String section = System.getProperty("line.separator");
                  StringBuilder sb = new StringBuilder();
                  if(meta.getSongTitle().length() > 0) {
                     // Example: item title "Station" and song title "Song" give "Station", two
                     // line separators, then "Song". An empty song title keeps just "Station".
                     sb.append(item.title).append(section).append(section).append(meta.getSongTitle());
                     Audio305527.this.trackInfoTitle = sb.toString();
                  } else {
                     Audio305527.this.trackInfoTitle = item.title;
                  }

                  sb.setLength(0);
                  // A nonzero status picks the online text, and zero picks offline. Listener
                  // counts and bitrate follow, one per line.
                  String rebuffered = meta.status != 0?Audio305527.this.getString(R.string.metadata_status_online):Audio305527.this.getString(R.string.metadata_status_offline);
                  sb.append(rebuffered);
                  sb.append(section);
                  sb.append(Audio305527.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(meta.currentListeners), Integer.valueOf(meta.uniqueListeners)}));
                  sb.append(section);
                  sb.append(Audio305527.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(meta.peakListeners)}));
                  sb.append(section);
                  sb.append(Audio305527.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(meta.maxListeners)}));
                  sb.append(section);
                  sb.append(Audio305527.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(meta.bitrate)}));
                  Audio305527.this.trackInfoShoutcast = sb.toString();
               } else {
                  Audio305527.this.trackInfoTitle = item.title;
                  Audio305527.this.trackInfoShoutcast = "";
               }

               Audio305527.this.trackInfoArtist = "";
               Audio305527.this.trackInfoAlbum = "";
               Audio305527.this.trackInfoYear = "";
               // Artist, album and year are blanked for this dialog, so onPrepareDialog hides
               // those sections; only the item's description is kept.
               Audio305527.this.trackInfoDescription = item.description;
               Audio305527.this.trackInfoScrollY = 0;
               Audio305527.this.showingTrackInfo = true;
               Audio305527.this.showDialog(2);
               if ((meta == null || meta == TrackMetadata.empty()) && Audio305527.this.isDifferentFromLastBad(item.uri)) {
                  Audio305527.this.lastBadHtml = item.uri;
               }
            }
         });
      }

   }

   /**
    * Formats a track for sharing. Example: title "T", artist "A", no album, year "Y" gives "T (A,
    * Y)", followed by a space and the uri when the item has a URL. With no title, the uri alone is
    * used. The result is always wrapped in the listening_to string.
    */
   private String buildNowPlayingText(AudioItem item) {
      boolean hasArtist;
      boolean hasAlbum;
      boolean hasYear;
      String statusText = "";
      if(item != null) {
         if(item.title != null && item.title.length() > 0) {
            String trackDescription;
            String trackArtist = item.artist;
            String trackAlbum = item.album;
            String trackYear = item.year;
            hasArtist = trackArtist != null && trackArtist.length() > 0;
            hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
            hasYear = trackYear != null && trackYear.length() > 0;

            if(hasArtist || hasAlbum || hasYear) {
               trackDescription = item.title + " (";
               if(hasArtist) {
                  trackDescription += trackArtist;
                  if(hasAlbum) {
                     trackDescription += ", " + trackAlbum;
                  }

                  if(hasYear) {
                     trackDescription += ", " + trackYear;
                  }
               } else if(hasAlbum) {
                  trackDescription += trackAlbum;
                  if(hasYear) {
                     trackDescription += ", " + trackYear;
                  }
               } else if(hasYear) {
                  trackDescription += trackYear;
               }

               trackDescription += ")";
            } else {
               trackDescription = item.title;
            }

            if(item.hasUrl()) {
               if(trackDescription.length() > 0) {
                  trackDescription += " ";
               }

               trackDescription += item.uri;
            }

            statusText = trackDescription;
         } else if(item.uri != null && item.uri.length() > 0) {
            statusText = item.uri;
         }
      }

      return this.getString(R.string.listening_to, new Object[]{statusText});
   }

   /**
    * Asks the manager to rebuild the playlist from the four resource arrays, passed as resource
    * ids. The expander stored first carries only the id, source, modes and owner. The manager
    * saves afterwards, and the result returns as PLAYLIST_EXPANDED.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio305527_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.playlistId = "Audio305527/playlist_788346_504518_305527";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = this.loadShuffleMode();
      expander.repeatMode = this.loadRepeatMode();
      expander.ownerClassName = this.getClass().getName();
      Audio305527_PlaylistManager.setPlaylist(expander.build());
      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305527_track_files);
      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305527_track_titles);
      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305527_track_descriptions);
      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305527_track_types);
      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305527_playlist.json");
      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshAnimation();
   }

   /**
    * statusText is updated even when the view is missing, so the text is saved and shown again
    * after recreation.
    */
   private void setTrackTitle(String trackTitle) {
      this.statusText = trackTitle;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(trackTitle);
      }

   }

   private void setTimeTotal(String timeTotal) {
      if(this.timeTotalView == null) {
         this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.timeTotalView != null) {
         this.timeTotalView.setText(timeTotal);
      }

   }

   private void setTimeCurrent(String timeCurrent) {
      if(this.timeCurrentView == null) {
         this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.timeCurrentView != null) {
         this.timeCurrentView.setText(timeCurrent);
      }

   }

   /**
    * Reads the stored mode name, defaulting to SEQUENTIAL. valueOf throws for a name that is not a
    * ShuffleMode constant. The playlist and service fallbacks are reached only when the
    * preferences object is null.
    */
   private Playlist.ShuffleMode loadShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
      if(prefs != null) {
         mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Same lookup for repeat, defaulting to OFF under the REPEAT_MODE key.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
      if(prefs != null) {
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   @Override
   public void onItemClick(int position) {
      if(position >= 0) {
         this.playTrack(position);
         String onDemandAc = getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
      }

   }

   /**
    * Request code 50 is the return from the system write-settings screen. If the grant is now
    * present and a track is still pending, it continues to the storage step; otherwise it drops
    * the pending request.
    */
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
               this.requestStoragePermissionFor(this.pendingRequestCode, this.pendingTrackIndex);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Codes 1, 2 and 3 set the sound only when the first result is a grant. The pending values are
    * cleared after every result, including codes handled by the superclass.
    */
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         // An empty grantResults means the request was interrupted.
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * When the playback service connects, this callback reads it through the binder's reference and
    * refreshes the seek bar, then starts the blink if paused. It then reconciles playlists, may
    * start track 0 on a fresh launch, and sets the mode indicators.
    */
   private ServiceConnection playbackConnection = new ServiceConnection() {
      public final void onServiceConnected(ComponentName name, IBinder service) {
         Audio305527.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
         Audio305527.this.serviceBound = true;
         Audio305527.this.updateSeekBar();
         if(Audio305527.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            if(Audio305527.this.blinkTimer != null) {
               Audio305527.this.blinkTimer.start();
            }
         }

         if(Audio305527.this.playlist != null && Audio305527.this.audioService != null) {
            Playlist servicePlaylist = Audio305527.this.audioService.getPlaylist();
            // A service with a non-empty playlist that isSameAs the local one makes the activity
            // adopt the service's instance. A service with no playlist, or an empty one, is given
            // the local playlist instead.
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(Audio305527.this.playlist.isSameAs(servicePlaylist)) {
                  Audio305527.this.playlist = servicePlaylist;
                  Audio305527.this.audioService.startIndex = 0;
                  Audio305527.this.audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)Audio305527.this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Audio305527.this.audioService.setPlaylist(Audio305527.this.playlist);
               Audio305527.this.audioService.startIndex = 0;
               Audio305527.this.audioService.setAutoPlay(false);
            }

            // Fresh launch only: track 0 is started as soon as the connection exists, then the
            // flag is cleared so reconnects do not restart playback. As in refreshPlaylistAdapter,
            // a service playing or paused on this same playlist is left alone.
            if(Audio305527.this.needsInitialRefresh) {
               if(Audio305527.this.audioService.isStopped() || !Audio305527.this.playlist.isSameAs(Audio305527.this.audioService.getPlaylist())) {
                  Audio305527.this.playTrack(0);
               }
               Audio305527.this.needsInitialRefresh = false;
            }
         }

         Audio305527.this.updateShuffleIndicator(Audio305527.this.loadShuffleMode());
         Audio305527.this.updateRepeatIndicator(Audio305527.this.loadRepeatMode());
      }

      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         Audio305527.this.serviceBound = false;
      }
   };
   /**
    * On connect, the cache service is pointed at this screen's cache file. On disconnect, the
    * service reference is dropped so menu actions fall back to starting it with intents.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      public final void onServiceConnected(ComponentName name, IBinder service) {
         Audio305527.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
         Audio305527.this.cacheServiceBound = true;
         Audio305527.this.audioCacheService.switchCache("Audio305527_cache.dat");
      }

      public final void onServiceDisconnected(ComponentName name) {
         Audio305527.this.cacheServiceBound = false;
         Audio305527.this.audioCacheService = null;
         Audio305527.this.cacheConnectionState = null;
      }
   };
   /**
    * Both are assigned in the constructor. With no initializer of their own, declaring them after
    * it does not reset them.
    */
   private BlinkTimer blinkTimer;
   private Runnable progressUpdater;

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
         }

      }
   }
   /**
    * Applies PlaylistManager results. Both LOADED and EXPANDED replace the local playlist, force
    * stored modes onto it and resync the service. NOT_LOADED falls back to expanding from
    * resources. An ERROR carrying ERROR_EXPANDING stops the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean syncService = false;
         if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before the playlist is replaced: the service is re-pointed only if it had no
            // playlist or was already on the old local one.
            if(Audio305527.this.audioService != null && (Audio305527.this.audioService.getPlaylist() == null || Audio305527.this.audioService.getPlaylist().isSameAs(Audio305527.this.playlist))) {
               syncService = true;
            }

            Playlist.RepeatMode savedRepeatMode = Audio305527.this.loadRepeatMode();
            Playlist.ShuffleMode savedShuffleMode = Audio305527.this.loadShuffleMode();
            Playlist newPlaylist = Audio305527_PlaylistManager.getPlaylist();
            if(newPlaylist != null) {
               Audio305527.this.playlist = newPlaylist;
               Audio305527.this.playlist.repeatMode = savedRepeatMode;
               Audio305527.this.playlist.shuffleMode = savedShuffleMode;
               Audio305527.this.syncServicePlaylist(Audio305527.this.playlist);
               Audio305527.this.refreshPlaylistAdapter();
               Audio305527.this.updateShuffleIndicator(Audio305527.this.loadShuffleMode());
               Audio305527.this.updateRepeatIndicator(Audio305527.this.loadRepeatMode());
               // A loaded playlist is saved again at once. The EXPANDED branch skips this because
               // the expand request asked the manager to save.
               Audio305527.this.savePlaylist();
               if(syncService) {
                  Audio305527.this.audioService.setPlaylist(Audio305527.this.playlist);
                  Audio305527.this.audioService.startIndex = 0;
               }

               Audio305527.this.updateSeekBar();
               if(Audio305527.this.audioService != null && Audio305527.this.isPlayingCurrentPlaylist() && Audio305527.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  if(Audio305527.this.blinkTimer != null) {
                     Audio305527.this.blinkTimer.start();
                  }
               }
            }
         } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No stored playlist could be loaded, so a rebuild from resources is started.
            Audio305527.this.expandPlaylist();
         } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Audio305527.this.audioService != null && (Audio305527.this.audioService.getPlaylist() == null || Audio305527.this.audioService.getPlaylist().isSameAs(Audio305527.this.playlist))) {
               syncService = true;
            }

            Playlist.RepeatMode savedRepeatMode = Audio305527.this.loadRepeatMode();
            Playlist.ShuffleMode savedShuffleMode = Audio305527.this.loadShuffleMode();
            Playlist newPlaylist = Audio305527_PlaylistManager.getPlaylist();
            if(newPlaylist != null) {
               Audio305527.this.playlist = newPlaylist;
               Audio305527.this.playlist.repeatMode = savedRepeatMode;
               Audio305527.this.playlist.shuffleMode = savedShuffleMode;
               Audio305527.this.syncServicePlaylist(Audio305527.this.playlist);
               Audio305527.this.refreshPlaylistAdapter();
               Audio305527.this.updateShuffleIndicator(Audio305527.this.loadShuffleMode());
               Audio305527.this.updateRepeatIndicator(Audio305527.this.loadRepeatMode());
               if(syncService) {
                  Audio305527.this.audioService.setPlaylist(Audio305527.this.playlist);
                  Audio305527.this.audioService.startIndex = 0;
               }
            }

            // Runs even when the manager returned no playlist, so the spinner never stays on after
            // an expand.
            Audio305527.this.stopRefreshAnimation();
         } else if(!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
            if(statusText != null) {
               // PlaylistStatus.valueOf throws if the STATUS extra names no constant; only
               // ERROR_EXPANDING causes an action.
               PlaylistStatus status = PlaylistStatus.valueOf(statusText);
               switch(status) {
                  case ERROR_EXPANDING:
                     Audio305527.this.stopRefreshAnimation();
                     break;
                  default:
                     break;
               }
            }
         }

      }
   }

   /**
    * Updates the player UI from service broadcasts, but only while the service is on this
    * playlist. Broadcasts about other playlists are ignored entirely.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Audio305527.this.isPlayingCurrentPlaylist()) {
            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
               String stateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
               intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
               AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
               // Preparing and Stopped reset the bar and time to zero, Playing restarts the
               // polling through updateSeekBar, and Paused starts the blink. Every state change
               // also redraws the list so row indicators follow.
               switch(state) {
                  case Preparing:
                     if(Audio305527.this.audioService != null) {
                        Audio305527.this.setTrackTitle(Audio305527.this.audioService.getNowPlayingText());
                     }

                     Audio305527.this.updatePlayPauseButtons(true);
                     if(Audio305527.this.blinkTimer != null && Audio305527.this.timeCurrentView != null) {
                        Audio305527.this.blinkTimer.stop();
                        Audio305527.this.timeCurrentView.setVisibility(View.VISIBLE);
                     }

                     if(Audio305527.this.seekBar != null) {
                        Audio305527.this.seekBar.setProgress(0);
                     }

                     Audio305527.this.setTimeCurrent("0:00");
                     break;
                  case Playing:
                     Audio305527.this.updateSeekBar();
                     Audio305527.this.updatePlayPauseButtons(true);
                     if(Audio305527.this.blinkTimer != null && Audio305527.this.timeCurrentView != null) {
                        Audio305527.this.blinkTimer.stop();
                        Audio305527.this.timeCurrentView.setVisibility(View.VISIBLE);
                     }
                     break;
                  case Paused:
                     Audio305527.this.updatePlayPauseButtons(false);
                     if(Audio305527.this.blinkTimer != null) {
                        Audio305527.this.blinkTimer.start();
                     }
                     break;
                  case Stopped:
                     if(Audio305527.this.seekBar == null) {
                        Audio305527.this.seekBar = (SeekBar)Audio305527.this.findViewById(R.id.seekbar);
                     }

                     if(Audio305527.this.seekBar != null) {
                        Audio305527.this.seekBar.setProgress(0);
                     }

                     Audio305527.this.setTimeCurrent("0:00");
                     Audio305527.this.updatePlayPauseButtons(false);
                     if(Audio305527.this.blinkTimer != null && Audio305527.this.timeCurrentView != null) {
                        Audio305527.this.blinkTimer.stop();
                        Audio305527.this.timeCurrentView.setVisibility(View.VISIBLE);
                     }

                     // Stopping blanks the title, unless it already shows the no-track text.
                     if(Audio305527.this.statusText != null && !Audio305527.this.statusText.equals(Audio305527.this.getString(R.string.no_track))) {
                        Audio305527.this.setTrackTitle("");
                     }
                     break;
                  default:
                     break;
               }

               RecyclerView.Adapter adapter = Audio305527.this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
               if(Audio305527.this.seekBar != null) {
                  // The position extra defaults to 0 when absent, which puts the bar at its start.
                  int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                  Audio305527.this.seekBar.setProgress(position);
                  Audio305527.this.setTimeCurrent(TimeFormatter.format(position));
               }
            } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String message = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
               // An empty text becomes the no-track string. While stopped, a non-empty text is
               // blanked instead, unless the title currently shows no-track.
               if(message == null || message.length() == 0) {
                  message = Audio305527.this.getString(R.string.no_track);
               } else if(Audio305527.this.audioService != null && Audio305527.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                  if(Audio305527.this.statusText != null && !Audio305527.this.statusText.equals(Audio305527.this.getString(R.string.no_track))) {
                     message = "";
                  }
               }

               Audio305527.this.setTrackTitle(message);
            } else if(!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)
                  && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
               // Error messages are shown in place of the track title.
               String message = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
               if(message != null) {
                  Audio305527.this.setTrackTitle(message);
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

   /**
    * Background pass over the playlist that brings cache entries in line with the files on disk
    * and with the service's playback state. doInBackground returns whether anything changed, and
    * onPostExecute then redraws the list once.
    */
   final class CacheStateTask extends AsyncTask {
      Audio305527 activity;

      /**
       * A file counts as present only with a bound cache service, a non-empty url and an existing
       * file at the service's path.
       */
      private boolean isCachedFilePresent(String itemUrl) {
         return this.activity.audioCacheService != null && itemUrl != null && itemUrl.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(itemUrl))).exists();
      }

      protected final Object doInBackground(Object[] urls) {
         boolean notifyChanged = false;
         if(this.activity.playlist != null && this.activity.audioCacheService != null) {
            boolean serviceTrackIsCurrent;
            AudioItem serviceTrack;
            boolean keepCacheSettings = CachePreferences.isCacheEnabled();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
            if(this.activity.audioService != null) {
               serviceTrackIsCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
               if(serviceTrackIsCurrent) {
                  serviceTrack = this.activity.audioService.getCurrentItem();
               } else {
                  serviceTrack = AudioItem.empty();
               }

               int numTracks = this.activity.playlist.size();
               for(int i = 0; i < numTracks && !this.isCancelled(); ++i) {
                  AudioItem itemInPlaylist = this.activity.playlist.getItem(i);
                  if(itemInPlaylist != null) {
                     String itemUrl = itemInPlaylist.uri;
                     boolean serviceIsCurrent = itemInPlaylist.isSameAs(serviceTrack);
                     if(this.activity.audioCacheService.containsItem(itemUrl)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemUrl);
                        // Example: an entry marked complete, with caching enabled but its file
                        // gone, is marked incomplete. With caching disabled, every complete entry
                        // is marked incomplete.
                        if(cacheItem.complete && !(keepCacheSettings && this.isCachedFilePresent(itemUrl))) {
                           this.activity.audioCacheService.setItemComplete(itemUrl, false);
                           notifyChanged = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // With auto download on, queued items that are cacheable and not live are
                        // downloaded. Otherwise entries shown as playing or streaming that are not
                        // the service's current item here are reset to STOPPED.
                        if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if(itemInPlaylist.isCacheable() && !itemInPlaylist.type.isLiveStream()) {
                              this.activity.audioCacheService.downloadItem(itemInPlaylist.uri, false, false);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!serviceTrackIsCurrent || !serviceIsCurrent)) {
                           this.activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                           notifyChanged = true;
                        }
                     }

                     // The service's current item is marked STREAMING or PLAYING while it plays
                     // and PAUSED while paused. Each mark sets the change flag.
                     if(serviceTrackIsCurrent && serviceIsCurrent) {
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              this.activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                              notifyChanged = true;
                           } else {
                              this.activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                              notifyChanged = true;
                           }
                        } else if(this.activity.audioService.isPaused()) {
                           this.activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                           notifyChanged = true;
                        }
                     }
                  }
               }
            } else {
               // Without a playback service only the completeness check runs; playback states are
               // left as they are.
               int numTracks = this.activity.playlist.size();

               for(int i = 0; i < numTracks && !this.isCancelled(); ++i) {
                  AudioItem itemInPlaylist = this.activity.playlist.getItem(i);
                  if(itemInPlaylist != null) {
                     String itemUrl = itemInPlaylist.uri;
                     if(this.activity.audioCacheService.containsItem(itemUrl) && this.activity.audioCacheService.getCacheItem(itemUrl).complete && !(keepCacheSettings && this.isCachedFilePresent(itemUrl))) {
                        this.activity.audioCacheService.setItemComplete(itemUrl, false);
                        notifyChanged = true;
                     }
                  }
               }
            }
         }

         return new Boolean(notifyChanged);
      }

      protected final void onCancelled() {
      }

      /**
       * A cancelled task does not touch the list, since onStop may already have released the
       * services.
       */
      protected final void onPostExecute(Object result) {
         if(!this.isCancelled()) {
            boolean notifyChange = ((Boolean)result).booleanValue();
            if(notifyChange && this.activity.recyclerView != null) {
               RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }

      }
   }
}
