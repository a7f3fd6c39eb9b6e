/*
 * Runs an audio player screen for one fixed track list, which is either built directly from
 * resource arrays or loaded from a saved JSON playlist through a playlist manager service. The
 * track list is shown in a RecyclerView. Playback is driven by intents sent to a bound
 * AudioService, and a second bound cache service tracks downloaded copies of tracks. Broadcasts
 * from the playlist manager install the loaded or expanded playlist, sync it into the player
 * service and rebuild the adapter. Broadcasts from the player update the seek bar, the title, the
 * play and pause buttons, and a time label that blinks while playback is paused. Shuffle and
 * repeat modes persist in shared preferences, services and receivers are bound in onStart and
 * released in onStop, and row context menus share a track, show a track-info dialog filled by
 * background tasks, or set a track as a system sound after permission steps.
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

import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioService.PlaybackState;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.CacheItem.CacheState;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.AdvanceReason;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.PlaylistSource;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.RepeatMode;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and the mode indicators. It is
 * also the adapter's row click and row context menu listener, so taps and long presses on tracks
 * come back to onItemClick and onCreateTrackContextMenu.
 */
public class Audio305616 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.OnTrackContextMenuListener {

  private static boolean enabledByDefault = true;
  /**
   * Shared by every instance of this screen; isParentReachable queries it with the "material" key.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  /**
   * Ids for the two managed dialogs. onCreateDialog builds each dialog once per id, and
   * onPrepareDialog refreshes it on every showDialog call with the same id.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_WEB_TRACK_INFO = 3;

  /**
   * Set in onServiceConnected from the binder's service reference, and null until the first bind
   * completes. Every use in this class checks for null first, because broadcasts, clicks and the
   * playlist receiver can arrive before the connection exists.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheService cacheService;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;

  /**
   * serviceBound becomes true only once the connection is live, while serviceBinding marks that
   * bindService has already been issued. onStart checks both so it never binds twice, and onStop
   * unbinds when either is set.
   */
  private boolean serviceBound;
  private boolean playlistExpandable;
  private boolean shareActionEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean retainingInstance;

  /**
   * Holds the track whose info is being fetched for the loading dialog. It is saved in the
   * instance state, so after a rotation onPrepareDialog starts the fetch again for the same item.
   * It is cleared once showTrackInfo runs or the fetch is cancelled.
   */
  AudioItem pendingItem;
  /**
   * True while the track-info dialog is meant to be on screen. Its OK and cancel handlers reset
   * it, and onSaveInstanceState reads it to decide whether to capture the dialog's scroll offset.
   */
  boolean showingTrackInfo;
  /**
   * Set only when onCreate has no saved state. Whichever runs first with both a playlist and a
   * service, onServiceConnected or setupRecyclerAdapter, may start track 0 and then clears the
   * flag.
   */
  private boolean pendingInitialLoad;
  private boolean needRefreshAction;
  /**
   * Records a request to show the refresh progress before the options menu, and with it
   * refreshMenuItem, exists. onCreateOptionsMenu replays the request.
   */
  private boolean startProgressWhenReady;
  /**
   * URI of the last track for which metadata came back empty. onPrepareDialog compares live
   * streams against it to skip a repeat network fetch and show the empty info straight away.
   */
  volatile String lastBadHtml;
  TrackInfoTask trackInfoTask;

  /**
   * Both fields are -1 when no ringtone, notification or alarm request is waiting. Otherwise they
   * carry the request code (1, 2 or 3) and the row position across the permission dialogs, the
   * settings screen and the permission result callback.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private MenuItem refreshMenuItem;
  private PlayerType playerType = PlayerType.STREAM;
  private Playlist playlist;
  private CacheLoader playlistHolder;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private Toast toast = null;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private CacheSyncTask cacheStatusTask;
  /**
   * Both start with the same value. applyToolbarColors replaces them: activeColor tints enabled
   * controls and inactiveColor tints the shuffle and repeat indicators when those modes are off.
   */
  private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
  /**
   * Raised before each bindService call and lowered only in onStop. Between those points it stops
   * onStart from binding a second time while the first connection is still pending.
   */
  private boolean serviceBinding = false;
  private boolean cacheServiceBound = false;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private String statusText;
  private View trackInfoView;
  /**
   * fallbackNameIndex is resolved once in onCreate and passed back to ColorResolver when a shared
   * track description comes out empty. trackInfoScrollY carries the scroll offset of the
   * track-info dialog across a rotation.
   */
  int fallbackNameIndex = -1, trackInfoScrollY;
  /**
   * Phase of the paused-state blink. It starts false, so the first tick after start hides the
   * current-time label.
   */
  private boolean blinkVisible = false;
  private int toolbarColor;

  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Created during construction on the main thread, so the runnables posted to it by showTrackInfo
   * and onPrepareDialog run on the UI thread even when their callers are on a worker.
   */
  private final Handler handler = new Handler();
  /**
   * Each tick applies the current phase and then flips it, so the current-time label alternates
   * between visible and invisible for as long as the timer runs. The paused state starts the
   * timer; the stopped, preparing and playing states and onStop stop it and force the label
   * visible again.
   */
  private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);

        blinkVisible = ! blinkVisible;
      }
    }
  });

  /**
   * Stores the display rotation seen in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Connection to the player service. Besides recording the binding, it reconciles the service's
   * playlist with this screen's playlist and brings the controls up to date.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // ServiceBinder holds a reference to the service instead of exposing the service directly,
      // so the binder is unwrapped through serviceReference.get().
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      updateSeekBar();

      // The blink was stopped in onStop, so a reconnection to a paused service has to start it
      // again here.
      if (audioService.getState() == PlaybackState.Paused) {
        if (blinkScheduler != null)
          blinkScheduler.start();
      }

      // If the playlist has not loaded yet, no reconciliation happens here; the playlist receiver
      // does the same work later through syncServicePlaylist.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // An empty or absent service playlist is replaced with this one, and autoplay is turned
        // off so the swap alone does not start playback.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          // Use the service's instance of the same playlist.
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          // The adapter is switched to the shared instance as well, so the rows and the service
          // read the same current index and playback state.
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }

        // Only a fresh start (no saved state) sets this flag. It is cleared after the first play,
        // so reconnections after rotation or onStart do not restart track 0.
        // A service playing or paused on this same playlist is left alone.
        if (pendingInitialLoad) {
          if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
            playTrackAt(0);
          }
          pendingInitialLoad = false;
        }
      }

      // The indicators follow the saved preferences, not the service's own modes.
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Connection to the cache service. On connect the service is pointed at this screen's own cache
   * file, so the cache entries used by CacheSyncTask and hasCachedFile belong to this track list.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      cacheService.switchCache("Audio305616_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // Dropping these references makes every cache call site fall back to its null branch, such
      // as the intent-based download and delete paths in onContextItemSelected.
      playlistHolder = null;
      cacheService = null;
    }
  };

  /**
   * Updates the seek bar once and reposts itself every 1000 ms only while the service reports
   * playing. Pausing or stopping therefore ends the loop without any explicit cancel, and
   * updateSeekBar starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if ((audioService != null)) {
        if (seekBar != null) {
          int position = audioService.getPosition();

          // The service reports -1 when it has no position. In that case the bar is still set to
          // -1, which a SeekBar treats as its minimum, and the label shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Builds the share text for one track. Example: title "T", artist "A", no album, year "Y" gives
   * "T (A, Y)", followed by a space and the URI when hasUrl is true. With no title, the URI alone
   * is used, or an empty string when there is no URI. The result is always wrapped in the
   * listening_to format string, so the caller receives a non-empty string even for a null item.
   */
  private String describeTrack(AudioItem item) {
    String status;

    if (item != null) {
      String title = item.title;

      if (title == null || title.length() <= 0) {
        String url = item.uri;
        if (url != null && url.length() > 0)
          status = item.uri;
        else
          status = "";
      } else {
        status = title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = false, hasAlbum = false, hasYear = false;

        if (artist != null && artist.length() > 0)
          hasArtist = true;
        if (album != null && album.length() > 0)
          hasAlbum = true;
        if (year != null && year.length() > 0)
          hasYear = true;

        // Parts are joined with ", " only between parts that are present. An album and a year
        // without an artist gives "(album, year)", and a year alone gives "(year)".
        if (hasArtist || hasAlbum || hasYear) {
          status += " (";
          if (hasArtist) {
            status += artist;

            if (hasAlbum)
              status += ", " + album;
            if (hasYear)
              status += ", " + year;
          } else if (hasAlbum) {
            status += album;

            if (hasYear)
              status += ", " + year;
          } else if (hasYear)
            status += year;

          status += ")";
        }

        if (item.hasUrl()) {
          if (status.length() > 0)
            status += " ";

          status += item.uri;
        }
      }
    } else {
      status = "";
    }

    return getString(R.string.listening_to, status);
  }

  /**
   * Second step for the three set-as-sound actions. The code and the row are stored before any
   * dialog appears, because the rationale dialog's callback and onRequestPermissionsResult only
   * receive the request code and must read the row back from these fields.
   */
  private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // When Android asks for an explanation, the rationale dialog appears first. OK then issues
      // the real permission request with the stored code, and cancel, back or the negative button
      // clears the pending pair.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio305616.this, new String[] {
                  Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                break;

              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        // No rationale is needed, so the permission is requested directly. The answer arrives in
        // onRequestPermissionsResult under the same request code.
        ActivityCompat.requestPermissions(this, new String[] {
          Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    } else {
      // The permission is already granted, so the action runs now. Codes 1, 2 and 3 map to
      // ringtone, notification and alarm, the same numbers as the context menu groups and the
      // onRequestPermissionsResult cases.
      switch (requestCode) {
        case 1:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Final step of a track-info fetch, reached from the callbacks built in onPrepareDialog and
   * directly when no fetch is needed. The task and the pending item are cleared at once, so a
   * rotation from here on does not restart the fetch. All view and dialog work is posted to the
   * main-thread handler.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    trackInfoTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_WEB_TRACK_INFO);

          // Metadata that is null, or identical to the shared empty instance, counts as none.
          if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");

            // With a stream song title, the dialog title becomes the track title, a blank line,
            // then the song title.
            if (metadata.getSongTitle().length() > 0)
              trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            else
              trackInfoTitle = item.title;

            // Five lines of stream statistics joined by the platform line separator. A non-zero
            // status is shown as online and zero as offline.
            trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline)) + separator + getString(R.string
                .metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                getString(R.string.metadata_bitrate, metadata.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          // This path never fills artist, album or year, so onPrepareDialog hides those three
          // sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          // An empty result for a new URI is remembered. The next info request for the same live
          // stream then skips the network and shows the empty info directly.
          if ((metadata == null || metadata == TrackMetadata.empty()) && differsFromLastBad(item.uri)) {
              lastBadHtml = item.uri;
          }
        }
      });
    }
  }

  /**
   * Applies a shuffle mode to both the activity's playlist and the service's playlist, then
   * persists it and optionally shows a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;

      // The service's playlist is shuffled again only when there is no local playlist or
      // hasSameOrder reports that its order differs from the local one just shuffled.
      if (mode == ShuffleMode.SHUFFLE && (playlist == null || ! servicePlaylist.hasSameOrder(playlist)))
        servicePlaylist.shuffle();
    }

    updateShuffleIndicator(mode);
    // This preferences file, not the activity-private preferences, holds the shuffle and repeat
    // modes. The values are stored as enum names, which loadShuffleMode and loadRepeatMode parse
    // with valueOf, and commit writes them synchronously.
    SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (statusMessage != null && statusMessage.length() > 0)
      showToast(statusMessage);
  }

  /**
   * Redraws the shuffle button for a mode. SEQUENTIAL and any other value reset the icon and apply
   * the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (shuffleIndicator != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        // This case keeps whatever drawable is current and only switches it to the active tint.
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
   * Pushes the repeat mode to the service and the local playlist, redraws the indicator, persists
   * the mode's name under REPEAT_MODE, and shows the optional message.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;

    updateRepeatIndicator(mode);
    SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (statusMessage != null && statusMessage.length() > 0)
      showToast(statusMessage);
  }

  /**
   * Redraws the repeat indicator. Only ONE_TRACK switches to the repeat-one icon; OFF and
   * ALL_TRACKS share the plain icon and differ only in tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null) {
      switch (mode) {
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
          // The primary-color filter set here is immediately replaced by the active tint on the
          // next line.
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
   * Exactly one of the play and pause buttons is visible at a time. The buttons are looked up
   * lazily, because the controls come from a view stub inflated in onCreate.
   */
  private void updatePlayPauseButtons(boolean playing) {
    // A playing service counts only when it plays this screen's playlist; otherwise the play
    // button stays visible.
    playing = (playing && isPlayingCurrentPlaylist());

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    if (playButton != null) {
      if (playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);

    if (pauseButton != null) {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True only when the service is bound, a playlist is loaded and isSameAs reports the service's
   * playlist as this one. The receivers, the seek bar and prev/next all key off this check.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * True only when the cache service is connected, the URL is non-empty, and a file exists at the
   * path the cache service maps the URL to.
   */
  private boolean hasCachedFile(String url) {
    return cacheService != null && url != null && url.length() > 0
        && new File(cacheService.getFilePath(url)).exists();
  }

  /**
   * A null address returns false, so an item without a URI never triggers a new fetch here.
   */
  private boolean differsFromLastBad(String webPageAddress) {
    return (webPageAddress != null && ! webPageAddress.equals(lastBadHtml));
  }

  /**
   * First step on Android versions where canWriteSettings can be false. It explains the need, then
   * opens the system write-settings screen for this package with request code 50. onActivityResult
   * picks that code up and continues to the storage permission step.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                startActivityForResult(intent, 50);
                break;

              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Both buttons share one click listener. The negative button reaches it with BUTTON_NEGATIVE,
   * which falls to the default branch in each caller and clears the pending request, just as the
   * cancel listener does.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener okAction,
      DialogInterface.OnCancelListener cancelAction) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okAction)
        .setNegativeButton(android.R.string.cancel, okAction)
        .setOnCancelListener(cancelAction)
        .create()
        .show();
  }

  /**
   * One Toast is created and then reused, so quick repeated taps replace the text on screen
   * instead of queueing one toast per tap.
   */
  private void showToast(String prompt) {
    if (prompt != null && prompt.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null) {
        toast.setText(prompt);
        toast.show();
      }
    }
  }

  /**
   * Resolves the control colors and tints the transport buttons, time labels and title with
   * activeColor. The shuffle and repeat indicators start with inactiveColor, and
   * updateShuffleIndicator and updateRepeatIndicator re-tint them later to match the current
   * modes.
   */
  private void applyToolbarColors(int color) {
    // -1 is the "no color supplied" value used by onCreate. onToolbarSwatchReady passes a real
    // foreground color instead.
    if (color == -1) {
      // No color given: read it from the toolbar theme.
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0)
        activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
    } else {
      activeColor = color;
    }

    // inactiveColor falls back to activeColor when the toolbar theme attribute resolves to 0.
    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

    if (toolbarTheme != 0)
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);

    ImageView buttonBarImage = (ImageView) findViewById(R.id.play);

    if (buttonBarImage != null)
      buttonBarImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    buttonBarImage = (ImageView) findViewById(R.id.pause);

    if (buttonBarImage != null)
      buttonBarImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    TextView titleText = (TextView) findViewById(R.id.track_title);

    if (titleText != null)
      titleText.setTextColor(activeColor);

    titleText = (TextView) findViewById(R.id.time_current);

    if (titleText != null)
      titleText.setTextColor(activeColor);

    ImageView buttonBarImage2 = (ImageView) findViewById(R.id.prev);

    if (buttonBarImage2 != null)
      buttonBarImage2.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    buttonBarImage2 = (ImageView) findViewById(R.id.next);

    if (buttonBarImage2 != null)
      buttonBarImage2.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    buttonBarImage2 = (ImageView) findViewById(R.id.indicator_shuffle);

    if (buttonBarImage2 != null)
      buttonBarImage2.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    buttonBarImage2 = (ImageView) findViewById(R.id.indicator_repeat);

    if (buttonBarImage2 != null)
      buttonBarImage2.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    titleText = (TextView) findViewById(R.id.time_total);

    if (titleText != null)
      titleText.setTextColor(activeColor);
  }

  /**
   * Checks run in this order: external storage mounted, playlist present, valid row, item not a
   * live stream, and telephony present when a ringtone is requested. Each failure ends in its own
   * long toast. Only when all pass is SetRingtoneService started with the item, the playlist
   * folder and the sound type.
   */
  private void setTrackAsSound(int trackIndex, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      AudioItem item = null;

      if (playlist != null) {
        if (playlist.isValidIndex(trackIndex))
          item = playlist.getItem(trackIndex);

        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast
                .LENGTH_LONG).show();
          } else {
            // A device without telephony still accepts notification and alarm sounds; only the
            // ringtone is refused.
            if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast
          .LENGTH_LONG).show();
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);

    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  /**
   * Starts playback of one row. The playlist's current index is set first, then the item is read
   * through the adapter. The whole playlist is handed to the service with autoplay off, and the
   * play intent carries the row index. If the service is not yet bound, the same intent is also
   * used to bind it.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    // recyclerView is assigned in onCreate, so this call must not run before onCreate.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", position);
      startService(intent);
      // Clearing the cached title view makes the next updateSeekBar call fetch the now-playing
      // text from the service again, because it only sets the title when this reference is null.
      trackTitleView = null;

      if (! serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  /**
   * Returns "audio_event".
   */
  private static String getAnalyticsEvent() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display name. Any other type throws
   * IllegalArgumentException, so callers pass only the ringtone, notification and alarm constants.
   */
  private String getSoundTypeName(int type) {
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
   * statusText keeps the last text shown, even when the view is missing. It is saved across
   * rotation and consulted by the Stopped and now-playing-text branches of AudioServiceReceiver.
   */
  private void setTrackTitleText(String text) {
    statusText = text;

    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);

    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays. The expander
   * carrying the id, the current modes and the owner class is registered with the manager before
   * the EXPAND intent is sent, and the outcome comes back as a PLAYLIST_EXPANDED or ERROR
   * broadcast to PlaylistManagerReceiver. The refresh progress stays up until one of those
   * arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio305616_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.playlistId = "Audio305616" + "/" + "playlist_788346_504518_305616";
    playlistExpander.source = PlaylistSource.AUTOMATIC;
    playlistExpander.shuffleMode = loadShuffleMode();
    playlistExpander.repeatMode = loadRepeatMode();
    playlistExpander.ownerClassName = getClass().getName();
    Audio305616_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305616_track_files);
    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305616_track_titles);
    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305616_track_descriptions);
    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305616_track_types);
    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305616_playlist.json");
    // SAVE_AFTER_EXPANDING asks the manager to write the expanded playlist to the same JSON file
    // that the LOAD request in onCreate reads.
    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Creates the adapter once and on later calls only swaps in the current playlist. It then
   * scrolls to the row stored by saveListPosition.
   */
  private void setupRecyclerAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
            R.layout.audio_list_row_audio305616);
        recyclerView.setAdapter(adapter);
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
          adapter.setPlaylist(playlist);
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        int savedPosition = preferences.getInt("listIndex", 0);
        if (layoutManager != null)
          layoutManager.scrollToPosition(savedPosition);
      }

      // On a fresh start, track 0 is started when the service is stopped, or when it is paused on
      // a different playlist. A service that is playing something else is left alone here, unlike
      // the onServiceConnected path, which replaces any service playlist that differs.
      if (pendingInitialLoad && playlist != null && audioService != null) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
          playTrackAt(0);
        }

        pendingInitialLoad = false;
      }
    }
  }

  /**
   * Reads the saved repeat mode and defaults to OFF. valueOf never returns null, so the fallback
   * chain below runs only when getSharedPreferences returns null. A stored name that is not an
   * enum constant makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    RepeatMode repeatMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);

    if (sharedPreferences != null) {
      String sharedRepeatMode = sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
      repeatMode = RepeatMode.valueOf(sharedRepeatMode);
    }

    if (repeatMode == null) {
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = RepeatMode.OFF;
    }

    return repeatMode;
  }

  /**
   * Same lookup as loadRepeatMode for the shuffle mode, stored under PLAYLIST_MODE and defaulting
   * to SEQUENTIAL.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    ShuffleMode shuffleMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);

    if (sharedPreferences != null) {
      String sharedMode = sharedPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
      shuffleMode = ShuffleMode.valueOf(sharedMode);
    }

    if (shuffleMode == null) {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  /**
   * Stores the first fully visible row for setupRecyclerAdapter to scroll back to. When a playlist
   * exists, its playback state name and current index are stored too.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      // NO_POSITION means no row is fully visible, for example an empty list, so 0 is stored instead.
      int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (currentPosition == RecyclerView.NO_POSITION)
        currentPosition = 0;
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null) {
          editor.putInt("listIndex", currentPosition);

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
   * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this returns
   * true there. From 6.0 on, the user must allow it in the system settings screen.
   */
  private boolean canWriteSettings() {
    boolean accept;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      accept = Settings.System.canWrite(this);
    } else {
      accept = true;
    }

    return accept;
  }

  /**
   * A missing TelephonyManager is treated as a phone. Only a reported phone type of NONE counts as
   * a device without telephony, which hides the ringtone menu entry and blocks setting a ringtone.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expanding the refresh item's action view shows the progress. If the options menu has not been
   * built yet, the request is kept in startProgressWhenReady and replayed by onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Also clears any deferred request, so a menu built later does not start the progress again.
   */
  void hideRefreshAction() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    startProgressWhenReady = false;
  }

  /**
   * The seek bar is looked up again when needed, because onStop drops the cached reference.
   */
  private void resetSeekBar() {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null)
      seekBar.setProgress(0);

    setCurrentTimeText("0:00");
  }

  /**
   * Hands a newly loaded or expanded playlist to the service while keeping the service's current
   * track. When the service's playlist no longer matches the old local one but is the same list as
   * the new one, the current index is carried over. The service's playback state is then copied
   * onto the new playlist before it replaces the service's playlist.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.prepare();

        // A service playing a different playlist (neither matching the old one nor the same as the
        // new one) is left untouched, and the method returns before setPlaylist.
        if (! servicePlaylist.matches(playlist)) {
          if (! servicePlaylist.isSameAs(newPlaylist))
            return;

          int currentTrackIndex = servicePlaylist.getCurrentIndex();

          // The service's index is trusted only when the item at that index is the item the
          // service reports as current. Otherwise the current item is looked up in the new list,
          // first by item and then by URI. Example: the service's index is 3 but its current item
          // now sits at 5 in the new list, so 5 is used.
          if (currentTrackIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex),
              audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null) {
              currentTrackIndex = newPlaylist.indexOf(currentItem);

              if (currentTrackIndex == -1)
                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
            } else {
              currentTrackIndex = -1;
            }
          }

          // An index that is still -1 or out of range leaves the new playlist's own current index
          // unchanged.
          if (newPlaylist.isValidIndex(currentTrackIndex))
            newPlaylist.setCurrentIndex(currentTrackIndex);
        }

        newPlaylist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Brings the seek bar, time labels, title and play/pause buttons in line with the service. The
   * bar is always looked up fresh, because onStop drops the reference. It is enabled only while
   * the service holds this screen's playlist, and disabled otherwise.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if ((audioService != null) && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          int position;
          // The bar's maximum is the track duration, so progress values are positions in the same
          // units the service reports.
          seekBar.setMax(audioService.getDuration());

          // The title is filled from the service only when no title view is cached yet.
          // playTrackAt and onStop clear the cache to force this refresh.
          if (trackTitleView == null)
            setTrackTitleText(audioService.getNowPlayingText());

          position = audioService.getPosition();

          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          position = audioService.getDuration();
          if (position != -1)
            setTotalTimeText(TimeFormatter.format(position));
          else
            setTotalTimeText("0:00");

          // Starts the one-second progress loop only while playing; progressUpdater stops the loop
          // itself once playback ends.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        } else {
          seekBar.setProgress(0);
        }

        // A new listener is installed on every call. Only user drags seek, and only when the
        // service still plays this playlist; the time label follows the drag in both cases.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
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

        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * The manager writes whatever playlist is registered as current, so this playlist is registered
   * first and the SAVE intent is sent after. The manager answers with PLAYLIST_SAVED, which the
   * receiver ignores.
   */
  private void savePlaylistToFile() {
    Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager.action.SAVE",
        null, this, Audio305616_PlaylistManager.class);
    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305616_playlist.json");
    Audio305616_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position >= 0) {
      playTrackAt(position);
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Each entry's group id names the action and its item id carries the row position, so
   * onContextItemSelected can recover both. Groups used here: 6 info, 1 ringtone, 2 notification,
   * 3 alarm, 4 share.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the row has an item; otherwise the header falls back to
        // a generic title.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs telephony, matching the check in setTrackAsSound.
      if (ringtoneMenuEnabled && hasTelephony())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

      if (notificationMenuEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

      if (alarmMenuEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

      if (shareMenuEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * A task that updates the cache status of the playlist's tracks.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

    /**
     * Must be assigned before execute. doInBackground dereferences it without a null check.
     */
    Audio305616 activity;

    /**
     * Reconciles cache entries with the files on disk and with playback, and returns whether any
     * entry changed. It reads the activity's playlist and services from the worker thread. The
     * first branch runs when the player service is bound and also marks entries as playing,
     * streaming, paused or stopped; the second branch only checks whether files are complete.
     */
    @Override
    protected final Object doInBackground(Object[] parameters)
    {
      boolean modified;

      if (activity.playlist != null && activity.cacheService != null) {
        boolean autoDeleteCache = CachePreferences.isCacheEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean playingActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service is not playing this playlist, each row is compared against an empty
          // item, so no row counts as the active track.
          AudioItem activeTrack = (playingActivePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();
          modified = false;

          for (int i = 0; i < trackCount && ! isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String url = item.uri;
              boolean activeTrackMatch = item.isSameAs(activeTrack);

              if (activity.cacheService.containsItem(url)) {
                CacheItem cachedItem = activity.cacheService.getCacheItem(url);

                // An entry marked complete keeps that flag only when auto-delete caching is on and
                // the file still exists. Example: complete is true but the file was removed, so
                // the flag is cleared and the list is marked modified.
                if (cachedItem.complete && ! (autoDeleteCache && activity.hasCachedFile(url))) {
                  activity.cacheService.setItemComplete(url, false);
                  modified = true;
                }

                CacheState status = cachedItem.state;

                // A queued entry is downloaded automatically only when auto-download is on and the
                // item is cacheable and not a live stream.
                if (autoDownload && status == CacheState.QUEUED) {
                  if (item.isCacheable() && ! item.type.isLiveStream()) {
                    activity.cacheService.downloadItem(item.uri, false, false);
                  }
                } else if ((status == CacheState.PLAYING || status == CacheState.STREAMING)
                    && (! playingActivePlaylist || ! activeTrackMatch)) {
                  // A row still marked as playing or streaming, while it is not the active track
                  // of this playlist, is reset to stopped.
                  activity.cacheService.setItemStatus(url, CacheState.STOPPED);
                  modified = true;
                }
              }

              // The active track's entry is refreshed from the service's live state. No change is
              // made when the service is neither playing nor paused.
              if (playingActivePlaylist && activeTrackMatch) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(url, CacheState.STREAMING);
                    modified = true;
                  } else {
                    activity.cacheService.setItemStatus(url, CacheState.PLAYING);
                    modified = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(url, CacheState.PAUSED);
                  modified = true;
                }
              }
            }
          }
        } else {
          int trackCount = activity.playlist.size();
          modified = false;

          for (int i = 0; i < trackCount && ! isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String url = item.uri;

              // Without the player service, only the completeness check above is applied, with the
              // same condition.
              if (activity.cacheService.containsItem(url) && activity.cacheService.getCacheItem(url).complete
                  && ! (autoDeleteCache && activity.hasCachedFile(url))) {
                activity.cacheService.setItemComplete(url, false);
                modified = true;
              }
            }
          }
        }
      } else {
        modified = false;
      }

      return new Boolean(modified);
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * The list is redrawn only when something changed and the task was not cancelled, for example
     * by onStop.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean modified = (Boolean) result;

      if (! isCancelled() && modified && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent resultIntent) {
      String action = resultIntent.getAction();

      if (! "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Receives the playlist manager's replies to LOAD, EXPAND and SAVE and installs their results.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before this.playlist is replaced, so it compares the service against the old
        // local playlist. A service without a playlist also counts, so the new list is pushed to
        // it below.
        boolean playingCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService
            .getPlaylist().isSameAs(playlist)));
        RepeatMode repeatMode = loadRepeatMode();
        ShuffleMode shuffleMode = loadShuffleMode();
        // The manager leaves its result in a shared slot. The modes saved in preferences overwrite
        // those stored in the loaded file.
        Playlist loadedPlaylist = Audio305616_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupRecyclerAdapter();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          // Writes the loaded playlist straight back to the file.
          savePlaylistToFile();

          if (playingCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBar();

          // Restarts the paused-state blink after a reload, because no STATE_CHANGED broadcast
          // arrives for a state that has not changed.
          if (audioService != null && isPlayingCurrentPlaylist() && (audioService.getState() == PlaybackState.Paused)) {
            if (blinkScheduler != null)
              blinkScheduler.start();
          }
        }
      } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The manager could not supply a saved playlist for the LOAD request, so the playlist is
        // rebuilt from resources.
        expandPlaylist();
      } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same installation as the loaded case, without the save, because the EXPAND request
        // already asked the manager to save.
        boolean playingCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService
            .getPlaylist().isSameAs(playlist)));
        RepeatMode repeatMode = loadRepeatMode();
        ShuffleMode shuffleMode = loadShuffleMode();
        Playlist loadedPlaylist = Audio305616_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupRecyclerAdapter();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          if (playingCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // The refresh progress ends whether or not the manager supplied a playlist.
        hideRefreshAction();
      } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do.
      } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager.broadcast.ERROR".equals(action)) {
        String value = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");

        if (value != null) {
          // A status name that is not a PlaylistStatus constant makes valueOf throw. Only
          // ERROR_EXPANDING triggers a visible reaction, which ends the refresh progress.
          PlaylistStatus status = PlaylistStatus.valueOf(value);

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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Mirrors player events in the controls. Every broadcast is ignored while the service holds a
   * different playlist, so another screen's playback never changes this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (isPlayingCurrentPlaylist()) {
        if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
          intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
          PlaybackState state = PlaybackState.valueOf(stateName);

          switch (state) {
            // Stopped resets the bar, shows the play button and ends the blink. The title is
            // cleared unless it is the no_track text, which is kept.
            case Stopped:
              resetSeekBar();
              updatePlayPauseButtons(false);

              if (blinkScheduler != null && currentTimeView != null) {
                blinkScheduler.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                setTrackTitleText("");
              break;

            // Preparing shows the upcoming track's text and the pause button at once, and zeroes
            // the position before playback starts.
            case Preparing:
              if (audioService != null)
                setTrackTitleText(audioService.getNowPlayingText());

              updatePlayPauseButtons(true);

              if (blinkScheduler != null && currentTimeView != null) {
                blinkScheduler.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              if (seekBar != null)
                seekBar.setProgress(0);

              setCurrentTimeText("0:00");
              break;

            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);

              if (blinkScheduler != null && currentTimeView != null) {
                blinkScheduler.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;

            // Only the blink starts here. The progress loop stops by itself because isPlaying is
            // false on its next tick.
            case Paused:
              updatePlayPauseButtons(false);

              if (blinkScheduler != null)
                blinkScheduler.start();
              break;

            default:
              break;
          }

          // The rows are redrawn after every state change, so the adapter can show the new state
          // of the current row.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
          int seekPosition;

          if (seekBar != null) {
            seekPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // An empty text becomes the no_track string. A non-empty text that arrives while the
          // service is stopped, and while something other than no_track is shown, is blanked
          // instead. Example: stopped, showing "Track 1", then "Track 2" arrives, so the title
          // becomes "".
          String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");

          if (nowPlayingText == null || nowPlayingText.length() == 0)
            nowPlayingText = getString(R.string.no_track);
          else if (audioService != null && audioService.getState() == PlaybackState.Stopped
              && statusText != null && ! statusText.equals(getString(R.string.no_track)))
            nowPlayingText = "";

          setTrackTitleText(nowPlayingText);
        } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
          // Nothing to do.
        } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
          // A null error message leaves the title unchanged.
          String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
          if (errorMessage != null)
            setTrackTitleText(errorMessage);
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio305616_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * The names of this screen's parent classes come from a string array resource.
   */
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
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Code 50 is the return from the write-settings screen opened by requestWriteSettingsPermission.
   * If the grant was given and a request is still pending, the flow moves on to the storage
   * permission step with the saved code and row; otherwise the pending pair is cleared. Other
   * codes pass straight to super.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Returning from the write settings screen.
      case 50:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
      super.onBackPressed();
  }

  /**
   * Handles the music-control bar. Play, pause and stop are sent to the service as intents. Prev
   * and next move the service when it holds this playlist; otherwise only the local cursor moves
   * and the list is redrawn, without starting playback. The shuffle indicator toggles between two
   * modes, and the repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each starting from
   * the saved mode.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null) {
      int viewId = view.getId();

      // Play hands this playlist to the service and resumes at the playlist's current index, or at
      // 0 when no playlist is loaded yet.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null)
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      } else if (viewId == R.id.stop) {
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      } else if (viewId == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.next(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        ShuffleMode shuffleMode = loadShuffleMode();
        String message;

        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
          message = getString(R.string.audio_shuffle_is_on);
          setShuffleMode(ShuffleMode.SHUFFLE, message);
        } else {
          message = getString(R.string.audio_shuffle_is_off);
          setShuffleMode(ShuffleMode.SEQUENTIAL, message);
        }
      } else if (viewId == R.id.indicator_repeat) {
        RepeatMode repeatMode = loadRepeatMode();
        String message;

        switch (repeatMode) {
          case OFF:
            message = getString(R.string.repeating_current_song);
            setRepeatMode(RepeatMode.ONE_TRACK, message);
            break;

          case ONE_TRACK:
            message = getString(R.string.repeating_all_songs);
            setRepeatMode(RepeatMode.ALL_TRACKS, message);
            break;

          case ALL_TRACKS:
            message = getString(R.string.repeat_is_off);
            setRepeatMode(RepeatMode.OFF, message);
            break;

          default:
            break;
        }
      }
    }
  }

  /**
   * The item id is the row position set in onCreateTrackContextMenu, and the group id picks the
   * action. Each matched group reports the selection as handled even when its guards skip the
   * work; unknown groups and an id of -1 go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    boolean handled;

    if (itemId != -1) {
      switch (menuItem.getGroupId()) {
        case 1:
          // Setting a sound is a two-step grant. Write-settings access is needed first, either
          // already held or requested through the settings screen, and then the storage
          // permission.
          if (ringtoneMenuEnabled) {
            if (canWriteSettings())
              requestStoragePermissionThenSet(1, itemId);
            else
              requestWriteSettingsPermission(1, itemId);
          }
          break;

        case 2:
          if (notificationMenuEnabled) {
            if (canWriteSettings())
              requestStoragePermissionThenSet(2, itemId);
            else
              requestWriteSettingsPermission(2, itemId);
          }
          break;

        case 3:
          if (alarmMenuEnabled) {
            if (canWriteSettings())
              requestStoragePermissionThenSet(3, itemId);
            else
              requestWriteSettingsPermission(3, itemId);
          }
          break;

        case 4:
          if (shareMenuEnabled) {
            Intent shareIntent;

            if (playlist != null) {
              AudioItem item = playlist.getItem(itemId);

              if (item != null) {
                String status = describeTrack(item);

                // An empty description is replaced by a listening_to text built from
                // ColorResolver's result for fallbackNameIndex.
                if (status.length() == 0)
                  status = getString(R.string.listening_to, ColorResolver.resolve(this, fallbackNameIndex));

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                shareIntent = null;
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              shareIntent = null;
            }

            if (shareIntent != null)
              startActivity(shareIntent);
          }
          break;

        case 6:
          if (playlist != null) {
            AudioItem item = playlist.getItem(itemId);

            if (item != null) {
              item.type.isLiveStream();
              // Only the loading dialog is shown here. onPrepareDialog picks up pendingItem and
              // starts the matching fetch task.
              pendingItem = item;
              showDialog(DIALOG_GETTING_WEB_TRACK_INFO);
            }
          }
          break;

        // Group 11 downloads for playback and group 12 downloads only. With the cache service
        // bound, the two differ only in the last downloadItem argument. Unbound, they start the
        // cache service with a DOWNLOAD intent whose AUTOPLAY extra is true for 11 and false for
        // 12.
        case 11:
          if (playlist != null) {
            AudioItem item = playlist.getItem(itemId);

            if (item != null && item.isCacheable() && ! item.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.downloadItem(item.uri, false, true);
              } else {
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                startService(intent);
              }

              getAnalyticsEvent();
              getActivityTitleForAnalytics();
            }
          }
          break;

        case 12:
          if (playlist != null) {
            AudioItem item = playlist.getItem(itemId);

            if (item != null && item.isCacheable() && ! item.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.downloadItem(item.uri, false, false);
                // This break leaves the switch, skipping the intent fallback below.
                break;
              }

              Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
              intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
          break;

        // Cancels the row's download; nothing happens while the cache service is unbound.
        case 13:
          if (playlist != null && cacheService != null) {
            AudioItem item = playlist.getItem(itemId);

            if (item != null)
              cacheService.cancelDownload(item.uri);
          }
          break;

        case 14:
          playTrackAt(itemId);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
          break;

        case 15:
          playTrackAt(itemId);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
          break;

        // Pause (16) and stop (17) act only on the row that is the current track of the service's
        // playlist; for any other row they do nothing.
        case 16:
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;

        case 17:
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;

        // Rewinds the current track to 0 when this row is the one playing. In every case, when the
        // cache service is bound, the row's cached size is reset to 0, and the list is redrawn
        // whenever something changed.
        case 18:
          if (audioService != null && playlist != null) {
            boolean changed;

            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);

              if (cacheService != null)
                cacheService.setItemSize(playlist.getUri(itemId), 0);

              changed = true;
            } else if (cacheService != null) {
              cacheService.setItemSize(playlist.getUri(itemId), 0);
              changed = true;
            } else {
              changed = false;
            }

            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();

              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;

        // Removes the row's cached copy, directly through the bound cache service or with a DELETE
        // intent when it is not bound.
        case 19:
          if (playlist != null) {
            AudioItem item = playlist.getItem(itemId);

            if (item != null) {
              if (cacheService != null) {
                cacheService.deleteItem(item.uri);
                break;
              }

              Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
              startService(intent);
            }
          }
          break;

        default:
          return super.onContextItemSelected(menuItem);
      }

      handled = true;
    } else {
      handled = super.onContextItemSelected(menuItem);
    }

    return handled;
  }

  /**
   * Builds the controls and the list, restores saved state, and then chooses where the playlist
   * comes from. If the manager is already loading, the screen waits for its broadcast. If the
   * tracks are expandable, it sends a LOAD request with a maximum age. Otherwise it builds the
   * playlist from resource arrays and attaches the adapter at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio305616_activity_title);
    // The music controls live in a view stub. The play, pause and other button lookups below work
    // only after this inflation.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View songNavigatorBar = stub.inflate();

      // Hide the stub if the controls couldn't be inflated.
      if (songNavigatorBar == null)
        stub.setVisibility(View.GONE);
    }

    // The play and pause buttons are cached here for updatePlayPauseButtons; the other controls
    // are only wired to this activity as click listener.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);

    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

    if (prevButton != null)
      prevButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);

    if (nextButton != null)
      nextButton.setOnClickListener(this);

    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (shuffleIndicator != null)
      shuffleIndicator.setOnClickListener(this);

    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null)
      repeatIndicator.setOnClickListener(this);

    // The layout manager is attached before any adapter, so setupRecyclerAdapter can scroll it to
    // the saved row.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (fallbackNameIndex == -1)
      fallbackNameIndex = ColorResolver.resolve(this);

    boolean useLastTrackInfo = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The key spelling must stay the same as in onSaveInstanceState, or the remembered URI is
      // lost on rotation.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

      if (pendingItem != null)
        useLastTrackInfo = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null)
        setTrackTitleText(statusText);

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Set only for a fresh start, so recreation after rotation never starts track 0 again.
    pendingInitialLoad = (savedInstanceState == null);
    // A load already in progress, for example one started before a rotation, is not requested
    // again; its broadcast will deliver the playlist.
    boolean loadingPlaylist = Audio305616_PlaylistManager.isLoading(this);

    if (! loadingPlaylist) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio305616_track_types, R.array.Audio305616_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // A saved playlist is accepted if it is up to one day old, or 0 while track
        // info is shown or being fetched.
        long expirationAge = ((! showingTrackInfo && ! useLastTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager.action.LOAD",
            null, this, Audio305616_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305616_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationAge);
        startService(intent);
      } else {
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio305616" + "/" + "playlist_788346_504518_305616";
        playlistExpander = playlistExpander.addTracks(this, R.array.Audio305616_track_files,
            R.array.Audio305616_track_titles, R.array.Audio305616_track_descriptions,
            R.array.Audio305616_track_types);
        playlistExpander.source = PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // The non-expandable list is complete here, so the adapter is created at once. No service
        // may be bound yet, in which case onServiceConnected starts track 0.
        playlist = playlistExpander.build();
        setupRecyclerAdapter();
      }
    } else {
      // During an ongoing load the flags are recomputed only for a fresh start; after a rotation
      // they were already restored from the bundle.
      if (savedInstanceState == null)
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio305616_track_types,
            R.array.Audio305616_track_files);

      // If the manager is mid-expand, the refresh progress is shown again, or deferred until the
      // menu exists.
      if (Audio305616_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Volume keys on this screen change the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    findViewById(R.id.contentAdLayout);
    AdManager.initialize();

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null)
      lastRotation = display.getRotation();

    // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies real ones.
    applyToolbarColors(-1);
  }

  /**
   * Creates the two managed dialogs: an indeterminate progress dialog shown while info is fetched,
   * and the track-info dialog whose content onPrepareDialog fills in.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case DIALOG_GETTING_WEB_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the fetch and clears its state, so the late
        // callback does nothing useful and a rotation does not restart it.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_WEB_TRACK_INFO);
            }
          }
        });
        break;

      case DIALOG_TRACK_INFO:
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // The inflated view is kept because onPrepareDialog fills it and onSaveInstanceState reads
        // its scroll offset.
        trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * The share entry is pinned to the action bar when enabled. The refresh entry exists only for
   * expandable playlists, and any progress request made before the menu existed is replayed here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu optionsMenu) {
    MenuInflater menuInflater = getMenuInflater();
    final int OPTIONS_MENU = R.menu.audio_list_options_menu;

    menuInflater.inflate(OPTIONS_MENU, optionsMenu);

    if (shareActionEnabled) {
      MenuItem shareMenuItem = optionsMenu.findItem(R.id.share);

      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      optionsMenu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = optionsMenu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        showRefreshAction();
    } else {
      refreshMenuItem = null;
      optionsMenu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, optionsMenu, false);
  }

  /**
   * Cancels any running info fetch and drops the service reference. The unbinding itself happens
   * in onStop.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingItem = null;
    audioService = null;
  }

  /**
   * Menu items that change modes use setRepeatMode and setShuffleMode without a toast. The shuffle
   * items return false, so super also sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled;
    int itemId = menuItem.getItemId();

    switch (itemId) {
      // This entry only shows a toast.
      case R.id.goto_current_track:
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.refresh:
        handled = true;
        // The scroll position is stored before expanding, so the rebuilt list reopens at the same
        // row.
        saveListPosition();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          handled = true;
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          handled = true;
          setRepeatMode(RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          handled = true;
          setRepeatMode(RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;

      // Share text comes from the service's now-playing text plus the current item's URL when the
      // service has a track. Otherwise it comes from the playlist's current item through
      // describeTrack. When both give nothing, it falls back to listening_to with the screen
      // title. Example: now-playing "Track 1" with a URL item gives the listening_to text, a
      // space, then the URL.
      case R.id.share:
        String status = "";

        if (audioService != null && audioService.hasTrack()) {
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0 && ! nowPlayingText.equals(getString(R.string
              .no_track)))
            status = getString(R.string.listening_to, nowPlayingText);

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasUrl()) {
            if (status.length() > 0)
              status += " ";

            status += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          status = describeTrack(currentItem);
        }

        if (status.length() == 0)
          status = getString(R.string.listening_to, getString(R.string.Audio305616_activity_title));
        handled = true;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, status);
        startActivity(shareIntent);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        handled = true;
        break;

      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(menuItem);
  }

  /**
   * Saves the list position whenever the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * @param id     The desired dialog id.
   * @param dialog The dialog to configure.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Runs on every showDialog call. For the loading dialog it starts the fetch suited to the
    // pending item. For the info dialog it writes the stored fields into the view.
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_GETTING_WEB_TRACK_INFO: {
        final AudioItem item = pendingItem;

        if (item != null) {
          // Live streams use the stream metadata task, unless the last fetch for this same URI
          // came back empty; in that case the empty info is shown without a network call.
          if (item.type.isLiveStream()) {
            if (differsFromLastBad(item.uri)) {
              pendingItem = item;
              StreamTrackInfoTask metadataTask = new StreamTrackInfoTask(new Audio305616TrackCallback(this, item));
              trackInfoTask = metadataTask;
              metadataTask.execute(new String[] { item.uri });
            } else {
              showTrackInfo(item, TrackMetadata.empty());
            }
          } else {
            pendingItem = item;
            TrackInfoListener listener = new Audio305616TrackInfoListener(this, item);

            // Tracks bundled as assets are read through an asset file descriptor. Anything else is
            // fetched from its URI by RemoteTrackInfoTask.
            if (item.isAsset()) {
              AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
              trackInfoTask = assetTask;

              try {
                String url = item.uri;
                String folder = (playlist != null) ? playlist.folder : null;
                // The playlist folder is prefixed when it is non-empty. Example: folder "audio"
                // and URI "t.mp3" give "audio/t.mp3".
                String path = (folder != null && ! "".equals(folder)) ? folder + "/" + url : url;
                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingItem = null;

                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      showTrackInfo(item, TrackMetadata.empty());
                    }
                  });
                }
              }
            } else {
              RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(listener);
              trackInfoTask = urlTask;
              urlTask.execute(new String[] { item.uri });
            }
          }
        } else if (handler != null) {
          // With no item to fetch, for example after a cancel, the loading dialog is closed on the
          // next main-loop turn.
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(DIALOG_GETTING_WEB_TRACK_INFO);
            }
          });
        }

        break;
      }

      // Title, artist, album, year, stream statistics and description are filled in order. Every
      // optional section with an empty value has its heading, divider and text hidden. An empty
      // title shows the "no title" string instead.
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView;

          textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
              textView.setText(getString(R.string.track_has_no_title));
            else
              textView.setText(trackInfoTitle);
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          } else {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          } else {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear == null || trackInfoYear.length() <= 0) {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          } else {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          } else {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          } else {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

              if (scrollView != null) {
                // The scroll is posted, so it is applied after the dialog has laid out the new
                // text.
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

        break;
    }
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes; an unknown repeat
   * mode checks the OFF entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu optionsMenu)
  {
    MenuItem shuffleModeItem, shuffleModeMenu, repeatModeItem, currentRepeatModeItem;
    SubMenu shuffleMenu, repeatMenu;
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    shuffleModeMenu = optionsMenu.findItem(R.id.shuffle_mode);

    if (shuffleModeMenu != null) {
      shuffleMenu = shuffleModeMenu.getSubMenu();

      if (shuffleMenu != null) {
        shuffleMode = loadShuffleMode();
        shuffleModeItem = shuffleMenu.findItem((shuffleMode == ShuffleMode.SEQUENTIAL) ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);

        if (shuffleModeItem != null)
          shuffleModeItem.setChecked(true);
      }
    }

    repeatModeItem = optionsMenu.findItem(R.id.repeat_mode);

    if (repeatModeItem != null) {
      repeatMenu = repeatModeItem.getSubMenu();

      if (repeatMenu != null) {
        repeatMode = loadRepeatMode();
        currentRepeatModeItem = null;

        switch (repeatMode) {
          case OFF:
            currentRepeatModeItem = repeatMenu.findItem(R.id.repeat_mode_off);
            break;

          case ONE_TRACK:
            currentRepeatModeItem = repeatMenu.findItem(R.id.repeat_mode_single);
            break;

          case ALL_TRACKS:
            currentRepeatModeItem = repeatMenu.findItem(R.id.repeat_mode_all);
            break;

          default:
            currentRepeatModeItem = repeatMenu.findItem(R.id.repeat_mode_off);
            break;
        }

        if (currentRepeatModeItem != null)
          currentRepeatModeItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(optionsMenu);
  }

  /**
   * The result carries only the request code, so the row comes from pendingTrackIndex. The sound
   * is set only when the first grant result is GRANTED. The pending pair is cleared after every
   * code, including codes passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Ads are refreshed on restart only for expandable playlists.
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
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track-info dialog state, the refresh flags and the title text under the same keys
   * that onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem);

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live dialog view only while it is shown; otherwise no
    // offset is written and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds both services, registers the three receivers once each, and refreshes the seek bar. All
   * of this is released again in onStop.
   */
  @Override
  protected void onStart() {
    super.onStart();
    // The default play mode is read from the podcast preferences on every start.
    playerType = PodcastPreferences.getDefaultPlayMode(this);

    if (! serviceBound && ! serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is bound so that its connection switches it to this screen's cache.
    if (!cacheServiceBound) {
      // The flag takes bindService's return value, so a failed bind leaves it false and onStop
      // does not unbind.
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // The null checks make registration happen only once per start, matching the
    // unregister-and-null pattern in onStop.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
      filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
      filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
      filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null)
        registerReceiver(audioServiceReceiver, filter);
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null)
        registerReceiver(setRingtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null)
        registerReceiver(playlistManagerReceiver, filter);
    }

    // Before the service connects, this only disables the bar; onServiceConnected runs it again
    // once the service is available.
    updateSeekBar();
  }

  /**
   * Saves the expandable playlist unless a save is already running, cancels the cache task,
   * unbinds both services and unregisters every receiver.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && ! Audio305616_PlaylistManager.isSaving(this))
      savePlaylistToFile();

    if (cacheStatusTask != null) {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }

    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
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

    // The cached views are dropped so updateSeekBar and the title code look them up again, and
    // refresh them, after a restart.
    trackTitleView = null;
    seekBar = null;
    // onServiceConnected starts the blinking again after the restart when playback is paused.
    if (blinkScheduler != null)
      blinkScheduler.stop();
    if (currentTimeView != null)
      currentTimeView.setVisibility(View.VISIBLE);
    // Any refresh progress is ended; the menu would otherwise keep the expanded action view after
    // the screen returns.
    hideRefreshAction();
  }

  /**
   * A background of -1 means none was supplied, and the control bar keeps its color. The
   * foreground is passed on as is, and -1 again makes applyToolbarColors read the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

      if (layout != null)
        layout.setBackgroundColor(toolbarColor);
    }

    applyToolbarColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * The music_controls stub that onCreate inflates is part of this layout.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
}
