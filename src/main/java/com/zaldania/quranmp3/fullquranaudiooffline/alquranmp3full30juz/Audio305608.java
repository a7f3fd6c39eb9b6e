/*
 * Drives a music-player screen for one set of audio tracks. It builds or fetches the track list,
 * shows it in a RecyclerView, and passes play, pause, seek, shuffle and repeat choices to a bound
 * AudioService. The playlist comes either straight from resource arrays or from
 * Audio305608_PlaylistManager, which loads, expands and saves it and answers by broadcast. onStart
 * binds the player and cache services and registers three receivers, and onStop undoes each of
 * those steps, so service references and receivers exist only between the two. Per-track context
 * menus set sounds behind permission round trips, share tracks, manage cached downloads and open
 * track-info dialogs fed by background tasks.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the control buttons, its own row-click listener and
 * its own row context-menu builder, so the adapter calls back into onItemClick and
 * onCreateTrackContextMenu, and the menu picks arrive in onContextItemSelected.
 */
public class Audio305608 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
  /**
   * These three codes are used twice: as the requestCode of the runtime storage permission request
   * and as the actionId that selects the ringtone, notification or alarm type once permission is
   * granted.
   */
  private static final int REQUEST_EXTERNAL_STORAGE_RINGTONE = 1;
  private static final int REQUEST_EXTERNAL_STORAGE_NOTIFICATION = 2;
  private static final int REQUEST_EXTERNAL_STORAGE_ALARM = 3;
  /**
   * This code is passed to startActivityForResult when the system write-settings screen is opened,
   * and onActivityResult matches it to resume the pending sound action.
   */
  private static final int REQUEST_WRITE_SETTINGS_SAVED_REQUEST_CODE = 50;
  /**
   * The playlist manager reads and writes this JSON file name. It is sent with every LOAD, EXPAND
   * and SAVE intent, so all three work on the same file.
   */
  private static final String PLAYLIST_FILENAME = "Audio305608_playlist.json";
  /**
   * Each time the cache service binds, cacheConnection gives it this name through switchCache.
   */
  private static final String CACHE_FILENAME = "Audio305608_cache.dat";
  /**
   * This becomes the playlistId of every playlist built here, both from resources and through the
   * manager.
   */
  private static final String PLAYLIST_CACHE_NAME = "Audio305608/playlist_788346_504518_305608";
  /**
   * This is the shared-preferences file holding REPEAT_MODE and PLAYLIST_MODE. It differs from
   * getPreferences, which stores the per-activity scroll index and playback state.
   */
  private static final String PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity";
  private static final String EXTRA_TRACK_INDEX = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE";
  private static final String EXTRA_FROM_URI = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI";
  private static final String EXTRA_AUTOPLAY = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY";
  /**
   * These two actions are used only when no cache service is bound. The intent then starts
   * AudioCacheService directly instead of calling its methods.
   */
  private static final String ACTION_CACHE_DOWNLOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD";
  private static final String ACTION_CACHE_DELETE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE";
  private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
  /**
   * These five actions are the answers from the playlist manager. PlaylistManagerReceiver
   * registers for all of them in onStart.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305608.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305608.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305608.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305608.PlaylistManager.broadcast.ERROR";
  /**
   * These broadcasts come from the player service. AudioServiceReceiver handles them only while
   * the service is playing this screen's playlist.
   */
  private static final String BROADCAST_STATE_CHANGED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED";
  private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String BROADCAST_POSITION_CHANGED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED";
  private static final String BROADCAST_TRACK_CHANGED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED";
  private static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR";
  private static final String BROADCAST_RINGTONE_SET = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET";
  private static final String BROADCAST_RINGTONE_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR";
  /**
   * These keys are used in the activity's private preferences, written by savePlaybackState and
   * read by refreshListAdapter.
   */
  private static final String KEY_LIST_INDEX = "listIndex";
  private static final String KEY_PLAYER_STATE = "playerState";
  private static final String KEY_CURRENT_TRACK = "currentTrack";
  private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String KEY_STATUS_TEXT = "StatusText";
  /**
   * The keys from here on go into the saved instance state bundle, so the track-info dialog,
   * status text and refresh spinner survive recreation.
   */
  private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
  private static boolean firstRun = true;
  /**
   * The checker is static and shared by every instance; isParentReachable asks it with the fixed
   * string "material".
   */
  private static ParentChecker parentChecker = new ParentChecker();
  /**
   * The value stays -1 until onCreate fills it through ColorResolver.resolve. It is later passed
   * back to ColorResolver when a shared track has an empty label.
   */
  int appLabelId = -1;
  /**
   * These two fields carry an action across the asynchronous permission round trip. The second
   * field holds the track index from the context menu. -1 in either field means
   * nothing is pending, and both fields are always reset together.
   */
  private int pendingPermissionRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * The playlist the list shows and the controls act on. Manager broadcasts replace it, and when
   * the service already holds an equal playlist, onServiceConnected swaps in the service's own
   * instance so both share one current index.
   */
  private Playlist playlist;
  private CacheLoader cacheLoader;
  /**
   * The value is overwritten from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single Toast is created lazily and reused, so quick repeated taps on shuffle or repeat
   * replace the shown text instead of stacking toasts.
   */
  private Toast toast = null;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private int toolbarColor;
  /**
   * Both colours are replaced in onCreate, where applyToolbarColors runs with -1, and again
   * whenever a toolbar swatch arrives.
   */
  private int highlightColor = -536870913;
  private int normalColor = -536870913;
  private String statusText;
  /**
   * These flags decide which entries onCreateTrackContextMenu adds and which groups
   * onContextItemSelected acts on. shareAsAction decides whether the options-menu share item is
   * shown as an action or removed.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareAsAction = true;
  /**
   * The flag flips on every blinker tick and decides whether that tick shows or hides the
   * current-time text.
   */
  private boolean blinkOn = false;
  /**
   * Created with the activity, so posted runnables run on the thread that built it. Dialog changes
   * requested from task callbacks are posted here.
   */
  private final Handler handler = new Handler();
  private AudioService playerService;
  /**
   * serviceBound turns true only inside onServiceConnected. serviceBindRequested covers the gap
   * between bindService and that callback, so onStart and playTrackAt do not bind twice.
   */
  private boolean serviceBound;
  private boolean serviceBindRequested = false;
  private AudioServiceReceiver audioReceiver;
  /**
   * Context-menu group IDs select the action. The item ID of every entry is the track index, so
   * one MenuItem carries both values.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheStateTask cacheStateTask;
  /**
   * These group IDs are also handled in onContextItemSelected next to the MENU_GROUP ones, so
   * their values must not clash with 1 to 6.
   */
  private static final int TRACK_ACTION_DOWNLOAD = 11;
  private static final int TRACK_ACTION_QUEUE = 12;
  private static final int TRACK_ACTION_CANCEL_DOWNLOAD = 13;
  private static final int TRACK_ACTION_PLAY_INDIVIDUAL = 14;
  private static final int TRACK_ACTION_PLAY_IN_PLAYLIST = 15;
  private static final int TRACK_ACTION_PAUSE = 16;
  private static final int TRACK_ACTION_STOP = 17;
  private static final int TRACK_ACTION_RESTART = 18;
  private static final int TRACK_ACTION_DELETE_FILE = 19;
  private static final String ANALYTICS_ACTION = "Audio";
  /**
   * Each tick toggles the visibility of the current-time text. blinkOn starts false, so the first
   * tick hides the text, the second shows it, and two ticks make one blink.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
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
  /**
   * Moves the seek bar and elapsed-time text from the service position, then schedules itself
   * again 1000 ms later only while the service reports playing, so the loop stops by itself on
   * pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (playerService != null) {
        if (seekBar != null) {
          int position = playerService.getPosition();
          // -1 means the service has no position, so the time text shows "0:00" instead of a
          // formatted value.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (playerService.isPlaying()) {
            // Posting through the SeekBar ties the callback to that view's message queue. Once
            // onStop nulls seekBar, the null check above ends the loop.
            seekBar.postDelayed(this, 1000L);
          }
        }
      }
    }
  };
  /**
   * This connection is shared by onStart, which binds with a START action, and playTrackAt, which
   * binds with the play intent. The connect callback brings the service's playlist in line with
   * this screen.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder exposes a reference holder, and the service object is taken from it through
      // get().
      playerService = ((AudioService)((ServiceBinder)service).serviceReference.get());
      serviceBound = true;
      // setupSeekBar needs playerService, so it can only run after this assignment.
      setupSeekBar();
      // A service that is already paused when the screen connects gets the same blinking time
      // display that a Paused broadcast would start.
      if (playerService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && playerService != null) {
        Playlist playerPlaylist = playerService.getPlaylist();
        // A service with no playlist, or an empty one, is given this screen's list with autoplay
        // off, so binding alone starts no sound.
        if (playerPlaylist == null || playerPlaylist.size() == 0) {
          playerService.setPlaylist(playlist);
          playerService.startIndex = 0;
          playerService.setAutoPlay(false);
        } else {
          // When the two playlists are equal, the activity adopts the service's instance. Index
          // and state changes made by the service then show up in the list without copying.
          if (playlist.isSameAs(playerPlaylist)) {
            playlist = playerPlaylist;
            playerService.startIndex = 0;
            playerService.setAutoPlay(false);
            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (adapter != null) {
              adapter.setPlaylist(playerPlaylist);
            }
          }
        }
        // Set only for a fresh create. Whichever of this callback or refreshListAdapter first
        // finds both a playlist and a service starts track 0 and clears the flag. This keeps
        // recreation from restarting playback.
        // A service playing or paused on this same playlist is left alone.
        if (needsInitialLoad) {
          // Worked cases: service stopped → track 0 plays; service playing or paused on another
          // playlist → track 0 plays; service on an equal playlist and not stopped → left alone.
          if (playerService.isStopped() || !playlist.isSameAs(playerService.getPlaylist())) {
            playTrackAt(0);
          }
          needsInitialLoad = false;
        }
      }
      // The indicators are read from preferences, not from the service, so they show the stored
      // modes even when the service holds other values.
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Runs the ringtone, notification or alarm action at once when storage permission is already
   * granted. Otherwise it asks the system and the action resumes in onRequestPermissionsResult
   * under the same actionId. trackIndex is the track chosen in the context menu.
   */
  private void requestStoragePermissionAndSet(final int actionId, final int trackIndex) {
    // The request code and track are stored before the check, so the rationale dialog and
    // onRequestPermissionsResult, which run later, can find them.
    pendingPermissionRequestCode = actionId;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale should be shown, a confirm dialog comes first, and the
      // permission request starts only from its OK button.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The stored code is read here instead of actionId, so it must still be set
                    // when the user presses OK. Only the cancel paths clear it.
                    ActivityCompat.requestPermissions(Audio305608.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequestCode);
                    break;
                  // showConfirmDialog uses this same listener for the Cancel button, so every
                  // button other than OK drops the pending action.
                  default:
                    pendingPermissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionRequestCode = -1;
                pendingTrackIndex = -1;
              }
            }
        );
      } else {
        // Without a rationale the request goes out at once. The result reaches
        // onRequestPermissionsResult with actionId as its requestCode.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionId);
      }
    } else {
      // The permission is already held, so the action runs synchronously and the pending fields
      // are cleared right after.
      switch (actionId) {
        case REQUEST_EXTERNAL_STORAGE_RINGTONE:
          setRingtoneOrNotification(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
          setRingtoneOrNotification(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_EXTERNAL_STORAGE_ALARM:
          setRingtoneOrNotification(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Builds the long-press menu for one row. Nothing is added when there is no playlist or the
   * index is out of range. A null item still gets the sound and share entries under a generic
   * header, but no track-info entry.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry appears only when hasPhoneService reports telephony.
      // setRingtoneOrNotification checks the same condition again before starting the service.
      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(MENU_GROUP_RINGTONE, trackIndex, 0,
            R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(MENU_GROUP_ALARM, trackIndex, 0,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(MENU_GROUP_SHARE, trackIndex, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * The result depends on the shared static checker, so every instance of this screen gives the
   * same answer for the same state.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * The text is stored in statusText even when the view is missing, so onSaveInstanceState can
   * keep it. The view is looked up once and cached until onStop or playTrackAt clears it.
   */
  private void setTrackTitleText(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio305608_activity_title);
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it to
   * PLAYLIST_FILENAME. The answer comes back as BROADCAST_PLAYLIST_EXPANDED, or as an ERROR with
   * ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305608.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio305608_PlaylistManager.class);
    // Only the playlist's identity and modes are set here. The tracks are filled in by the manager
    // from the resource IDs passed as extras.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistId = PLAYLIST_CACHE_NAME;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.ownerClassName = getClass().getName();
    // The shell playlist is handed over through a static setter before startService, so the
    // manager already holds it when the intent arrives.
    Audio305608_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305608_track_files);
    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305608_track_titles);
    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305608_track_descriptions);
    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305608_track_types);
    intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
    // With this flag set, the expanded result is written to the JSON file, so the next onCreate
    // can LOAD it instead of expanding again.
    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Starts the refresh spinner at once, or marks it pending when the options menu does not exist
    // yet.
    showRefreshMenuItem();
  }

  /**
   * Puts the current playlist into the list, creating the adapter on the first call and swapping
   * its playlist later, then restores the saved scroll row. It also handles the first-launch
   * autoplay when the service connected earlier than the playlist arrived.
   */
  private void refreshListAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305608));
      } else {
        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      // The scroll row written by savePlaybackState is read back here. It defaults to 0 when none
      // was saved.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int index = prefs.getInt(KEY_LIST_INDEX, 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      if (needsInitialLoad) {
        if (playlist != null && playerService != null) {
          boolean playerIsCurrent = playlist.isSameAs(playerService.getPlaylist());
          // Worked cases: service stopped → track 0 starts; paused on a different playlist → track
          // 0 starts; playing anything, or paused on an equal playlist → nothing starts.
          if (playerService.isStopped() || (playerService.isPaused() && !playerIsCurrent)) {
            playTrackAt(0);
          }
          // The flag is cleared only once both a playlist and a service exist, so the check waits
          // for whichever arrives second.
          needsInitialLoad = false;
        }
      }
    }
  }

  /**
   * Each handled case sets handled so the item does not also go to the superclass. The shuffle
   * cases leave it false, so those items are still passed to super after the mode changes.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.refresh: {
        // The scroll position and playback state are saved before the playlist is rebuilt, so
        // refreshListAdapter can restore the row once the expanded list arrives.
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      // The repeat entries do nothing without a playlist. The toast argument is null because the
      // menu's checked state already shows the choice.
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      // Builds share text from the service's now-playing text, with the item URL appended when it
      // has one. Example: now-playing text "Track 2" on an item with a URL gives the listening_to
      // text for "Track 2", a space, then the URL.
      case R.id.share: {
        String message = "";
        if (playerService != null && playerService.hasTrack()) {
          String trackTitle = playerService.getNowPlayingText();
          // The service's "no track" text is not shared as a title, so a stopped service does not
          // produce a message about "no track".
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, trackTitle);
          }
          AudioItem audioItem = playerService.getCurrentItem();
          if (audioItem != null && audioItem.hasUrl()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += audioItem.uri;
          }
        } else {
          // When the service has no track, the playlist's current item is labelled instead through
          // buildTrackLabel.
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            message = buildTrackLabel(playlist.getCurrentItem());
          }
        }
        // If both sources give nothing, the activity title is shared inside the same listening_to
        // template.
        if (message.length() == 0) {
          message = getString(R.string.listening_to, getString(R.string.Audio305608_activity_title));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      // The stop request goes to the service as a start intent with its stop action, so it works
      // even though the activity only holds a bound reference.
      case R.id.stop: {
        if (playerService != null) {
          startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
        }
        handled = true;
        break;
      }
      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Stores the first fully visible row, and also the playlist's playback state name and current
   * index when a playlist exists. commit writes synchronously, so the values are on disk before
   * onPause returns.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // During layout, or with an empty list, no row is fully visible, and 0 is saved instead of
      // NO_POSITION.
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(KEY_LIST_INDEX, listIndex);
          if (playlist != null) {
            editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Most UI updates are gated on this check, so the controls only reflect the service while it
   * works on a playlist equal to this screen's.
   */
  private boolean isPlayingCurrentPlaylist() {
    return playerService != null
        && playlist != null
        && playlist.isSameAs(playerService.getPlaylist());
  }

  /**
   * Hands a freshly loaded or expanded manager playlist to the service. It tries to keep the
   * service's current track and state, and it leaves the service alone when it holds an unrelated
   * playlist.
   */
  private void applyManagerPlaylist(Playlist managerPlaylist) {
    if (playerService != null && managerPlaylist != null) {
      Playlist servicePlaylist = playerService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service's playlist matches the activity's old one, the index search is skipped
        // and only the playback state is copied.
        if (!servicePlaylist.matches(playlist)) {
          // The service is playing some other playlist, neither the old one nor the new one, so it
          // keeps its own and this method returns without handing anything over.
          if (!servicePlaylist.isSameAs(managerPlaylist)) {
            return;
          }
          // try and maintain position in the currently played playlist
          int index = servicePlaylist.getCurrentIndex();
          // Example: the service list's index is 3 but item 3 is not the item actually playing.
          // The playing item is then looked up in the new list, first by identity, then by URI,
          // and -1 results when neither matches.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
            AudioItem playerItem = playerService.getCurrentItem();
            if (playerItem != null) {
              index = managerPlaylist.indexOf(playerItem);
              if (index == -1) {
                index = managerPlaylist.indexOfUri(playerItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index that is still -1 or out of range leaves the new list's own current index
          // unchanged.
          if (managerPlaylist.isValidIndex(index)) {
            managerPlaylist.setCurrentIndex(index);
          }
        }
        // Copying the state lets the list show the playing or paused track correctly after the
        // swap.
        managerPlaylist.playbackState = playerService.getState();
      }
      // Reached with a null service playlist as well, in which case the new list is handed over
      // with no index search.
      playerService.setPlaylist(managerPlaylist);
      playerService.startIndex = 0;
    }
  }

  /**
   * Looks up the seek bar afresh each time and enables it only while the service plays this
   * playlist. It fills max, progress and times from the service, starts the progress loop when
   * playing and installs the drag listener.
   */
  private void setupSeekBar() {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null) {
      if (playerService == null || !isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(false);
      } else {
        seekBar.setEnabled(true);
        if (playerService.hasTrack()) {
          seekBar.setMax(playerService.getDuration());
          // The title is refreshed only when the cached view reference is null. playTrackAt and
          // onStop clear it for exactly this reason.
          if (trackTitleView == null) {
            setTrackTitleText(playerService.getNowPlayingText());
          }
          int position = playerService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = playerService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          // The first progress tick is delayed by one second. progressUpdater then reschedules
          // itself for as long as playback continues.
          if (playerService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek. Programmatic setProgress calls from the updater and the
            // broadcasts also fire this callback and must not seek.
            if (fromUser) {
              if (playerService != null) {
                // The check is repeated on every drag because the service may have switched
                // playlists since the listener was installed.
                if (isPlayingCurrentPlaylist()) {
                  playerService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // The play and pause buttons are updated only in this enabled branch. When the bar is
        // disabled their visibility stays unchanged.
        updatePlayPauseButtons(playerService.isPlaying());
      }
    }
  }

  /**
   * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF. Enum valueOf throws
   * IllegalArgumentException when a stored name matches no constant.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else {
        if (playerService != null) {
          repeatMode = playerService.getRepeatMode();
        } else {
          repeatMode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return repeatMode;
  }

  /**
   * When the options menu has not been created yet, the request is remembered in
   * startProgressPending, which onCreateOptionsMenu replays and onSaveInstanceState keeps.
   */
  private void showRefreshMenuItem() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressPending = false;
    } else {
      startProgressPending = true;
    }
  }

  /**
   * The pending flag is cleared even without a menu item, so a finished expansion does not start
   * the spinner later.
   */
  void hideRefreshMenuItem() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressPending = false;
  }

  /**
   * Pushes the mode to the service, the activity's playlist, the indicator and the shared
   * preferences, in that order. The toast appears only when text is given: the indicator button
   * passes text, the options menu passes null.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage) {
    if (playerService != null) {
      playerService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Reads PLAYLIST_MODE the same way loadRepeatMode reads REPEAT_MODE, defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else {
        if (playerService != null) {
          shuffleMode = playerService.getShuffleMode();
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return shuffleMode;
  }

  /**
   * Sets the mode on both the activity's playlist and the service's playlist, shuffling each when
   * the mode is SHUFFLE, then updates the indicator and saves the choice to the shared
   * preferences.
   */
  private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist serviceList = null;
    if (playerService != null) {
      serviceList = playerService.getPlaylist();
    }
    if (serviceList != null) {
      serviceList.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service list is shuffled only when it has no activity playlist to compare with, or
        // when hasSameOrder says its order differs from the freshly shuffled activity list, so one
        // shuffle is not followed by a second, different one.
        if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
          serviceList.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * SEQUENTIAL and unknown modes reset the icon and use the normal tint. SHUFFLE keeps the current
   * icon and only switches to the highlight tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Each mode sets both icon and tint: OFF uses the plain icon in the normal colour, ONE_TRACK the
   * repeat-one icon highlighted, ALL_TRACKS the plain icon highlighted.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      switch (repeatMode) {
        case OFF:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Both values come from preferences, so the indicators follow the last saved choice rather than
   * the playlist fields.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(loadShuffleMode());
    updateRepeatIndicator(loadRepeatMode());
  }

  /**
   * The pause button replaces play only when the service is playing and on this screen's playlist.
   * Otherwise play is shown, even while another playlist plays.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPause = isPlaying && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The blinker starts while paused, from a Paused broadcast or from a paused service at connect.
   */
  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * The text is forced visible, because stopping between ticks could otherwise leave the time
   * hidden. Without a time view nothing is stopped.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Used on a Stopped broadcast to show an empty bar and "0:00". The bar is looked up again if
   * onStop dropped the reference.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Null or empty text shows nothing. The shared Toast gets new text and is shown again, so quick
   * taps replace one message.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Maps the three RingtoneManager types used here to readable names for error toasts. Any other
   * value throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String typeName = null;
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
   * The checks run in order: external storage mounted, playlist present, index valid, item not a
   * live stream, then phone service present for the ringtone type. Only when all pass does
   * SetRingtoneService start, with the item, the playlist folder and the type.
   */
  private void setRingtoneOrNotification(int trackIndex, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem != null) {
          // Live streams cannot become sounds, and the toast names the refused type, for example
          // the alarm-sound name for TYPE_ALARM.
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
            // The playlist folder is sent with the item, so the service can resolve item URIs that
            // are relative to that folder.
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE returns
   * false.
   */
  private boolean hasPhoneService() {
    boolean hasTelephony = false;
    TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephony == null) {
      hasTelephony = true;
    } else {
      if (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
        hasTelephony = true;
      }
    }
    return hasTelephony;
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored, so a click during a
   * layout change starts nothing.
   */
  @Override
  public void onItemClick(int position) {
    if (position >= 0) {
      playTrackAt(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Makes the tapped row current and, when the service is known, hands it the playlist and sends a
   * play intent for that index. Before the service connects only the playlist index changes.
   * recyclerView must already exist.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
    AudioItem selectedItem = null;
    if (adapter != null) {
      selectedItem = adapter.getItem(position);
    }
    // The adapter's item at the position must exist. A null item stops the method after the index
    // change.
    if (selectedItem != null) {
      if (playerService != null) {
        playerService.setPlaylist(playlist);
        playerService.startIndex = 0;
        // Autoplay is turned off because the explicit play intent below chooses the track. Without
        // this the service might start on its own first.
        playerService.setAutoPlay(false);
        Intent intent = new Intent(playerService.getPlayAction(),
            null,
            this,
            playerService.getClass());
        intent.putExtra(EXTRA_TRACK_INDEX, position);
        startService(intent);
        // The cached title view is dropped so the next setupSeekBar call fills in the new
        // now-playing text.
        trackTitleView = null;
        if (!serviceBound) {
          serviceBindRequested = true;
          // The play intent doubles as the bind intent, so a not-yet-bound screen binds here, and
          // onServiceConnected later sets up the seek bar.
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          setupSeekBar();
        }
      }
    }
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * A background of -1 means no colour, so the control strip keeps its current background. The
   * text colour is passed on, and applyToolbarColors treats -1 the same way.
   */
  @Override
  protected void onToolbarSwatchReady(int background, int titleText) {
    if (background != -1) {
      toolbarColor = background;
      LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlLayout != null) {
        controlLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(titleText);
  }

  /**
   * Picks highlightColor from the argument, or from the toolbar theme's primary colour when the
   * argument is -1. normalColor becomes the theme's secondary colour, or falls back to
   * highlightColor without a theme. Buttons, times and title get highlight; the shuffle and repeat
   * indicators get normal.
   */
  private void applyToolbarColors(int titleTextColor) {
    if (titleTextColor == -1) {
      // no color given, so take it from the toolbar theme
      int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (styleId != 0) {
        highlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
      }
    } else {
      highlightColor = titleTextColor;
    }
    // Set first so the indicators still get a colour when the toolbar theme cannot be resolved
    // below.
    normalColor = highlightColor; //for indicators
    int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (styleId != 0) {
      normalColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), highlightColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackText = (TextView)findViewById(R.id.track_title);
    if (trackText != null) {
      trackText.setTextColor(highlightColor);
    }
    TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(highlightColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(highlightColor);
    }
  }

  /**
   * The order matters: the controls stub is inflated before buttons are looked up, the
   * RecyclerView and its layout manager exist before any refreshListAdapter call, and saved flags
   * are restored before the playlist source is chosen.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio305608_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the root id from the inflated layout itself, so later lookups of
      // R.id.music_controls find that root.
      stub.setInflatedId(ViewStub.NO_ID);
      View view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
      }
    }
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
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // recyclerView and layoutManager are set here and used unchecked by several methods, so every
    // later call depends on this step having run.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appLabelId == -1) {
      appLabelId = ColorResolver.resolve(this);
    }
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
      lastHtmlSource = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
      pendingTrackInfo = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
      // A fetch that was still running counts as getting info, and so does a dialog that was
      // already showing. Either one makes the LOAD below ask for a fresh playlist.
      gettingTrackInfo = pendingTrackInfo != null ? true : showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
      // The restored text goes straight to the view, so the title is shown before the service
      // reconnects.
      if (statusText != null) {
        setTrackTitleText(statusText);
      }
      startProgressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
    }
    needsInitialLoad = savedInstanceState == null;
    // When the manager is not already loading, an expandable playlist is requested as a LOAD from
    // the JSON file, and any other playlist is built at once from the resource arrays.
    if (!Audio305608_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio305608_track_types
          , R.array.Audio305608_track_files);
      if (playlistExpandable) {
        // Only expandable playlists get the refresh menu item, which rebuilds them through
        // expandPlaylist.
        needRefreshAction = true;
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305608.PlaylistManager.action.LOAD",
            null, this, Audio305608_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        // While the track-info dialog is being restored, 0 is passed
        // instead.
        long maxAge = DateUtils.DAY_IN_MILLIS;
        // The age is given in milliseconds, so the default allows a saved file up to 86,400,000 ms
        // old, which is one day.
        if (showingTrackInfo || gettingTrackInfo) {
          maxAge = 0L;
        }
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
      } else {
        //use the supplied resource descriptions to create a playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = PLAYLIST_CACHE_NAME;
        // The four arrays are read in parallel by index, so entry n of files, titles, descriptions
        // and types describes one track.
        expander = expander.addTracks(this, R.array.Audio305608_track_files
            , R.array.Audio305608_track_titles
            , R.array.Audio305608_track_descriptions
            , R.array.Audio305608_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        // A playlist built from resources is ready at once, so the adapter fills in onCreate
        // without waiting for a broadcast.
        refreshListAdapter();
      }
    } else {
      // The manager is mid-load, for example across recreation, so the playlist will arrive by
      // broadcast once onStart registers the receiver. Only a fresh create recomputes the
      // expandable flags here.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio305608_track_types
            , R.array.Audio305608_track_files);
      }
      // An expansion already in progress gets its spinner back, through the pending flag when the
      // menu does not exist yet.
      if (Audio305608_PlaylistManager.isExpanding(this)) {
        showRefreshMenuItem();
      }
    }
    // Hardware volume keys on this screen change the music stream volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    findViewById(R.id.contentAdLayout);
    AdManager.initialize();
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // Theme colours are applied now so the controls are tinted before any toolbar swatch arrives.
    applyToolbarColors(-1);
  }

  /**
   * Example: "Audio".toLowerCase() + "_event" gives "audio_event".
   */
  private static String getAnalyticsEventName() {
    return ANALYTICS_ACTION.toLowerCase() + "_event";
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Broadcasts are ignored unless the service is playing a playlist equal to this screen's, so
   * another screen's playback never moves these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingCurrentPlaylist()) {
        if (BROADCAST_STATE_CHANGED.equals(action)) {
          String state = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
          intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
          // The STATE extra must be the exact name of an AudioService.PlaybackState constant,
          // otherwise valueOf throws.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
          switch (playbackState) {
            case Stopped: {
              resetSeekBar();
              updatePlayPauseButtons(false);
              stopBlinking();
              // On stop the title is blanked unless it already reads "no track", which stays
              // visible.
              if (statusText != null) {
                if (!statusText.equals(getString(R.string.no_track))) {
                  setTrackTitleText("");
                }
              }
              break;
            }
            // Preparing resets the bar and time to zero and already shows the pause button, so the
            // user can pause before audio starts.
            case Preparing: {
              if (playerService != null) {
                setTrackTitleText(playerService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              stopBlinking();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            }
            // On Playing the whole seek bar setup runs again, which also reads the new track's
            // duration and restarts the progress loop.
            case Playing:
              setupSeekBar();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;
            case Paused: {
              updatePlayPauseButtons(false);
              startBlinking();
              break;
            }
            default:
              break;
          }
          // Every state change redraws all rows, so the playing or paused marker moves to the
          // right track.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
          if (seekBar != null) {
            // The seek position comes in the broadcast, and 0 is used when the extra is missing.
            int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
          String statusMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
          // Non-empty text is shown, except while the service is stopped and the title already
          // holds something other than "no track", in which case it is blanked. Missing or empty
          // text becomes "no track".
          if (statusMessage != null && statusMessage.length() != 0) {
            if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped
                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
              statusMessage = "";
            }
          } else {
            statusMessage = getString(R.string.no_track);
          }
          setTrackTitleText(statusMessage);
        } else if (BROADCAST_TRACK_CHANGED.equals(action)) {

        } else if (BROADCAST_ERROR.equals(action)) {
          String message = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
          if (message != null) {
            setTrackTitleText(message);
          }
        }
      }
    }
  }

  private int displayRotation = -1;

  /**
   * On connect the service is told which cache file to use. On disconnect the service and loader
   * references are dropped, so later code falls back to intents.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = ((AudioCacheService)((ServiceBinder)service).serviceReference.get());
      cacheServiceBound = true;
      //tell the service what cache to use
      cacheService.switchCache(CACHE_FILENAME);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheLoader = null;
      cacheService = null;
    }
  };

  /**
   * The runtime write-settings permission exists from Android M (API 23) on, so older versions
   * always report true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * True only with a bound cache service, a non-empty URI and an existing file at the path the
   * service gives for that URI.
   */
  private boolean isCachedFileAvailable(String uri) {
    return cacheService != null && uri != null && uri.length() > 0
        && new File(cacheService.getFilePath(uri)).exists();
  }

  /**
   * Shows the rationale dialog every time. OK opens the system screen for this app's
   * write-settings permission, and onActivityResult picks up the stored action afterwards.
   */
  private void requestWriteSettingsPermissionAndSet(final int actionId, final int trackIndex) {
    pendingPermissionRequestCode = actionId;
    pendingTrackIndex = trackIndex;
    //show rationale
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                //jump to Settings
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: URI makes the settings screen open directly on this app's entry.
                intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_SAVED_REQUEST_CODE);
                break;
              default:
                pendingPermissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return ANALYTICS_ACTION;
  }

  /**
   * Registered in onStart for both ringtone results, the success and the error broadcast.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!BROADCAST_RINGTONE_SET.equals(action)) {
        BROADCAST_RINGTONE_ERROR.equals(action);
      }
    }
  }

  /**
   * Handles the playlist manager's answers. LOADED and EXPANDED install the new playlist,
   * NOT_LOADED asks for an expansion, and ERROR clears the spinner only for failed expansions.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
        boolean alwaysUpdate = true;
        // Decided before the playlist field is replaced. It is true only when a service exists and
        // either holds no playlist or holds one equal to the old list; a null service or a
        // different list gives false.
        if (playerService == null || (playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist))) {
          alwaysUpdate = false;
        }
        // The modes are read from preferences before the new playlist is installed, so a loaded
        // file cannot override the user's saved shuffle and repeat choices.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist newPlaylist = Audio305608_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // applyManagerPlaylist runs before refreshListAdapter, so the list already shows the
          // service's current track when it redraws.
          applyManagerPlaylist(playlist);
          refreshListAdapter();
          updateModeIndicators();
          // The loaded playlist is saved back right away, which writes it with the modes just
          // applied.
          savePlaylistNow();
          // Computed from the old list above, so a service that was on this screen's playlist is
          // given the new one even if applyManagerPlaylist skipped it.
          if (alwaysUpdate) {
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
          }
          // After the swap the seek bar is rebuilt, and a paused service gets the blinking time
          // display, just as at connect.
          setupSeekBar();
          if (playerService != null && isPlayingCurrentPlaylist()
              && playerService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
        //no saved playlist, so expand it
        expandPlaylist();
      } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
        // Same decision as in the LOADED case, also made before the field is replaced.
        boolean alwaysUpdate = true;
        if (playerService == null || (playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist))) {
          alwaysUpdate = false;
        }
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist newPlaylist = Audio305608_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyManagerPlaylist(playlist);
          refreshListAdapter();
          updateModeIndicators();
          if (alwaysUpdate) {
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
          }
        }
        // The spinner is hidden even when the manager returned no playlist, so a failed expansion
        // does not leave it spinning.
        hideRefreshMenuItem();
      } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {

      } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
        String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING changes the
          // UI.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING: {
              hideRefreshMenuItem();
              break;
            }
            default: {
              //ignore errors from loading and saving events
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Binds the player and cache services and registers the three receivers, each guarded so
   * repeated starts do not register twice, then sets up the seek bar from whatever service is
   * already known.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getDefaultPlayMode(this);
    // Both flags are checked, so a bind already sent by playTrackAt, or one still waiting for its
    // callback, is not repeated.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra(EXTRA_PLAYER_TYPE, 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound so that its connection switches it to this screen's cache.
    if (!cacheServiceBound) {
      // bindService returns whether the bind was accepted, and the flag takes that value, so a
      // refused bind is not unbound in onStop.
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
      filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
      filter.addAction(BROADCAST_POSITION_CHANGED);
      filter.addAction(BROADCAST_TRACK_CHANGED);
      filter.addAction(BROADCAST_ERROR);
      // CATEGORY_DEFAULT is added to each filter, matching broadcasts sent with that category.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
      filter.addAction(BROADCAST_RINGTONE_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
      filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
      filter.addAction(BROADCAST_PLAYLIST_SAVED);
      filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
      filter.addAction(BROADCAST_PLAYLIST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    // At this point the seek bar is usually disabled, and onServiceConnected runs setupSeekBar
    // again once the service arrives.
    setupSeekBar();
  }

  /**
   * Undoes onStart: the playlist is saved, the cache task cancelled, both services unbound, all
   * three receivers unregistered and cached views dropped. After this, playerService may still
   * hold the last reference until onDestroy clears it.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // The save is skipped while the manager is already saving, so two writes of the same file do
    // not overlap.
    if (playlistExpandable && !Audio305608_PlaylistManager.isSaving(this)) {
      //save the playlist JSON file
      savePlaylistNow();
    }
    if (cacheStateTask != null) {
      cacheStateTask.cancel(true);
      cacheStateTask = null;
    }
    // Unbinding only when a bind was requested avoids the IllegalArgumentException that
    // unbindService throws for an unknown connection.
    if (serviceBound || serviceBindRequested) {
      // unbindService triggers no onServiceDisconnected, so both flags are reset here by hand.
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheService = null;
    }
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
    // The cached views are dropped, so setTrackTitleText and setupSeekBar look them up again after
    // a restart.
    trackTitleView = null;
    seekBar = null;
    // Hiding the spinner also clears the pending flag, so an expansion that finishes while stopped
    // does not start the spinner on return.
    hideRefreshMenuItem();
  }

  /**
   * After the user returns from the write-settings screen, the stored action is retried through
   * the storage permission path when writing is now allowed, and dropped otherwise.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS_SAVED_REQUEST_CODE) {
      if (canWriteSettings()) {
        //try again
        if (pendingPermissionRequestCode != -1 && pendingTrackIndex != -1) {
          // Retried with the stored values, which requestStoragePermissionAndSet stores again
          // before its own asynchronous steps.
          requestStoragePermissionAndSet(pendingPermissionRequestCode, pendingTrackIndex);
        }
      } else {
        pendingPermissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The play button hands this playlist to the service and plays the playlist's current index, or
   * 0 without a playlist. Pause and stop send service actions, and prev and next move either the
   * service or only the list.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (playerService != null) {
          // Unlike playTrackAt, autoplay is not changed here, and EXTRA_PLAYER_TYPE is sent as 0.
          playerService.setPlaylist(playlist);
          playerService.startIndex = 0;
          Intent intent = new Intent(playerService.getPlayAction(),
              null,
              this,
              playerService.getClass());
          intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra(EXTRA_PLAYER_TYPE, 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (playerService != null) {
          startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (playerService != null) {
          startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When the service is on another playlist, prev and next only move this list's current
        // index and redraw the rows. No sound starts.
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        //toggle shuffle mode
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        // The toggle reads the stored mode, not the playlist field, and flips it. The toast
        // confirms the new state.
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        //cycle repeat mode
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // The button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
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
          default:
            break;
        }
      }
    }
  }

  /**
   * The group ID picks the action and the item ID is the track index from
   * onCreateTrackContextMenu. Groups not listed here, and items with ID -1, go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case MENU_GROUP_RINGTONE:
        if (ringtoneEnabled) {
          // Write-settings is checked first. Only when it is allowed does the storage permission
          // flow run, and otherwise the settings round trip runs first and resumes the storage
          // flow afterwards.
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(REQUEST_EXTERNAL_STORAGE_RINGTONE, itemId);
          } else {
            requestWriteSettingsPermissionAndSet(REQUEST_EXTERNAL_STORAGE_RINGTONE, itemId);
          }
        }
        break;
      case MENU_GROUP_NOTIFICATION:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(REQUEST_EXTERNAL_STORAGE_NOTIFICATION, itemId);
          } else {
            requestWriteSettingsPermissionAndSet(REQUEST_EXTERNAL_STORAGE_NOTIFICATION, itemId);
          }
        }
        break;
      case MENU_GROUP_ALARM:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(REQUEST_EXTERNAL_STORAGE_ALARM, itemId);
          } else {
            requestWriteSettingsPermissionAndSet(REQUEST_EXTERNAL_STORAGE_ALARM, itemId);
          }
        }
        break;
      case MENU_GROUP_SHARE:
        if (shareEnabled) {
          Intent shareIntent;
          if (playlist != null) {
            // The item is fetched with the raw menu index. Group-specific checks, such as the null
            // check below, guard the result.
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              String label = buildTrackLabel(audioItem);
              // When the label is empty, the listening_to template is filled with the value
              // ColorResolver.resolve returns for appLabelId instead.
              String message = label.length() == 0
                  ? getString(R.string.listening_to, ColorResolver.resolve(this, appLabelId)) : label;
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              shareIntent = null;
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            shareIntent = null;
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      case MENU_GROUP_TRACK_INFO:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // The item must be stored before showDialog, because onPrepareDialog reads
            // pendingTrackInfo to start the background fetch.
            pendingTrackInfo = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      case TRACK_ACTION_DOWNLOAD:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // A bound cache service is called directly. Otherwise an intent starts the service
            // with the URI and autoplay set to true; the queue case below sends false.
            if (cacheService != null) {
              cacheService.downloadItem(audioItem.uri, false, true);
            } else {
              Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
              intent.putExtra(EXTRA_AUTOPLAY, true);
              startService(intent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case TRACK_ACTION_QUEUE:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.downloadItem(audioItem.uri, false, false);
            } else {
              Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
              intent.putExtra(EXTRA_AUTOPLAY, false);
              startService(intent);
            }
          }
        }
        break;
      // Cancelling needs the bound service, and without one nothing happens.
      case TRACK_ACTION_CANCEL_DOWNLOAD:
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case TRACK_ACTION_PLAY_INDIVIDUAL:
        playTrackAt(itemId);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case TRACK_ACTION_PLAY_IN_PLAYLIST:
        playTrackAt(itemId);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case TRACK_ACTION_PAUSE:
        // Pause and stop act only on the row that is current in a playlist equal to the service's,
        // so pressing them on another row does nothing.
        if (playerService != null && playlist != null
            && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          playerService.startIndex = 0;
          playerService.setAutoPlay(false);
          startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
        }
        break;
      case TRACK_ACTION_STOP:
        if (playerService != null && playlist != null
            && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          playerService.startIndex = 0;
          playerService.setAutoPlay(false);
          startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
        }
        break;
      // Restart on the current playing row seeks to 0 and resets the cached size. On other rows
      // only the cached size is reset, and that needs the cache service. The rows redraw only if
      // something changed.
      case TRACK_ACTION_RESTART:
        if (playerService != null && playlist != null) {
          boolean changed;
          if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            playerService.startIndex = 0;
            playerService.setAutoPlay(false);
            playerService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemSize(playlist.getUri(itemId), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.setItemSize(playlist.getUri(itemId), 0);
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
      // Deleting goes through the bound service when present, otherwise through an
      // ACTION_CACHE_DELETE intent with the item URI.
      case TRACK_ACTION_DELETE_FILE:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteItem(audioItem.uri);
            } else {
              Intent intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Text fields for the track-info dialog. setTrackInfoFromMetadata fills them, onPrepareDialog
   * shows them, and they are saved in the instance state so the dialog survives recreation.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

  /**
   * True when the URI is non-null and differs from lastHtmlSource. A null URI never counts as new.
   */
  private boolean isNewHtmlSource(String sourceUrl) {
    return sourceUrl != null && !sourceUrl.equals(lastHtmlSource);
  }

  /**
   * Builds "title (album, artist, year) URI" wrapped in the listening_to template, skipping empty
   * parts. Example: title "T", album empty, artist "R", year empty, no URL gives "T (R)". An item
   * without a title uses its URI alone.
   */
  private String buildTrackLabel(AudioItem audioItem) {
    String trackInfo = "";
    if (audioItem != null) {
      if (audioItem.title != null && audioItem.title.length() > 0) {
        trackInfo = audioItem.title;
        boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
        boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
        boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
        // The parentheses are added only when at least one of album, artist or year is non-empty,
        // so no empty "()" appears.
        if (hasAlbum || hasArtist || hasYear) {
          trackInfo += " (";
          if (hasAlbum) {
            trackInfo += audioItem.album;
            if (hasArtist) {
              trackInfo += ", " + audioItem.artist;
            }
            if (hasYear) {
              trackInfo += ", " + audioItem.year;
            }
          } else if (hasArtist) {
            trackInfo += audioItem.artist;
            if (hasYear) {
              trackInfo += ", " + audioItem.year;
            }
          } else if (hasYear) {
            trackInfo += audioItem.year;
          }
          trackInfo += ")";
        }
        // The URL follows the details after one space.
        if (audioItem.hasUrl()) {
          if (trackInfo.length() > 0) {
            trackInfo += " ";
          }
          trackInfo += audioItem.uri;
        }
      } else {
        if (audioItem.uri != null && audioItem.uri.length() > 0) {
          trackInfo = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, trackInfo);
  }

  /**
   * trackInfoScrollY carries the description's scroll offset across recreation. pendingTrackInfo
   * is non-null only while a fetch is waiting or running.
   */
  int trackInfoScrollY;
  AudioItem pendingTrackInfo;
  TrackInfoTask trackInfoTask;
  volatile String lastHtmlSource;

  /**
   * With metadata, the title becomes the item title, two line separators and the stream's song
   * title, and the stream field lists status, listeners, peak, maximum and bitrate on separate
   * lines. Without metadata only title and description remain. Artist, album and year are always
   * cleared.
   */
  private void setTrackInfoFromMetadata(AudioItem audioItem, TrackMetadata metadata) {
    // The check compares the object with TrackMetadata.empty() by reference, so the shared empty
    // instance counts as no metadata.
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String sep = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        trackInfoTitle = audioItem.title + sep + sep + metadata.getSongTitle();
      } else {
        trackInfoTitle = audioItem.title;
      }
      trackInfoShoutcast = (metadata.status != 0
          ? getString(R.string.metadata_status_online)
          : getString(R.string.metadata_status_offline)
      )
          + sep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep
          + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep
          + getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep
          + getString(R.string.metadata_bitrate, metadata.bitrate);
    } else {
      trackInfoTitle = audioItem.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  /**
   * Called when a fetch finishes. The task and pending fields are cleared at once, and the dialog
   * swap is posted to the handler so it runs on the handler's thread even when the callback comes
   * from elsewhere.
   */
  void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
    trackInfoTask = null;
    pendingTrackInfo = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // removeDialog discards the progress dialog instead of just hiding it, so the next
          // request builds a fresh one.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfoFromMetadata(audioItem, metadata);
          // Scroll resets to the top for new info. Only a restored dialog uses the saved offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtmlSource(audioItem.uri);
        }
      });
    }
  }

  /**
   * The same listener serves both buttons, so callers switch on which. Back and outside touches go
   * to the separate cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  boolean showingTrackInfo;
  private View trackInfoView;
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Managed dialogs are built once per id and reused until removeDialog. The info dialog clears
   * showingTrackInfo on OK or cancel; the progress dialog's cancel stops the running fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        // trackInfoView is kept, so onPrepareDialog and onSaveInstanceState can reach the dialog's
        // inner views.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
        break;
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling only acts when a task exists, and then also drops the pending item and
            // discards the dialog.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfo = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Runs on every showDialog. For the info dialog it fills each section and hides the heading,
   * line and text of empty ones. For the progress dialog it starts the background fetch that fits
   * the pending item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // Nothing is filled unless the dialog is meant to be showing and its view exists.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleView.setText(trackInfoTitle);
          } else {
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }
        // Each section follows one pattern: non-empty text makes its heading, line and text
        // visible, and empty or null text hides all three.
        View headingSeparator = trackInfoView.findViewById(R.id.artist_heading);
        View heading2Separator = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (headingSeparator != null) {
            headingSeparator.setVisibility(View.VISIBLE);
          }
          if (heading2Separator != null) {
            heading2Separator.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingSeparator != null) {
            headingSeparator.setVisibility(View.GONE);
          }
          if (heading2Separator != null) {
            heading2Separator.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }
        headingSeparator = trackInfoView.findViewById(R.id.album_heading);
        heading2Separator = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (headingSeparator != null) {
            headingSeparator.setVisibility(View.VISIBLE);
          }
          if (heading2Separator != null) {
            heading2Separator.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingSeparator != null) {
            headingSeparator.setVisibility(View.GONE);
          }
          if (heading2Separator != null) {
            heading2Separator.setVisibility(View.GONE);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }
        headingSeparator = trackInfoView.findViewById(R.id.year_heading);
        heading2Separator = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (headingSeparator != null) {
            headingSeparator.setVisibility(View.VISIBLE);
          }
          if (heading2Separator != null) {
            heading2Separator.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingSeparator != null) {
            headingSeparator.setVisibility(View.GONE);
          }
          if (heading2Separator != null) {
            heading2Separator.setVisibility(View.GONE);
          }
          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }
        headingSeparator = trackInfoView.findViewById(R.id.shoutcast_heading);
        heading2Separator = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headingSeparator != null) {
            headingSeparator.setVisibility(View.VISIBLE);
          }
          if (heading2Separator != null) {
            heading2Separator.setVisibility(View.VISIBLE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingSeparator != null) {
            headingSeparator.setVisibility(View.GONE);
          }
          if (heading2Separator != null) {
            heading2Separator.setVisibility(View.GONE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }
        headingSeparator = trackInfoView.findViewById(R.id.description_heading);
        heading2Separator = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headingSeparator != null) {
            headingSeparator.setVisibility(View.VISIBLE);
          }
          if (heading2Separator != null) {
            heading2Separator.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            //have to delay this, because the dialog is not visible yet
            //try and scroll to where the user left off
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted because the dialog is not laid out yet at this point, and a
              // scroll done now would be lost.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (headingSeparator != null) {
            headingSeparator.setVisibility(View.GONE);
          }
          if (heading2Separator != null) {
            heading2Separator.setVisibility(View.GONE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Live streams fetch stream metadata only for a new source, otherwise empty info is shown at
      // once. Assets are read through a file descriptor, and other files through the remote task
      // with the URI.
      final AudioItem audioItem = pendingTrackInfo;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          if (isNewHtmlSource(audioItem.uri)) {
            pendingTrackInfo = audioItem;
            // The task is kept in trackInfoTask so the progress dialog's cancel and onDestroy can
            // stop it.
            StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new Audio305608TrackInfoCallback(this, audioItem));
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[]{audioItem.uri});
          } else {
            // showTrackInfo is called with the shared empty metadata, so only title and
            // description appear.
            showTrackInfo(audioItem, TrackMetadata.empty());
          }
        } else {
          pendingTrackInfo = audioItem;
          TrackInfoListener callback = new Audio305608TrackInfoListener(this, audioItem);
          if (audioItem.isAsset()) {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
            trackInfoTask = assetTask;
            try {
              String filePath = audioItem.uri;
              String baseFolder = playlist != null ? playlist.folder : null;
              // Example: folder "audio" and URI "001.mp3" give "audio/001.mp3". A null or empty
              // folder leaves the URI unchanged.
              String assetPath = baseFolder != null && !"".equals(baseFolder) ? baseFolder + "/" + filePath : filePath;
              // openFd can throw IOException, and then the catch below closes the progress dialog
              // and shows a toast instead of the info.
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            } catch (IOException e) {
              // If the asset cannot be opened, the progress dialog closes and a toast replaces the
              // info dialog.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfo = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Toast.makeText(Audio305608.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          } else {
            RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(callback);
            trackInfoTask = fileTask;
            fileTask.execute(new String[]{audioItem.uri});
          }
        }
      } else {
        // Without a pending item there is nothing to fetch, so the progress dialog is discarded by
        // a posted runnable.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
      }
    }
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
   * reflects preferences each time it opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode mode = loadShuffleMode();
        // SEQUENTIAL checks the off entry, and every other mode checks the on entry.
        int id = mode == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        item = submenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode mode = loadRepeatMode();
        // Starts as the off entry, so a mode not listed in the switch still checks off.
        int id = R.id.repeat_mode_off;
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
        }
        item = submenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    boolean res = super.onPrepareOptionsMenu(menu);
    return res;
  }

  /**
   * pendingTrackIndex holds the track index chosen in the context menu. The action runs
   * only when the first result is granted.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The action runs only when at least one result exists and the first is granted. A denied or
    // empty result starts nothing.
    switch (requestCode) {
      case REQUEST_EXTERNAL_STORAGE_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrNotification(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrNotification(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_EXTERNAL_STORAGE_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrNotification(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending pair is cleared on every result, granted or not, so a later result cannot act on
    // an old track.
    pendingPermissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Hands the current playlist to the manager through the static setter, then starts a SAVE with
   * the same file name used for LOAD and EXPAND.
   */
  private void savePlaylistNow() {
    Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305608.PlaylistManager.action.SAVE",
        null, this, Audio305608_PlaylistManager.class);
    intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
    Audio305608_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves the track-info dialog state and the flags that onCreate reads back. The scroll offset is
   * taken from the live view only while the info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // A pending item is saved only when one exists. onCreate then treats a non-null item as a
    // fetch to resume.
    if (pendingTrackInfo != null) {
      savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfo);
    }
    savedInstanceState.putString(KEY_LAST_BAD7_HTML, lastHtmlSource);
    savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View view = trackInfoView.findViewById(R.id.scrollview);
        if (view != null) {
          // The offset is read from the view right now, because trackInfoScrollY is not updated
          // while the user scrolls.
          trackInfoScrollY = view.getScrollY();
          savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        }
      }
    }
    savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
    savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
    savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
    savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * The scroll row and playback state are written on every pause, so refreshListAdapter can
   * restore them later.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // AdManager.refresh is called on restart only for expandable playlists.
    if (playlistExpandable) {
      AdManager.refresh();
    }
  }

  /**
   * Any running info fetch is cancelled, the blinker stopped and the service reference dropped, so
   * late callbacks find nothing to update.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfo = null;
    if (blinker != null) {
      blinker.stop();
    }
    playerService = null;
  }

  /**
   * Sets retainingInstance just before the superclass keeps the non-configuration instance.
   * onPause resets it to false.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  private boolean retainingInstance;
  /**
   * Both are created in onCreate and used by many methods without null checks.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Set only in onCreateOptionsMenu and only for expandable playlists. When null, the spinner
   * requests are kept as startProgressPending.
   */
  private MenuItem refreshMenuItem;
  private boolean startProgressPending;
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  /**
   * True only on a fresh create. onServiceConnected or refreshListAdapter clears it once the
   * first-launch playback decision is made.
   */
  private boolean needsInitialLoad;

  /**
   * Shows share as a toolbar action with its icon when shareAsAction is set, and removes it
   * otherwise. The refresh item exists only when needRefreshAction is set, and a pending spinner
   * request is replayed on it.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareAsAction) {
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
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressPending) {
        showRefreshMenuItem();
      }
    } else {
      // Without the refresh item, showRefreshMenuItem and hideRefreshMenuItem only set the pending
      // flag.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  // Brings the cache entries of the playlist in line with the files on disk and the player state.
  final class CacheStateTask extends AsyncTask {
    Audio305608 activity;

    /**
     * Walks the playlist once, stopping early when cancelled, and brings each item's cache entry
     * in line with the disk and the player. It returns whether any entry changed, so onPostExecute
     * redraws only when needed.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed;
      if (activity.playlist != null && activity.cacheService != null) {
        // These two preference flags are read once per run, so they hold for the whole pass.
        boolean storageAvailable = CachePreferences.isCacheEnabled();
        boolean networkAvailable = CachePreferences.isAutoDownloadEnabled();
        if (activity.playerService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.playerService.getPlaylist());
          // When another playlist is playing, AudioItem.empty() is compared instead of the
          // service's item.
          AudioItem currentItem = isCurrentPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean isCurrentItem = audioItem.isSameAs(currentItem);
              if (activity.cacheService.containsItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                // A cached item marked complete loses that mark when caching is off or its file is
                // gone from disk.
                if (cacheItem.complete && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                  activity.cacheService.setItemComplete(uri, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading only when auto-download is on and the item is
                // cacheable and not a live stream. A PLAYING or STREAMING mark on any item other
                // than the current one is reset to STOPPED.
                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    activity.cacheService.downloadItem(audioItem.uri, false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isCurrentPlaylist || !isCurrentItem)) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item gets STREAMING or PLAYING while playing and PAUSED while paused.
              // A stopped player leaves its status unchanged.
              if (isCurrentPlaylist && isCurrentItem) {
                if (activity.playerService.isPlaying()) {
                  if (activity.playerService.isStreaming()) {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (activity.playerService.isPaused()) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a player service only the completion check runs, because there is no current
          // item to mark.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (activity.cacheService.containsItem(uri) && activity.cacheService.getCacheItem(uri).complete
                  && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                activity.cacheService.setItemComplete(uri, false);
                changed = true;
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService service = activity.cacheService;
        }
        changed = false;
      }
      // The result is boxed as a Boolean for onPostExecute, which unboxes it again.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // The rows are redrawn only when the task was not cancelled and at least one entry changed.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
