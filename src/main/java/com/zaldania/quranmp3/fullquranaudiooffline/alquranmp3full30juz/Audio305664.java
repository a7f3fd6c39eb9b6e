/*
 * Shows a list of audio tracks and controls their playback through AudioService, their downloads
 * through AudioCacheService, and playlist loading, expansion and saving through
 * Audio305664_PlaylistManager. onCreate either builds the playlist from resource arrays or asks
 * the playlist manager to load it. In that case the answer arrives as broadcasts to
 * PlaylistManagerReceiver, which swaps in the new playlist and reconciles it with the service's.
 * onStart binds both services and registers three receivers, and onStop saves an expandable
 * playlist and undoes each binding and registration. Shuffle and repeat modes live in one
 * preferences file, and background tasks fill the track-info dialog by posting runnables to the UI
 * handler.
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
 * Audio activity.
 */
public class Audio305664

  extends AndromoActivity

  implements View.OnClickListener,
             PlaylistAdapter.ItemClickListener,
             PlaylistAdapter.OnTrackContextMenuListener

{

  /**
   * Request code passed to startActivityForResult when the system write-settings screen is opened.
   * onActivityResult matches it and, if writing is now allowed, replays the set-as request held in
   * pendingType and pendingPosition.
   */
  private final static int SAVE_FILE_REQUEST = 50;

  /**
   * Storage-permission request codes, one per kind of sound. requestSetAs uses the chosen one both
   * as pendingType and as the requestCode, so onRequestPermissionsResult can tell which
   * RingtoneManager type to apply. Context-menu groups 1, 2 and 3 carry the same values but are
   * mapped through their own switch.
   */
  private final static int RINGTONE_PERMISSION_REQUEST = 1;

  private final static int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;

  private final static int ALARM_SOUND_PERMISSION_REQUEST = 3;

  /**
   * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. They share
   * the values 2 and 3 with the permission codes, but dialog ids and permission request codes
   * arrive in separate callbacks, so the two never meet.
   */
  private final static int TRACK_INFO_DIALOG = 2;

  private final static int TRACK_INFO_PROGRESS_DIALOG = 3;

  private static boolean enabled = true;

  /**
   * One checker shared by all instances of this activity; only isParentReachable uses it.
   */
  private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Set in playbackConnection.onServiceConnected from the binder and cleared in onDestroy. It
     * stays null until the first bind completes, which is why every use checks it first. onStop
     * unbinds without clearing it, so between onStop and the next connection it still points at
     * the service.
     */
    private AudioService audioService;

    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop. Nulling the field after unregistering is what lets the
     * next onStart register again without registering twice.
     */
    private PlaylistManagerReceiver playlistReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * onStop cancels it. doInBackground checks isCancelled before each playlist item, and
     * onPostExecute skips the list refresh once the task is cancelled.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog, the
     * Track*Runnable classes and onSaveInstanceState look up child views in it, and they do so
     * only while showingTrackInfo is true.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the dialog's scroll view. It is captured from the live view in
     * onSaveInstanceState, restored in onCreate with a default of 0, reset to 0 by showTrackInfo
     * for a new item, and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Text for the dialog sections. showTrackInfo sets the title, stream status and description
     * and blanks artist, album and year. The Track*Runnable classes overwrite single fields as
     * metadata arrives, and all six fields pass through saved instance state so the dialog
     * survives recreation. An empty or null value hides its section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Item whose info is being fetched. It must be set before
     * showDialog(TRACK_INFO_PROGRESS_DIALOG), because onPrepareDialog reads it to start the fetch.
     * It is cleared when the result is shown, when the fetch fails to start and on cancel. It is
     * saved as "GettingTrackInfo" so that onCreate can tell a fetch was under way.
     */
    AudioItem trackInfoItem;

    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it
     * with interruption, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Last value reported as bad by a live-stream info fetch, or the uri of a stream whose
     * metadata came back empty. isNewBadHtml compares item uris against it so that the same
     * address is not queried again. It is volatile so that a write from any thread is seen by
     * reads on the UI thread. It survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays need expanding by the playlist manager instead of being built in
     * place. onStop saves the playlist to disk only in that case, and onRestart refreshes ads only
     * then. It is restored from saved state and then recomputed in onCreate, except when restoring
     * while the manager is still loading.
     */
    private boolean playlistExpandable;

    /**
     * True only for a creation without saved state. Whichever of setupRecycler and
     * onServiceConnected first has both a playlist and a service consumes the flag and clears it,
     * so automatic playback is attempted at most once per fresh launch.
     */
    private boolean autoPlayPending;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and set false in every onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item from the options menu, held only when needRefreshAction kept it in the menu.
     * While it is null, showRefreshAction cannot expand it and instead leaves
     * startProgressWhenReady set for onCreateOptionsMenu.
     */
    private MenuItem refreshItem;

    /**
     * Records a request to show refresh progress that was made before the menu existed.
     * onCreateOptionsMenu replays it, and the flag passes through saved state so progress shows
     * again after recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the dialog's OK or cancel. While true, the metadata runnables
     * write into the dialog views instead of the player's title line, and onSaveInstanceState
     * records the dialog's scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * Last text given to setTrackTitle. It is saved and restored so the title line shows it again
     * after recreation. The state receiver compares it with the no_track string before blanking
     * the title.
     */
    private String statusText;

    /**
     * Playlist this screen shows. It is built in onCreate and replaced by the manager's playlist
     * in PlaylistManagerReceiver. onServiceConnected replaces it with the service's own instance
     * when the two are the same playlist, so one object then serves both.
     */
    private Playlist playlist;

    /**
     * -1 marks the color as unresolved; onCreate resolves it once through ColorResolver.
     */
    int themeColor = -1;

    private int toolbarColor;

    /**
     * Set-as request waiting for a permission or a settings grant: the permission code naming the
     * sound kind, and the playlist row. -1 in both means nothing is pending. Every grant, refusal
     * and dialog cancel resets them to -1.
     */
    private int pendingType = -1;

    private int pendingPosition = -1;

    /**
     * Cleared together with cacheService when the cache service disconnects.
     */
    private CacheLoader cacheLoader;

    /**
     * Bound cache service, set in cacheConnection. While it is null, the context-menu download and
     * delete actions send intents that start the service instead.
     */
    private AudioCacheService cacheService;

    /**
     * Set from bindService's return value in onStart and set again on connection. onStop unbinds
     * only when it is true.
     */
    private boolean cacheBound;

    private SeekBar seekBar;

    private TextView currentTimeText, totalTimeText, trackTitleText;

    private ImageButton playButton, pauseButton;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one already
     * showing instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Starting tint, overwritten by applyTheme at the end of onCreate and again in
     * onToolbarSwatchReady. It colours the transport buttons, the time texts and a mode indicator
     * that is switched on.
     */
    private int activeColor = -536870913;

    /**
     * Tint for a mode indicator that is off. applyTheme derives it from the toolbar theme's
     * secondary color, or leaves it equal to the active color when the theme resource cannot be
     * resolved.
     */
    private int inactiveColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or in onStop.
     * serviceBinding turns true when bindService is called and stays true until onStop. onStart
     * binds only when both are false, so a bind already in flight is not repeated.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Switches for the context-menu actions. onCreateTrackContextMenu adds an item only when its
     * switch is on, and onContextItemSelected checks the switch again before acting. The
     * options-menu share item has its own switch, shareMenuEnabled.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Blinks the elapsed-time text while playback is paused. startBlinking runs it when the
     * service reports Paused, and stopBlinking halts it on the other states and in onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
      {
        @Override public final void run ()
          {
            if (currentTimeText != null)
              {
                // Each tick applies the state held in blinkOn and then flips it, so the text
                // alternates between shown and hidden. While the view has not been found, a tick
                // does nothing and the phase does not advance.
                if (blinkOn) currentTimeText.setVisibility(View.VISIBLE);
                else currentTimeText.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
              }
          }
      });

    private boolean blinkOn = false;

    /**
     * A Handler created without a Looper argument binds to the thread that builds the activity,
     * which is the main thread. Runnables posted by the metadata callbacks therefore run where
     * views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it plays. updateSeekBar starts it, and it reposts
     * itself only while isPlaying() is true, so pausing or stopping ends the loop until
     * updateSeekBar runs again.
     */
    private Runnable progressUpdater = new Runnable()
      {
        @Override public final void run ()
          {
            if (audioService != null)
              {
                if (seekBar != null)
                  {
                    int position = audioService.getPosition();
                    // -1 from getPosition means the service has no position to report; the label
                    // then shows 0:00 instead of a formatted -1.
                    if (position != -1)
                      {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                      }
                    else
                      {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                      }

                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                  }
              }
          }
      };

    private int lastRotation = -1;

    /**
     * Builds the share text for a track: the title, then in parentheses whichever of artist, album
     * and year are non-empty, joined by ", ", then the uri when the item has a url, all wrapped in
     * the listening_to string. Example: title "T", artist "A", no album and year "Y" give "T (A,
     * Y)". With no title the uri alone is used, and a null item leaves the argument empty.
     */
    private String formatNowPlaying (AudioItem item)
      {
        String text = "";
        if (item != null)
          {
            String title = item.title;
            if (title != null && title.length() > 0)
              {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist !=null && artist.length() > 0);
                boolean hasAlbum = (album !=null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                text = title;
                // The separators follow the first field present. Artist and year without album
                // give "(A, Y)", album and year give "(B, Y)", and year alone gives "(Y)".
                if (hasArtist || hasAlbum || hasYear)
                  {
                    text += " (";
                    if (hasArtist)
                      {
                        text += artist;
                        if (hasAlbum) text += ", " + album;
                        if (hasYear) text += ", " + year;
                      }
                    else if (hasAlbum)
                      {
                        text += album;
                        if (hasYear) text += ", " + year;
                      }
                    else if (hasYear)
                      text += year;
                    text += ")";
                  }
                // The uri is appended only on this titled branch; an untitled item already uses
                // the uri as its whole text.
                if (item.hasUrl())
                  {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                  }
              }
            else if (item.uri != null && item.uri.length() > 0)
              text = item.uri;
          }

        return getString(R.string.listening_to, text);
      }

    /**
     * Stores the request, then checks the external-storage write permission. If it is granted,
     * setAsSound runs at once with the RingtoneManager type for the code, and the pending fields
     * are cleared. If not, the permission is requested with the code as requestCode, and
     * onRequestPermissionsResult finishes the job from the stored position. When the platform says
     * a rationale should be shown, a confirm dialog explains the request first.
     */
    private void requestSetAs (int type, int position)
      {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
          {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
              {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                      {
                        @Override
                        public void onClick (DialogInterface dialog, int which)
                          {
                            switch (which)
                              {
                                case DialogInterface.BUTTON_POSITIVE:
                                  // pendingType serves as the request code so the result maps back
                                  // to the sound kind; this dialog's negative button and cancel
                                  // are what reset it otherwise.
                                  ActivityCompat.requestPermissions(Audio305664.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingType);
                                  break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                  pendingType = -1;
                                  pendingPosition = -1;
                                  break;
                              }
                          }
                      },
                    new DialogInterface.OnCancelListener()
                      {
                        @Override
                        public void onCancel (DialogInterface dialog)
                          {
                            pendingType = -1;
                            pendingPosition = -1;
                          }
                      });
              }
            else
              {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
              }

          }
        else
          {
            // Maps each permission code to its RingtoneManager type. An unknown code does nothing
            // but still clears the pending request.
            switch (type)
              {
                case RINGTONE_PERMISSION_REQUEST:
                  setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                  break;

                case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                  setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                  break;

                case ALARM_SOUND_PERMISSION_REQUEST:
                  setAsSound(position, RingtoneManager.TYPE_ALARM);
                  break;

                default:
                  break;
              }

            pendingType = -1;
            pendingPosition = -1;
          }
      }

    /**
     * Fills the info fields from the item and its metadata and opens the info dialog, whose
     * onPrepareDialog copies the fields into views. All work is posted to the handler, so fields
     * and dialogs are touched on the main thread. The fetch state is cleared, the scroll resets to
     * the top, artist, album and year are blanked, and the description comes from the item.
     */
    void showTrackInfo (final AudioItem item,
                                final TrackMetadata metadata)
      {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
          {
            handler.post(new Runnable()
              {
                @Override
                public void run ()
                  {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it rebuilds it through onCreateDialog.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    // Metadata counts only when it is non-null and is not the very object returned
                    // by TrackMetadata.empty(). The stream's current song then follows the item
                    // title after one blank line. The status block lists online state, current and
                    // unique listeners, peak, maximum and bitrate, one per line.
                    if (metadata != null && metadata != TrackMetadata.empty())
                      {
                        String NL = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                          trackInfoTitle = item.title + NL + NL + metadata.getSongTitle();
                        else trackInfoTitle = item.title;
                        // A status of 0 reads as offline and any other value as online.
                        trackInfoShoutcast = (metadata.status != 0?
                            getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + NL +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + NL +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NL +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + NL +
                            getString(R.string.metadata_bitrate, metadata.bitrate);

                      }
                    else
                      {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                      }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // views only while it is true.
                    showDialog(TRACK_INFO_DIALOG);

                    // With no usable metadata the uri is remembered as bad, so the next info
                    // request for it skips the remote fetch and opens the plain dialog at once.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && isNewBadHtml(item.uri))
                      lastBadHtml = item.uri;
                  }
              });
          }
      }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, updates the
     * indicator, and stores the mode name under "PLAYLIST_MODE" for loadShuffleMode. A non-empty
     * message is shown as a toast. The activity's playlist is shuffled outright. The service's is
     * reshuffled only when hasSameOrder reports that its order differs from the activity's, and
     * always when there is no activity playlist.
     */
    private void setShuffleMode (Playlist.ShuffleMode shuffle, String message)
      {
        if (playlist != null)
          {
            playlist.shuffleMode = shuffle;

            if (shuffle == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
          }

        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
          {
            servicePlaylist.shuffleMode = shuffle;

            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
              {
                boolean match = (playlist != null)? servicePlaylist.hasSameOrder(playlist) : false;
                if (!match) servicePlaylist.shuffle();
              }
          }

        updateShuffleIndicator(shuffle);

        // Preferences file shared by setShuffleMode, setRepeatMode and the two load methods, so
        // the keys written here must match the ones they read. commit writes synchronously, so the
        // mode is stored before the toast appears.
        SharedPreferences settings = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
            Context.MODE_PRIVATE);
        if (settings != null)
          {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
              {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
              }
          }

        if (message != null && message.length() > 0) showToast(message);
      }

    /**
     * Chooses the icon and tint for the repeat indicator. ONE_TRACK gets the single-track icon and
     * every other mode the plain repeat icon. ONE_TRACK and ALL_TRACKS end with the active tint,
     * and OFF with the inactive tint.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode repeat)
      {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
          {
            switch (repeat)
              {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
              }
          }
      }

    /**
     * Repeat counterpart of setShuffleMode: it pushes the mode to the service and to the
     * activity's playlist, updates the indicator, and stores the name under "REPEAT_MODE". Only a
     * non-empty message is shown, so the options menu, which passes null, stays silent.
     */
    private void setRepeatMode (Playlist.RepeatMode repeat, String message)
      {
        if (audioService != null) audioService.setRepeatMode(repeat);
        if (playlist != null) playlist.repeatMode = repeat;

        updateRepeatIndicator(repeat);

        SharedPreferences settings = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
            Context.MODE_PRIVATE);
        if (settings != null)
          {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
              {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
              }
          }

        if (message != null && message.length() > 0) showToast(message);
      }

    @Override public void onBackPressed ()
      { super.onBackPressed(); }

    /**
     * Routes the control bar's buttons by view id. Play, pause and stop reach the service as
     * start-service intents built from its own action strings, so they do nothing until the
     * service is bound.
     */
    @Override public void onClick (View v)
      {
        if (v == null) return;

        int id = v.getId();
        if (id == R.id.play)
          {
            if (audioService != null)
              {
                // Play hands this playlist to the service and resumes at the playlist's current
                // index, or at index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svc.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                    (playlist != null)? playlist.getCurrentIndex() : 0);
                svc.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                startService(svc);
                getEventName();
                getActivityTitleForAnalytics();
              }
          }
        else if (id == R.id.pause)
          {
            if (audioService != null)
              {
                Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(svc);
              }
          }
        else if (id == R.id.stop)
          {
            if (audioService != null)
              {
                Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(svc);
              }
          }
        else if (id == R.id.prev)
          {
            // When the service holds this playlist, the service moves to the neighbouring track.
            // Otherwise only the local cursor moves, and the list is redrawn so the highlighted
            // row follows it, without starting playback.
            if (isPlaylistActive())
              {
                Intent svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(svc);
              }
            else if (playlist != null)
              {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
              }
            else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        else if (id == R.id.next)
          {
            if (isPlaylistActive())
              {
                Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(svc);
              }
            else if (playlist != null)
              {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
              }
            else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        else if (id == R.id.indicator_shuffle)
          {
            // The toggle reads the persisted mode rather than the playlist's field, so it works
            // before any playlist exists.
            Playlist.ShuffleMode current = loadShuffleMode();
            if (current == Playlist.ShuffleMode.SEQUENTIAL)
              {
                // Turning shuffle on.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
              }
            else
              {
                // Turning shuffle off.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
              }
          }
        else if (id == R.id.indicator_repeat)
          {
            // Each tap advances the stored mode from OFF to ONE_TRACK to ALL_TRACKS and back to
            // OFF.
            Playlist.RepeatMode current = loadRepeatMode();
            switch (current)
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

    /**
     * Builds and shows a two-button dialog. Both buttons share one listener, which tells them
     * apart by its which argument. The cancel listener covers dismissal by back or by a touch
     * outside, so callers reset pending state in both places.
     */
    private void showConfirmDialog (String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener canceler)
      {
        new android.support.v7.app.AlertDialog.Builder(this)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, listener)
          .setNegativeButton(android.R.string.cancel, listener)
          .setOnCancelListener(canceler)
          .create()
          .show();
      }

    /**
     * Context items come from onCreateTrackContextMenu, with the action as group id and the
     * playlist row as item id, so position here is the row. A recognised group returns true. An
     * unknown group, or an item id of -1, goes to the superclass.
     */
    @Override public boolean onContextItemSelected (MenuItem item)
      {
        int position = item.getItemId();

        boolean handled;

        if (position != -1)
          {
            // The group id tells which action was chosen.
            int pid = item.getGroupId();

            switch (pid)
              {
                case 1:
                  // Setting a sound needs both the system write-settings grant and the storage
                  // permission. The settings grant is obtained first, and onActivityResult then
                  // continues into requestSetAs.
                  if (ringtoneEnabled)
                    {
                      if (canWriteSettings()) requestSetAs(RINGTONE_PERMISSION_REQUEST, position);
                      else requestWriteSettings(RINGTONE_PERMISSION_REQUEST, position);
                    }
                  break;

                case 2:
                  if (notificationEnabled)
                    {
                      if (canWriteSettings()) requestSetAs(NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                      else requestWriteSettings(NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                    }
                  break;

                case 3:
                  if (alarmEnabled)
                    {
                      if (canWriteSettings()) requestSetAs(ALARM_SOUND_PERMISSION_REQUEST, position);
                      else requestWriteSettings(ALARM_SOUND_PERMISSION_REQUEST, position);
                    }
                  break;

                // Shares a text/plain message built by formatNowPlaying for the row. A missing
                // playlist or item shows an error toast and sends nothing.
                case 4:
                  Intent chooser = null;
                  if (shareEnabled)
                    {
                      AudioItem audioItem = null;
                      if (playlist != null)
                        {
                          audioItem = playlist.getItem(position);
                          if (audioItem != null)
                            {
                              String text = formatNowPlaying(audioItem);
                              if (text.length() == 0)
                                text = getString(R.string.listening_to, ColorResolver.resolve(this, themeColor));

                              chooser = new Intent(Intent.ACTION_SEND);
                              chooser.setType("text/plain");
                              chooser.putExtra(Intent.EXTRA_TEXT, text);
                            }
                          else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                      else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                      if (chooser != null) startActivity(chooser);
                    }
                  break;

                // Only records the item and shows the progress dialog. onPrepareDialog for that
                // dialog starts the actual fetch, so trackInfoItem must be assigned before
                // showDialog.
                case 6:
                  if (playlist != null)
                    {
                      AudioItem audioItem = playlist.getItem(position);
                      if (audioItem != null)
                        {
                          audioItem.type.isLiveStream();
                          trackInfoItem = audioItem;
                          showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                  break;

                // Group 11 downloads with autoplay and group 12 without; the third downloadItem
                // argument carries that choice. Live streams and items that aren't cacheable are
                // skipped. With the cache service unbound, a DOWNLOAD intent starts it with the
                // uri and the same autoplay flag.
                case 11:
                case 12:
                  if (playlist != null)
                    {
                      AudioItem audioItem = playlist.getItem(position);
                      if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                          if (cacheService != null)
                            {
                              cacheService.downloadItem(audioItem.uri, false, pid == 11);
                            }
                          else
                            {
                              Intent svc = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                  null, getApplicationContext(), AudioCacheService.class);
                              svc.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                              svc.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", (pid == 11));
                              startService(svc);
                            }

                          if (pid == 11)
                            {
                              getEventName();
                              getActivityTitleForAnalytics();
                            }
                        }
                    }
                  break;

                // Cancelling needs the bound cache service; without it the request is dropped.
                case 13:
                  if (playlist != null && cacheService != null)
                    {
                      AudioItem audioItem = playlist.getItem(position);
                      if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
                    }
                  break;

                // Groups 14 and 15 both start playback of the row.
                case 14:
                  playTrack(position);
                  getEventName();
                  getActivityTitleForAnalytics();
                  break;

                case 15:
                  playTrack(position);
                  getEventName();
                  getActivityTitleForAnalytics();
                  break;

                // Pause acts only when the service holds this playlist and the row is its current
                // track. startIndex 0 and autoplay off are set on the service before the intent is
                // sent.
                case 16:
                  if (audioService != null && playlist != null)
                    {
                      if (playlist.isSameAs(audioService.getPlaylist()))
                        {
                          if (playlist.isCurrentIndex(position))
                            {
                              audioService.startIndex = 0;
                              audioService.setAutoPlay(false);
                              Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                              startService(svc);
                            }
                        }
                    }
                  break;

                // Stop works under the same conditions as pause.
                case 17:
                  if (audioService != null && playlist != null)
                    {
                      if (playlist.isSameAs(audioService.getPlaylist()))
                        {
                          if (playlist.isCurrentIndex(position))
                            {
                              audioService.startIndex = 0;
                              audioService.setAutoPlay(false);
                              Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                              startService(svc);
                            }
                        }
                    }
                  break;

                // Resets the row's cached size to 0 in the cache service. When the row is the
                // current track of the service's playlist, playback also rewinds to 0 with
                // autoplay off. autolimit records that something changed, so the list redraws only
                // then. With no cache service and a row that isn't current, nothing happens.
                case 18:
                  if (audioService != null && playlist != null)
                    {
                      boolean autolimit = false;
                      if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                          audioService.startIndex = 0;
                          audioService.setAutoPlay(false);
                          audioService.seekTo(0);
                          if (cacheService != null) cacheService.setItemSize(playlist.getUri(position), 0);
                          autolimit = true;
                        }
                      else if (cacheService != null)
                        {
                          cacheService.setItemSize(playlist.getUri(position), 0);
                          autolimit = true;
                        }

                      if (autolimit)
                        {
                          RecyclerView.Adapter adapter = recyclerView.getAdapter();
                          if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                  break;

                // Deletes the row's cached file through the bound cache service, or by starting
                // the service with a DELETE intent when it is unbound.
                case 19:
                  if (playlist != null)
                    {
                      AudioItem audioItem = playlist.getItem(position);
                      if (audioItem != null)
                        {
                          if (cacheService != null)
                            {
                              cacheService.deleteItem(audioItem.uri);
                            }
                          else
                            {
                              Intent svc = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                  null, getApplicationContext(), AudioCacheService.class);
                              svc.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                              startService(svc);
                            }
                        }
                    }
                  break;

                // Returns early so an unknown group never reaches the handled = true below.
                default:
                  return super.onContextItemSelected(item);
              }
            handled = true;
          }
        else
          handled = super.onContextItemSelected(item);

        return handled;
      }

    /**
     * Order matters here. The control-bar stub is inflated before its buttons are looked up. Saved
     * state is read before the playlist source is chosen, because isSaved and showingTrackInfo
     * decide the manager's maximum age. The theme is applied last, once every view exists.
     */
    @Override public void onCreate (Bundle savedInstanceState)
      {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305664_activity_title);
        // setInflatedId(NO_ID) leaves the inflated root with the id from its own layout file.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
          {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
          }

        // Buttons are looked up only if not yet cached, and each listener is attached only when
        // the layout has that view.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // The recycler id must exist in the layout, because the next lines use the view without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip relayout of its parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
          themeColor = ColorResolver.resolve(this);

        boolean isSaved = false;
        if (savedInstanceState != null)
          {
            // These keys must match the ones written in onSaveInstanceState exactly, including the
            // "LastBad7Html" spelling, or the restored values come back null, false or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null item means a metadata fetch was running when state was saved. isSaved
            // then keeps the manager's maximum age at 0 below.
            if (trackInfoItem != null) isSaved = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title goes back through setTrackTitle, which also reassigns statusText.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
          }

      // Auto-play is armed only on a fresh launch, never after recreation, so rotating the screen
      // does not restart playback.
      autoPlayPending = (savedInstanceState == null);
      // When the playlist manager isn't already loading, the arrays decide the path. A plain
      // playlist is built here and shown at once. An expandable one is requested from the manager
      // with a LOAD intent and arrives later through PlaylistManagerReceiver.
      if (!Audio305664_PlaylistManager.isLoading(this))
        {
          playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio305664_track_types,
              R.array.Audio305664_track_files);
          if (!playlistExpandable)
            {
              // Not expandable: build the playlist from the resource arrays.
              Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
              expander.playlistId = "Audio305664/playlist_788346_504518_305664";
              Playlist.PlaylistExpander tracks = expander.addTracks(this,
                                             R.array.Audio305664_track_files,
                                             R.array.Audio305664_track_titles,
                                             R.array.Audio305664_track_descriptions,
                                             R.array.Audio305664_track_types);
              // The built playlist is marked automatic, takes the persisted shuffle and repeat
              // modes, and records this class as its owner.
              tracks.source = Playlist.PlaylistSource.AUTOMATIC;
              tracks.shuffleMode = loadShuffleMode();
              tracks.repeatMode = loadRepeatMode();
              tracks.ownerClassName = getClass().getName();
              playlist = tracks.build();
              // audioService is still null during onCreate of a new instance, since binding starts
              // in onStart. setupRecycler therefore only attaches the adapter and restores the
              // scroll here, and auto-play waits for onServiceConnected.
              setupRecycler();
            }
          else
            {
              needRefreshAction = true;

              // The value stays 0 when a track-info
              // dialog or fetch is being restored.
              long maxAgeMillis = 0;
              // Tell the playlist manager how old the saved playlist can be (one day).
              if (!showingTrackInfo && !isSaved) maxAgeMillis = DateUtils.DAY_IN_MILLIS;
              // The manager answers with a PLAYLIST_LOADED broadcast or with PLAYLIST_NOT_LOADED.
              // The receiver answers the second by calling expandPlaylist to rebuild the playlist
              // from the arrays.
              Intent svc = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager.action.LOAD",
                  null, this, Audio305664_PlaylistManager.class);
              svc.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                  "Audio305664_playlist.json");
              svc.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                  maxAgeMillis);
              startService(svc);
            }
        }
      else
        {
          // A load is already running, so no new request is sent. On a fresh launch the expandable
          // flags are recomputed, while a restore keeps their saved values. Refresh progress is
          // shown if the manager is still expanding.
          if (savedInstanceState == null)
            {
              playlistExpandable = needRefreshAction
                  = Playlist.isExpandable(this, R.array.Audio305664_track_types, R.array.Audio305664_track_files);
            }

          if (Audio305664_PlaylistManager.isExpanding(this))
            showRefreshAction();
        }

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      findViewById(R.id.contentAdLayout);

      AdManager.initialize();

      // Records the screen rotation at creation in lastRotation.
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) lastRotation = display.getRotation();

      // -1 asks applyTheme to derive colors from the toolbar theme; onToolbarSwatchReady calls it
      // again later with the swatch's text color.
      applyTheme(-1);
      }

    /**
     * Saves, in this activity's own preferences file from getPreferences, the first fully visible
     * row (0 when none is fully visible), plus the playlist's playback state name and current
     * index. setupRecycler later scrolls back to listIndex. Runs from onPause and before a
     * refresh.
     */
    private void savePosition()
      {
        if (layoutManager != null)
          {
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == RecyclerView.NO_POSITION) firstItemIndex = 0;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
              {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                  {
                    editor.putInt("listIndex", firstItemIndex);
                    if (playlist != null)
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
     * With the menu item present, its action view expands at once and the deferred flag is
     * cleared. Otherwise the flag makes onCreateOptionsMenu do it when the menu is built.
     */
    private void showRefreshAction ()
      {
        if (refreshItem != null)
          {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
          }
        else
          {
            startProgressWhenReady = true;
          }
      }


    /**
     * Builds the managed dialogs. The platform calls this once per id and reuses the result until
     * removeDialog, calling onPrepareDialog before each show. The info dialog clears
     * showingTrackInfo on OK or cancel. Cancelling the progress dialog stops the running fetch and
     * removes the dialog, so the next request builds a fresh one.
     */
    @Override protected Dialog onCreateDialog (int id)
      {
        Dialog dialog;

        switch (id)
          {
            case TRACK_INFO_DIALOG:
              // Inflate the track info layout.
              trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
              dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                      {
                        public void onClick (DialogInterface dialog, int i_button)
                          {
                            showingTrackInfo = false;
                          }
                      })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                      {
                        public void onCancel (DialogInterface dialog) { showingTrackInfo = false; }
                      })
                    .create();
              break;

            case TRACK_INFO_PROGRESS_DIALOG:
              // Create the progress dialog.
              ProgressDialog progressDialog = new ProgressDialog(this);
              dialog = progressDialog;
              progressDialog.setMessage(getString(R.string.getting_track_info));
              progressDialog.setIndeterminate(true);
              progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                  @Override public void onCancel (DialogInterface dialog)
                    {
                      if (trackInfoTask != null)
                        {
                          trackInfoTask.cancel(true);
                          trackInfoTask = null;
                          trackInfoItem = null;
                          removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
     * The share item is pinned to the action bar when sharing is on and removed otherwise. The
     * refresh item stays only when needRefreshAction is set, and a progress request made before
     * the menu existed is replayed here.
     */
    @Override public boolean onCreateOptionsMenu (Menu menu)
      {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Handle the menu items that show/hide based on what the activity is configured to do.
        if (shareMenuEnabled)
          {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
              {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                  {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                  }
              }
          }
        else
          {
            menu.removeItem(R.id.share);
          }

        if (needRefreshAction)
          {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
          }
        else
          {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
          }

        return super.onCreateOptionsMenu(inflater, menu, false);
      }

    /**
     * Cancels any metadata fetch with interruption and drops the service reference; onStop has
     * already released the binding itself.
     */
    @Override protected void onDestroy ()
      {
        super.onDestroy();

        if (trackInfoTask != null) { trackInfoTask.cancel(true); trackInfoTask = null; }
        trackInfoItem = null;

        audioService = null;
      }

    /**
     * Shuffle entries leave handled false, so the superclass still receives them. Repeat entries
     * count as handled only when a playlist exists.
     */
    @Override public boolean onOptionsItemSelected (MenuItem menuItem)
      {
        boolean handled = false;

        int id = menuItem.getItemId();

        if (id == R.id.shuffle_mode_on)
          {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
          }

        else if (id == R.id.shuffle_mode_off)
          {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
          }

        else if (id == R.id.repeat_mode_off)
          {
            if (playlist != null)
              {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
              }
          }

        else if (id == R.id.repeat_mode_all)
          {
            if (playlist != null)
              {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
              }
          }

        else if (id == R.id.repeat_mode_single)
          {
            if (playlist != null)
              {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
              }
          }

        else if (id == R.id.goto_current_track)
          {
            // Always reports that there is no current track.
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }

        else if (id == R.id.refresh)
          {
            // The scroll position is saved first, so setupRecycler can restore it once the
            // expanded playlist arrives.
            handled = true;
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
          }

        else if (id == R.id.stop)
          {
            if (audioService != null)
              {
                Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(svc);
              }
            handled = true;
          }

        else if (id == R.id.share)
          {
            // The share text first tries the service's now-playing text, ignored when it equals
            // the no_track string, followed by the current item's url. Without a loaded track it
            // uses the playlist's current item. If both give nothing, it falls back to the
            // activity title.
            String text = "";
            if (audioService != null && audioService.hasTrack())
              {
                String title = audioService.getNowPlayingText();
                boolean hasTitle = (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)));
                if (hasTitle) text = getString(R.string.listening_to, title);
                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.hasUrl())
                  {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                  }
              }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
              {
                text = formatNowPlaying(playlist.getCurrentItem());
              }
            // Fall back when no other text is available.
            if (text.length() == 0) text = getString(R.string.listening_to, getString(R.string.Audio305664_activity_title));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
          }

        return handled? handled : super.onOptionsItemSelected(menuItem);
      }

    @Override protected void onPause ()
      {
        super.onPause();
        // Saving here covers every way of leaving the screen, since onPause runs before onStop and
        // onDestroy.
        savePosition();
        retainingInstance = false;
      }

    /**
     * Runs before each showDialog. For the info dialog it fills each section from the fields,
     * showing the heading, divider and text together for a non-empty value and hiding all three
     * otherwise. For the progress dialog it starts the fetch, chosen by item kind: live stream,
     * packaged asset, or any other uri. With no item it posts a "no current track" toast.
     */
    @Override protected void onPrepareDialog (int id, Dialog dialog)
      {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
          {
            if (showingTrackInfo && trackInfoView != null)
              {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                  {
                    // An empty title still shows, using the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                      text.setText(trackInfoTitle);
                    else
                      text.setText(getString(R.string.track_has_no_title));
                  }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                  {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) { text.setText(trackInfoArtist); text.setVisibility(View.VISIBLE); }
                  }
                else
                  {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                  }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                  {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) { text.setText(trackInfoAlbum); text.setVisibility(View.VISIBLE); }
                  }
                else
                  {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                  }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                  {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) { text.setText(trackInfoYear); text.setVisibility(View.VISIBLE); }
                  }
                else
                  {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                  }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                  {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) { text.setText(trackInfoShoutcast); text.setVisibility(View.VISIBLE); }
                  }
                else
                  {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                  }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                  {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null)
                      {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the scroll view has laid out the
                        // new description text.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                          {
                            scrollView.post(new Runnable()
                              {
                                @Override public void run ()
                                  { scrollView.scrollTo(0, trackInfoScrollY); }
                              });
                          }
                      }
                  }
                else
                  {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                  }
              }
          }
        else if (id == TRACK_INFO_PROGRESS_DIALOG)
          {
            AudioItem item = trackInfoItem;
            if (item != null)
              {
                // Live streams are queried remotely unless their uri is the one last marked bad.
                // In that case the dialog opens at once with empty metadata.
                if (item.type.isLiveStream())
                  {
                    // Get info from a shoutcast stream, unless its address is marked as bad.
                    if (isNewBadHtml(item.uri))
                      {
                        trackInfoItem = item;
                        RemoteInfoCallback callback = new RemoteInfoCallback(this, item);
                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                      }
                    else
                      {
                        showTrackInfo(item, TrackMetadata.empty());
                      }
                  }
                else
                  {
                    trackInfoItem = item;

                    // Get information from the stream/file itself.
                    TrackInfoListener callback = new Audio305664TrackInfoListener(this, item);
                    // Asset paths are relative to the playlist folder when it has one: folder
                    // "audio" and uri "t.mp3" open "audio/t.mp3". If openFd throws IOException,
                    // the fetch state is cleared and a failure toast is posted.
                    if (item.isAsset())
                      {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try
                          {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) uri = folder + "/" + uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                          }
                        catch (IOException e1)
                          {
                            e1.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) handler.post(new TrackInfoFailedRunnable(this, item));
                          }
                      }
                    else
                      {
                        // Non-asset files and remote urls are read by RemoteTrackInfoTask, with
                        // the same listener as assets.
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                      }
                  }
              }
            else
              {
                // No item to fetch: a toast is posted instead of leaving the spinner to wait.
                if (handler != null) handler.post(new NoTrackRunnable(this));
              }
          }
      }

    /**
     * Each time the menu is shown, checks the submenu entries that match the persisted shuffle and
     * repeat modes. The repeat choice defaults to the OFF entry.
     */
    @Override public boolean onPrepareOptionsMenu (Menu menu)
      {
        int id = R.id.shuffle_mode;
        MenuItem item = menu.findItem(id);
        if (item != null)
          {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
              {
                // Check the menu item for the current mode.
                Playlist.ShuffleMode mode = loadShuffleMode();
                int iid = (mode == Playlist.ShuffleMode.SEQUENTIAL)? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(iid);
                if (checkedItem != null) checkedItem.setChecked(true);
              }
          }

        id = R.id.repeat_mode;
        item = menu.findItem(id);
        if (item != null)
          {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
              {
                // Check the menu item for the current mode.
                Playlist.RepeatMode mode = loadRepeatMode();
                int iid = R.id.repeat_mode_off;
                switch (mode)
                  {
                    case OFF:
                      iid = R.id.repeat_mode_off;
                      break;

                    case ONE_TRACK:
                      iid = R.id.repeat_mode_single;
                      break;

                    case ALL_TRACKS:
                      iid = R.id.repeat_mode_all;
                      break;

                    default:
                      break;
                  }
                MenuItem checkedItem = subMenu.findItem(iid);
                if (checkedItem != null) checkedItem.setChecked(true);
              }
          }

        return super.onPrepareOptionsMenu(menu);
      }

    /**
     * requestCode is the pending sound kind set in requestSetAs, and the row comes from
     * pendingPosition. The sound is set only when the first result is a grant. The pending fields
     * are cleared after every result, including codes passed to the superclass.
     */
    @Override public void onRequestPermissionsResult (int requestCode,
                                                      String permissions[],
                                                      int[] grantResults)
      {
        switch (requestCode)
          {
            case RINGTONE_PERMISSION_REQUEST:
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
              break;

            case NOTIFICATION_SOUND_PERMISSION_REQUEST:
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
              break;

            case ALARM_SOUND_PERMISSION_REQUEST:
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
              break;

            default:
              super.onRequestPermissionsResult(requestCode, permissions, grantResults);
              break;
          }

        pendingType = -1;
        pendingPosition = -1;
      }

    @Override protected void onRestart ()
      {
        super.onRestart();
        // Ads refresh on restart only when the playlist is expandable.
        if (playlistExpandable)
          AdManager.refresh();
      }

    @Override protected void onRestoreInstanceState (Bundle savedInstanceState)
      {
        super.onRestoreInstanceState(savedInstanceState);
      }

    @Override protected void onResume ()
      {
        super.onResume();
      }

    @Override public Object onRetainCustomNonConfigurationInstance ()
      {
        // Marks that the instance is retained across a configuration change; the next onPause
        // resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
      }


    /**
     * Writes the same keys that onCreate reads. The scroll offset is written only while the info
     * dialog is showing, otherwise onCreate falls back to 0. trackInfoItem is written only when a
     * fetch is pending.
     */
    @Override public void onSaveInstanceState (Bundle savedInstanceState)
      {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
          {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    /**
     * Binding happens on every start and is undone in onStop. The playback bind carries the START
     * action with BIND_AUTO_CREATE, so the service is created if needed. The connection arrives
     * later in playbackConnection, which calls updateSeekBar again. On a first start the
     * updateSeekBar call at the end finds no service yet and leaves the bar disabled.
     */
    @Override protected void onStart ()
      {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Make sure the service is bound to this activity.
        if (!serviceBound && !serviceBinding)
          {
            serviceBinding = true;
            Intent svc = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START",
                null, this, AudioService.class);
            svc.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(svc, playbackConnection, Context.BIND_AUTO_CREATE);
          }

        if (!cacheBound)
          {
            // bindService reports whether the bind was accepted; storing that result lets onStop
            // unbind only a binding that exists.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
          }

        // Register the broadcast receiver for the playback service.
        if (audioServiceReceiver == null)
          {
            // Receivers are registered only while the activity is started. Controls are brought up
            // to date after a restart by updateSeekBar and the connection callback, not by missed
            // broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
              {
                registerReceiver(audioServiceReceiver, intentFilter);
              }
          }

        if (ringtoneReceiver == null)
          {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
              {
                registerReceiver(ringtoneReceiver, filter);
              }
          }

        if (playlistReceiver == null)
          {
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
              {
                registerReceiver(playlistReceiver, intentFilter);
              }
          }

        updateSeekBar();
      }

    /**
     * Undoes what onStart set up. It saves an expandable playlist unless the manager is already
     * saving, cancels the cache sync, unbinds both services, unregisters the three receivers and
     * collapses refresh progress.
     */
    @Override protected void onStop ()
      {
        super.onStop();

        if (playlistExpandable && !Audio305664_PlaylistManager.isSaving(this))
          savePlaylistToDisk();

        if (cacheSyncTask != null) { cacheSyncTask.cancel(true); cacheSyncTask = null; }

        // A pending binding is unbound too. serviceBinding is reset so that the next onStart
        // binds again.
        if (serviceBound || serviceBinding) { unbindService(playbackConnection); serviceBound = false; serviceBinding = false; }
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; cacheService = null; }

        if (audioServiceReceiver != null) { unregisterReceiver(audioServiceReceiver); audioServiceReceiver = null; }
        if (ringtoneReceiver != null) { unregisterReceiver(ringtoneReceiver); ringtoneReceiver = null; }
        if (playlistReceiver != null) { unregisterReceiver(playlistReceiver); playlistReceiver = null; }

        // Dropping the cached views makes later code look them up again. With trackTitleText null,
        // updateSeekBar also reloads the title from the service.
        trackTitleText = null;
        seekBar = null;

        // onServiceConnected starts the blinking again after the restart when playback is paused.
        stopBlinking();

        hideRefreshAction();
      }

    /**
     * -1 means no swatch color, so the control bar keeps its background. The text color still goes
     * to applyTheme, where -1 means deriving colors from the theme.
     */
    @Override protected void onToolbarSwatchReady (int color,
                                                   int textColor)
      {
        if (color != -1)
          {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
          }

        applyTheme(textColor);
      }

    @Override protected void onUserLeaveHint ()
      {
      }

    /**
     * The base activity calls this to set the layout; it supplies the music_controls stub,
     * recycler, seekbar and button ids used throughout.
     */
    @Override protected void setContentView ()
      {
        setContentView(R.layout.audio_main);
      }

    /**
     * True only for a non-null uri that differs from lastBadHtml. Example: with lastBadHtml "s1",
     * the uri "s1" gives false and the remote fetch is skipped, "s2" gives true, and null always
     * gives false.
     */
    private boolean isNewBadHtml (String html)
      {
        return (html != null && !html.equals(lastBadHtml));
      }

    /**
     * Picks the active color: the given text color, or the toolbar theme's primary color for -1.
     * The inactive color is the theme's secondary color, defaulting to the active one. It then
     * tints the buttons and time texts active and both mode indicators inactive. updateIndicators
     * later re-tints the indicators for the stored modes.
     */
    private void applyTheme (int textColor)
      {
        if (textColor == -1)
          {
            int resource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resource != 0)
              activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resource));
          }
        else
          activeColor = textColor;

        inactiveColor = activeColor;
        int resource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resource != 0)
          inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resource), activeColor);

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
      }

    /**
     * Setting a sound requires mounted external storage, a playlist, a valid row, an item that
     * isn't a live stream, and, for ringtones, a device with phone service. Each failed check
     * shows its own toast. When all pass, the item, the playlist folder and the RingtoneManager
     * type go to SetRingtoneService.
     */
    private void setAsSound (int position, int type)
      {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
          {
            if (playlist != null)
              {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                  item = playlist.getItem(position);
                if (item != null)
                  {
                    if (item.type.isLiveStream())
                      {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                            Toast.LENGTH_LONG).show();
                      }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                      {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                      }
                    else
                      {
                        Intent ringtone = new Intent(this, SetRingtoneService.class);
                        ringtone.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                        ringtone.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtone.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtone);
                      }
                  }
                else
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        else
          {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
          }
      }

    private void setTotalTime (String time)
      {
        // Looks the view up once and keeps it.
        if (totalTimeText == null) totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setText(time);
      }

    /**
     *  Start audio playback at the specified index within the playlist.
     *
     *  @param itemIndex  the track index, within the playlist, to play.
     */
    private void playTrack (int itemIndex)
      {
        // Moves the playlist cursor, then takes the item from the adapter; without an adapter or a
        // service nothing plays. The service gets this playlist, autoplay off and a play intent
        // with the index. If the service is not bound yet, the same intent is used to bind it;
        // otherwise the seek bar refreshes at once.
        if (playlist != null) playlist.setCurrentIndex(itemIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null)? adapter.getItem(itemIndex) : null;
        if (audioItem != null && (audioService != null))
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", itemIndex);
            startService(svc);
            // Clearing the cached title view makes the next updateSeekBar reload the now-playing
            // title from the service.
            trackTitleText = null;
            if (!serviceBound)
              {
                serviceBinding = true;
                bindService(svc, playbackConnection, Context.BIND_AUTO_CREATE);
              }
            else
              updateSeekBar();
          }
      }

    private void setCurrentTime (String time)
      {
        if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setText(time);
      }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName ()
      {
        return "Audio".toLowerCase() + "_event";
      }

    /**
     * Accepts only the three RingtoneManager types that callers pass; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName (int type)
      {
        String name = null;
        switch (type)
          {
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
              throw new java.lang.IllegalArgumentException("Invalid type: " + type);
          }

        return name;
      }

    private void setTrackTitle (String title)
      {
        // Stores the text in statusText for saved state before showing it; when the view is
        // missing, only the display step is skipped.
        statusText = title;
        if (trackTitleText == null) trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null) trackTitleText.setText(title);
      }

    @Override protected String getActivityTitleForAnalytics ()
      { return getString(R.string.Audio305664_activity_title); }

    @Override protected String getActivityTypeForAnalytics ()
      { return "Audio"; }

    @Override protected boolean getHandleCustomWindowColor ()
      { return false; }

    @Override public String[] getParentClassNamesArray ()
      { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override protected boolean isDetailActivity ()
      { return false; }

    @Override protected boolean isParentReachable ()
      { return parentChecker.isReachable(this, "material"); }

    @Override protected boolean isToolbarEnabled ()
      { return true; }

    private void expandPlaylist ()
      {
        // Seeds the manager with a playlist built without tracks that carries this screen's id,
        // source, modes and owner. It then sends an EXPAND intent with the four resource array ids
        // and the file name, and asks the manager to save after expanding. Refresh progress shows
        // until PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, hides it.
        Intent svc = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio305664_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305664/playlist_788346_504518_305664";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio305664_PlaylistManager.setCurrentPlaylist(expander.build());

        svc.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio305664_track_files);
        svc.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio305664_track_titles);
        svc.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio305664_track_descriptions);
        svc.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio305664_track_types);
        svc.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
            "Audio305664_playlist.json");
        svc.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(svc);
        showRefreshAction();
      }

   private void setupRecycler ()
     {
       // Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls
       // to the saved listIndex, or 0 when none is stored. If auto-play is armed and both playlist
       // and service exist, it plays row 0 when the service is stopped or paused on a different
       // playlist. It disarms auto-play either way.
       if (recyclerView != null)
         {
           if (recyclerView.getAdapter() == null)
             recyclerView.setAdapter(
               new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305664));
           else
             {
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null) adapter.setPlaylist(playlist);
             }

           // Restore the list position.
           SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
           if (settings != null)
             {
               int listIndex = settings.getInt("listIndex", 0);

               if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
             }

           if (autoPlayPending && playlist != null && audioService != null)
             {
               boolean match = playlist.isSameAs(audioService.getPlaylist());
               // Example: a service paused on this same playlist gives match true, and nothing
               // restarts. A service paused on another screen's playlist gives match false, and
               // row 0 starts.
               if (audioService.isStopped() || (audioService.isPaused() && !match))
                 {
                   // Start audio playback.
                   playTrack(0);
                 }
               autoPlayPending = false;
             }
         }
     }

    private Playlist.RepeatMode loadRepeatMode ()
      {
        // Reads the name stored under "REPEAT_MODE", defaulting to OFF. valueOf throws
        // IllegalArgumentException for a name that isn't a constant, so only names written by
        // setRepeatMode belong there. The fallback chain to the playlist, then the service, then
        // OFF runs only when no preferences object comes back.
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
            Context.MODE_PRIVATE);
        if (preferences != null)
          result = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (result == null)
          {
            if (playlist != null)
              result = playlist.repeatMode;
            else if (audioService != null)
              result = audioService.getRepeatMode();
            else
              result = Playlist.RepeatMode.OFF;
          }

        return result;
      }

    private Playlist.ShuffleMode loadShuffleMode ()
      {
        // Shuffle counterpart of loadRepeatMode, using the "PLAYLIST_MODE" key and defaulting to
        // SEQUENTIAL.
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
            Context.MODE_PRIVATE);
        if (preferences != null)
          result = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (result == null)
          {
            if (playlist != null)
              result = playlist.shuffleMode;
            else if (audioService != null)
              result = audioService.getShuffleMode();
            else
              result = Playlist.ShuffleMode.SEQUENTIAL;
          }

        return result;
      }


    private void savePlaylistToDisk ()
      {
        // Hands the playlist to the manager through its static current-playlist slot, which is set
        // before the SAVE intent is sent. The file name is the same one the LOAD request reads.
        Intent svc = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager.action.SAVE",
            null, this, Audio305664_PlaylistManager.class);
        svc.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
            "Audio305664_playlist.json");
        Audio305664_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
      }

    private void updateShuffleIndicator (Playlist.ShuffleMode shuffleMode)
      {
        // SHUFFLE only changes the tint and keeps the current icon. SEQUENTIAL and any other value
        // reset the icon and use the inactive tint.
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
          {
            switch (shuffleMode)
              {
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
              }
          }
      }

    private void updateIndicators ()
      {
        // Both indicators follow the persisted modes, not the playlist's fields.
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
      }

    private void startBlinking ()
      {
        if (blinkTimer != null) blinkTimer.start();
      }

    private void stopBlinking ()
      {
        // Restores visibility so the time text is not left hidden mid-blink. Both steps need
        // currentTimeText, so neither runs before that view has been found.
        if (blinkTimer != null && currentTimeText != null)
          {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
          }
      }

    private void resetSeekBar ()
      {
        // Looks the seek bar up when needed, then puts bar and label at zero.
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
      }

    /**
     *  Hands the given playlist to the service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist (Playlist newPlaylist)
      {
        // A service with no playlist simply receives the new one. Before calling, the receiver
        // sets the activity's playlist to newPlaylist, so the matches check compares the service's
        // playlist with the new one. When they don't match and the new playlist has another
        // identity, the method returns without handing anything over. Otherwise the current track
        // index is carried across and the service's playback state is copied.
        if (audioService != null && newPlaylist != null)
          {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
              {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                  {
                    if (!servicePlaylist.isSameAs(newPlaylist)) return;

                    // The service's index is trusted only when it points at the item the service
                    // reports as current. Otherwise that item is searched in the new playlist,
                    // first as an item and then by uri. Example: a current track at row 4 of the
                    // old list and row 2 of the new one gives index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                      {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                          {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) index = newPlaylist.indexOfUri(current.uri);
                          }
                        else
                          index = -1;
                      }

                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                  }

                newPlaylist.playbackState = audioService.getState();
              }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
          }
      }

    private boolean isPlaylistActive ()
      { return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())); }


    @Override public final void onItemClick (int position)
      {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0)
          {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
          }
      }

    private boolean hasPhoneService ()
      {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none. That case hides the ringtone item and blocks setting a ringtone.
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }

    @Override public final void onCreateTrackContextMenu (ContextMenu menu, int position)
      {
        // Each item's group id names the action and its item id carries the row, which
        // onContextItemSelected reads back. Invalid rows get no menu. A row whose item is null
        // gets the generic header and no track-info item.
        if (playlist != null && playlist.isValidIndex(position))
          {
            AudioItem item = playlist.getItem(position);
            if (item != null)
              {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
              }
            else
              menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasPhoneService())
              menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
              menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
              menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
              menu.add(4, position, 0, R.string.audio_context_menu_share);
          }
      }

/**
 *  Receives live-stream metadata for the track info dialog.
 */
private class RemoteInfoCallback

	implements RemoteTrackInfoTask.Listener

{
	private Audio305664 activity;

	private AudioItem trackInfoItem;

	public RemoteInfoCallback (Audio305664 activity,
														AudioItem trackInfoItem)
		{ this.activity = activity; this.trackInfoItem = trackInfoItem; }

	public AudioItem getItem () { return trackInfoItem; }

	/**
	 * Stores the reported html value as lastBadHtml, which isNewBadHtml checks before later
	 * fetches, then posts the failure toast through the activity's handler.
	 */
	public void onError (String html, int code)
		{
            if (activity != null)
                {
                    activity.lastBadHtml = html;
                    if (activity.handler != null)
                        activity.handler.post(new TrackInfoFailedRunnable(activity, trackInfoItem));
                }
		}

    public void onResult (TrackMetadata metadata)
        {
            if (activity != null)
              {
                // showTrackInfo posts its own work to the handler, so it can be called directly
                // here.
                activity.showTrackInfo(trackInfoItem, metadata);
              }
        }


}

/**
 * Forwards each metadata field as its own posted runnable, so the dialog fills in field by field.
 * onDuration is the exception: it writes the seek bar maximum and total time directly, without
 * posting.
 */
private class TrackInfoCallback

  {
    private Audio305664 activity;

	private AudioItem trackInfoItem;

	public TrackInfoCallback (Audio305664 activity,
														AudioItem trackInfoItem)
		{ this.activity = activity; this.trackInfoItem = trackInfoItem; }

	public AudioItem getItem () { return trackInfoItem; }

	public void onTitle (final String title)
    {
        if (activity != null && activity.handler != null)
          activity.handler.post(new TrackTitleRunnable(activity, title));
    }

    public void onAlbum (final String album)
      {
        if (activity != null && activity.handler != null)
          activity.handler.post(new TrackAlbumRunnable(activity, album));
      }

    public void onArtist (final String artist)
      {
        if (activity != null && activity.handler != null)
          activity.handler.post(new TrackArtistRunnable(activity, artist));
      }

    public void onDuration (int duration)
      {
        if (activity != null)
          {
            if (activity.seekBar != null) activity.seekBar.setMax(duration);
            // A duration of -1 shows 0:00 as the total.
            if (duration != -1)
              activity.setTotalTime(TimeFormatter.format(duration));
            else
              activity.setTotalTime("0:00");
          }
      }

    public void onYear (final String year)
      {
        if (activity != null && activity.handler != null)
          activity.handler.post(new TrackYearRunnable(activity, year));
      }

    public void onComplete ()
      {
        // Completion only removes the progress dialog; the fields have already arrived through the
        // other callbacks.
        if (activity != null && activity.handler != null)
          {
            activity.handler.post(new Runnable()
              {
                @Override public void run ()
                  {
                    if (activity != null) activity.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                  }
              });
          }
      }

    /**
     * Errors and cancellation end in the same failure toast.
     */
    public void onError (Exception e)
      {
        if (activity != null && activity.handler != null)
          activity.handler.post(new TrackInfoFailedRunnable(activity, trackInfoItem));
      }

    public void onCancel ()
      {
        if (activity != null && activity.handler != null)
          activity.handler.post(new TrackInfoFailedRunnable(activity, trackInfoItem));
      }
  }

private class NoTrackRunnable

	implements Runnable

  {
    private Audio305664 activity;

	public NoTrackRunnable (Audio305664 activity)
		{ this.activity = activity; }

	// Runs on UI thread.
    @Override public final void run ()
      {
        // Shown when the progress dialog was prepared without an item to fetch.
        if (activity != null)
          Toast.makeText(activity, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
  }

private class TrackInfoFailedRunnable

	implements Runnable

  {
    private Audio305664 activity;

	private AudioItem trackInfoItem;

	public TrackInfoFailedRunnable (Audio305664 activity,
																	AudioItem trackInfoItem)
		{ this.activity = activity; this.trackInfoItem = trackInfoItem; }

	// Runs on UI thread.
    @Override public final void run ()
      {
        // Removes the progress dialog and names the failing uri in a toast, so the item given at
        // construction must not be null.
        if (activity != null)
          {
            activity.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
            String message = activity.getString(R.string.getting_track_info_failed, trackInfoItem.uri);
                      Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
          }
      }
  }

private class TrackTitleRunnable

	implements Runnable

  {
    private Audio305664 activity;

	private String title;

	public TrackTitleRunnable (Audio305664 activity,
														String title)
		{ this.activity = activity; this.title = title; }

	// Runs on UI thread.
	public final void run ()
    {
        // Stores the title. While the info dialog is showing, the title goes into the dialog, with
        // an empty one falling back to track_has_no_title. Otherwise it becomes the player's title
        // line through setTrackTitle.
        if (activity != null)
          {
            activity.trackInfoTitle = title;
            if (activity.showingTrackInfo && activity.trackInfoView != null)
              {
                TextView text = (TextView)activity.trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                  {
                    if (activity.trackInfoTitle != null && activity.trackInfoTitle.length() > 0)
                      text.setText(activity.trackInfoTitle);
                    else
                      text.setText(activity.getString(R.string.track_has_no_title));
                  }
              }
            else
                activity.setTrackTitle(activity.trackInfoTitle);
          }
      }
  }

private class TrackAlbumRunnable

	implements Runnable

  {
    private Audio305664 activity;

	private String album;

	public TrackAlbumRunnable (Audio305664 activity,
														String album)
		{ this.activity = activity; this.album = album; }

	// Runs on UI thread.
    @Override public final void run ()
      {
        // Stores the album. Only while the dialog is showing does it show or hide the album
        // heading, divider and text together, the same way onPrepareDialog does. A value stored
        // while the dialog is closed appears the next time the dialog is prepared.
        if (activity != null)
          {
            activity.trackInfoAlbum = album;
            if (activity.showingTrackInfo && activity.trackInfoView != null)
              {
                TextView text = (TextView)activity.trackInfoView.findViewById(R.id.album_text);
                View heading = activity.trackInfoView.findViewById(R.id.album_heading);
                View line = activity.trackInfoView.findViewById(R.id.album_line);
                if (activity.trackInfoAlbum != null && activity.trackInfoAlbum.length() > 0)
                  {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) { text.setText(activity.trackInfoAlbum); text.setVisibility(View.VISIBLE); }
                  }
                else
                  {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                  }
              }
          }
      }
  }

private class TrackArtistRunnable

	implements Runnable

  {
    private Audio305664 activity;

	private String artist;

	public TrackArtistRunnable (Audio305664 activity,
                              String artist)
		{ this.activity = activity; this.artist = artist; }

	// Runs on UI thread.
    @Override public final void run ()
      {
        // Artist counterpart of the album runnable: it stores the value and updates the artist
        // section only while the dialog is showing.
        if (activity != null)
          {
            activity.trackInfoArtist = artist;
            if (activity.showingTrackInfo && activity.trackInfoView != null)
              {
                TextView text = (TextView)activity.trackInfoView.findViewById(R.id.artist_text);
                View heading = activity.trackInfoView.findViewById(R.id.artist_heading);
                View line = activity.trackInfoView.findViewById(R.id.artist_line);
                if (activity.trackInfoArtist != null && activity.trackInfoArtist.length() > 0)
                  {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) { text.setText(activity.trackInfoArtist); text.setVisibility(View.VISIBLE); }
                  }
                else
                  {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                  }
              }
          }
      }
  }

private class TrackYearRunnable

	implements Runnable

  {
    private Audio305664 activity;

	private String year;

	public TrackYearRunnable (Audio305664 activity,
														String year)
		{ this.activity = activity; this.year = year; }

	// Runs on UI thread.
    @Override public final void run ()
      {
        // Year counterpart of the album runnable: it stores the value and updates the year section
        // only while the dialog is showing.
        if (activity != null)
          {
            activity.trackInfoYear = year;
            if (activity.showingTrackInfo && activity.trackInfoView != null)
              {
                TextView text = (TextView)activity.trackInfoView.findViewById(R.id.year_text);
                View heading = activity.trackInfoView.findViewById(R.id.year_heading);
                View line = activity.trackInfoView.findViewById(R.id.year_line);
                if (activity.trackInfoYear != null && activity.trackInfoYear.length() > 0)
                  {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) { text.setText(activity.trackInfoYear); text.setVisibility(View.VISIBLE); }
                  }
                else
                  {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                  }
              }
          }
      }
  }


    /**
     * Keeps the control bar in step with the service's broadcasts for state, position, now-playing
     * text and errors.
     */
    public class AudioServiceReceiver

        extends BroadcastReceiver

      {

        // Only reacts while this activity's playlist is the one in the service.
        @Override
        public void onReceive (Context context, Intent intent)
          {

            String action = intent.getAction();
            if (isPlaylistActive())
              {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action))
                  {
                    String stateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for a
                    // missing or unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state)
                      {
                        case Preparing:
                            // Preparing takes the service's now-playing text as title, shows the
                            // pause button, stops any blinking, and rewinds the bar and label.
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            setPlayPauseVisible(true);
                            stopBlinking();
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                          // Stopped resets the bar and shows the play button. It blanks the title
                          // unless the title already shows no_track.
                          resetSeekBar();
                          setPlayPauseVisible(false);
                          stopBlinking();
                          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                          break;

                        case Playing:
                          // Playing refreshes the bar, which also restarts the once-a-second
                          // updater.
                          updateSeekBar();
                          setPlayPauseVisible(true);
                          stopBlinking();
                          break;

                        case Paused:
                            // Paused shows the play button and blinks the elapsed time.
                            setPlayPauseVisible(false);
                            startBlinking();
                            break;

                        default:
                          break;
                      }

                    // The list redraws after every state change, so rows can reflect the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                  }

                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action))
                  {
                    // Position broadcasts move the bar and label only once the seek bar has been
                    // found.
                    if (seekBar != null)
                      {
                        int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                      }
                  }

                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                  {
                    String text = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text is blanked while the
                    // service is stopped, unless the title already shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                    setTrackTitle(text);
                  }

                else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action))
                  {
                    // TRACK_CHANGED falls through unhandled. An ERROR broadcast puts its message
                    // in the title line when one is given.
                    String message = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (message != null) setTrackTitle(message);
                  }
              }
          }

      } // end AudioServiceReceiver


    public class SetRingtoneReceiver

        extends BroadcastReceiver

      {

        @Override
        public void onReceive (Context context, Intent intent)
          {
            String action = intent.getAction();
            if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action))
              {
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
              }
          }

      } // end SetRingtoneReceiver


    @Override protected void onActivityResult (int requestCode, int resultCode, Intent intent)
      {
        // resultCode is not consulted; the grant is checked directly with canWriteSettings. A
        // grant that is still missing drops the pending request. super is called for every request
        // code.
        switch (requestCode)
          {
            case SAVE_FILE_REQUEST:
              if (canWriteSettings())
                {
                  // Resume whatever was pending.
                  if (pendingType != -1 && pendingPosition != -1)
                    requestSetAs(pendingType, pendingPosition);
                }
              else // Clear any pending action.
                {
                  pendingType = -1;
                  pendingPosition = -1;
                }
              break;

            default:
              break;
          }

        super.onActivityResult(requestCode, resultCode, intent);
      }

    private boolean canWriteSettings ()
      {
        // Below API 23 (M) there is no separate write-settings grant, so the answer there is
        // always true.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
          canWrite = Settings.System.canWrite(this);
        return canWrite;
      }

    private void requestWriteSettings (int type, int position)
      {
        // Stores the request and asks for confirmation. OK opens the system write-settings screen
        // for this package with SAVE_FILE_REQUEST. Cancel, back or a touch outside clear the
        // pending request.
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick (DialogInterface dialog, int which)
                  {
                    switch (which)
                      {
                        case DialogInterface.BUTTON_POSITIVE:
                          Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          grantIntent.setData(Uri.parse("package:" + "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                          startActivityForResult(grantIntent, SAVE_FILE_REQUEST);
                          break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                          pendingType = -1;
                          pendingPosition = -1;
                          break;
                      }
                  }
              },
            new DialogInterface.OnCancelListener()
              {
                @Override
                public void onCancel (DialogInterface dialog)
                  {
                    pendingType = -1;
                    pendingPosition = -1;
                  }
              });
      }

    private void showToast (String message)
      {
        // Empty or null messages are ignored. The toast is created once with empty text and reused
        // afterwards.
        if (message != null && message.length() > 0)
          {
            if (toast == null)
              toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
              {
                toast.setText(message);
                toast.show();
              }
          }
      }

    void hideRefreshAction ()
      {
        // Collapses the refresh action view when it exists, and always clears the deferred flag so
        // a later menu build does not show progress again.
        if (refreshItem != null)
          {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
          }
        startProgressWhenReady = false;
      }

    /**
     * Handles the playlist manager's answers to LOAD, EXPAND and SAVE requests.
     */
    public class PlaylistManagerReceiver

        extends BroadcastReceiver

      {

        @Override
        public void onReceive (Context context, Intent intent)
          {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
              {
                // nowPlaying is decided before the playlist is replaced. It is true when the
                // service has no playlist or holds the one this screen had, which means the
                // service should switch to the new one.
                boolean nowPlaying = false;
                if (audioService != null)
                  {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
                      nowPlaying = true;
                  }

                // Persisted modes override whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio305664_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                  {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service playlist is synced before the adapter swaps and before saving,
                    // so the shown and saved playlist carries the service's current index and
                    // playback state.
                    syncServicePlaylist(playlist);
                    setupRecycler();
                    updateIndicators();
                    savePlaylistToDisk();

                    if (nowPlaying)
                      {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                      }
                    updateSeekBar();

                    // After a load, the elapsed time blinks again if the service is paused on this
                    // playlist.
                    if (audioService != null && isPlaylistActive() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                      startBlinking();
                  }
              }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
              {
                // When loading fails, the playlist is expanded from the resource arrays instead.
                expandPlaylist();
              }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
              {
                // Handled like a load, except that the playlist is not saved here, since the
                // EXPAND request already asked the manager to save, and no blinking is restarted.
                // Refresh progress is hidden even when no playlist came back.
                boolean nowPlaying = false;
                if (audioService != null)
                  {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
                      nowPlaying = true;
                  }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio305664_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                  {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupRecycler();
                    updateIndicators();
                    if (nowPlaying)
                      {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                      }
                  }

                hideRefreshAction();
              }
            else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager.broadcast.ERROR".equals(action))
              {
                // Only an ERROR_EXPANDING status hides refresh progress; other statuses and
                // PLAYLIST_SAVED are ignored. valueOf requires a known PlaylistStatus name.
                String statusName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (statusName != null)
                  {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                      {
                        case ERROR_EXPANDING:
                          hideRefreshAction();
                          break;

                        default:
                          break;
                      }
                  }
              }
          }

      } // end PlaylistManagerReceiver


    public class AudioCacheServiceReceiver

        extends BroadcastReceiver

      {

        @Override
        public void onReceive (Context context, Intent intent)
          {

          }

      } // end AudioCacheServiceReceiver

    private void updateSeekBar ()
      {
        // Finds the seek bar on every call and enables it only when the service holds this
        // playlist. With a loaded track it sets the maximum from the duration, shows position and
        // total (0:00 for -1), loads the title if no title view is cached, and starts the updater
        // while playing. The listener is replaced on every call, and play/pause visibility follows
        // isPlaying.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
          {
            if (audioService != null && isPlaylistActive())
              {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                  {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleText == null) setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1)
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
                    if (duration != -1)
                      setTotalTime(TimeFormatter.format(duration));
                    else
                      setTotalTime("0:00");

                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                  }
                else
                  seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                  {
                    @Override public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
                      {
                        // fromUser filters out progress set by code, so the updater and the
                        // broadcasts never cause a seek. A user drag seeks only while this
                        // playlist is active, but the label follows the drag either way.
                        if (fromUser && audioService != null)
                          {
                            if (isPlaylistActive())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                          }
                      }

                    @Override public void onStartTrackingTouch (SeekBar seekBar)
                      { }

                    @Override public void onStopTrackingTouch (SeekBar seekBar)
                      { }
                    });
                setPlayPauseVisible(audioService.isPlaying());
              }
            else
              {
                seekBar.setEnabled(false);
              }
          }
      }

    /**
     * After binding, refreshes the bar, blinks if paused, then reconciles playlists. A service
     * with no playlist, or an empty one, receives this screen's. A service holding the same
     * playlist lends its instance to the activity and the adapter, so both share one cursor.
     * Pending auto-play then starts row 0 when the service is stopped or holds another playlist,
     * and the indicators refresh last.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
      {
        @Override
        public final void onServiceConnected (ComponentName className, IBinder service)
          {
            // Casting the binder and taking serviceReference directly gives the service object,
            // which works only for a service running in this process.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) startBlinking();
            if (playlist != null && audioService != null)
              {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                  {
                    // The service doesn't have a playlist. Give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                  }
                else if (playlist.isSameAs(servicePlaylist))
                  {
                    // The service has a matching playlist. Switch to it.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                  }

                // Start playing if needed. A service playing or paused on this same playlist is left alone.
                if (autoPlayPending)
                  {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist()))
                      {
                        playTrack(0);
                      }
                    autoPlayPending = false;
                  }
              }

            updateIndicators();
          }

        @Override
        public void onServiceDisconnected (ComponentName name)
          {
            // Only the flag is cleared; audioService keeps its old reference.
            serviceBound = false;
          }
      };

    private ServiceConnection cacheConnection = new ServiceConnection()
      {
        @Override
        public final void onServiceConnected (ComponentName className, IBinder service)
          {
            // Each connection switches the cache service to this screen's own cache file. On
            // disconnect the loader and service references are dropped, so cache actions fall back
            // to intents.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio305664_cache.dat");
          }

        @Override
        public void onServiceDisconnected (ComponentName name)
          {
            cacheBound = false;
            cacheLoader = null;
            cacheService = null;
          }
      };

    private void setPlayPauseVisible (boolean visibility)
      {
        // true means playback is running, so the pause button shows. The value is forced to false
        // when the service isn't playing this playlist. Example: while another screen's playlist
        // plays, this screen shows play and hides pause.
        visibility = visibility && isPlaylistActive();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
          {
            if (visibility)
              playButton.setVisibility(View.GONE);
            else
              playButton.setVisibility(View.VISIBLE);
          }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
          {
            if (visibility)
              pauseButton.setVisibility(View.VISIBLE);
            else
              pauseButton.setVisibility(View.GONE);
          }
      }

    /**
     * Walks the playlist in the background and brings cache entries into line with the player.
     * Complete entries lose their complete mark unless auto-delete is on and the file exists. With
     * a service, queued entries download when auto-download is on, leftover PLAYING or STREAMING
     * marks become STOPPED, and the current item takes the player's state. The result says whether
     * anything changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask

        extends AsyncTask<Object, Object , Object>

      {
        Audio305664 activity;

        @Override
        final protected void onCancelled ()
          { }

        @Override
        final protected Object doInBackground (Object[] objects)
          {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
              {
                boolean autoDelete = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null)
                  {
                    boolean nowPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, nowPlaying is false, so no row
                    // enters the player-state branch below.
                    AudioItem current = nowPlaying? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int num = activity.playlist.size();
                    for (int i = 0; i < num && !this.isCancelled(); ++i)
                      {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                          {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.containsItem(uri))
                              {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.complete)
                                  {
                                    boolean aggressive = autoDelete;
                                    // aggressive drops to false when the file is missing. Example:
                                    // auto-delete on with the file present keeps the entry
                                    // complete. Auto-delete on with the file gone marks it
                                    // incomplete, and so does auto-delete off.
                                    if (aggressive && (activity.cacheService == null || uri == null || uri.length() <= 0 || !new File(activity.cacheService.getFilePath(uri)).exists()))
                                      aggressive = false;
                                    if (!aggressive)
                                      {
                                        activity.cacheService.setItemComplete(uri, false);
                                        changed = true;
                                      }
                                  }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries download only with auto-download on, and only for
                                // cacheable items that are not live streams. The third argument
                                // false asks for no autoplay.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                  {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                      activity.cacheService.downloadItem(item.uri, false, false);
                                  }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!nowPlaying || !isCurrent))
                                  {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current item of this playlist is reset.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                  }
                              }

                            // The current row is marked STREAMING or PLAYING while playing,
                            // depending on isStreaming, and PAUSED while paused. A stopped player
                            // leaves its status as it is.
                            if (nowPlaying && isCurrent)
                              {
                                // Mark the current item with the player's state.
                                if (activity.audioService.isPlaying())
                                    if (activity.audioService.isStreaming())
                                      {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                      }
                                    else
                                      {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                      }
                                else if (activity.audioService.isPaused())
                                  {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                  }
                              }
                          }
                      }
                  }
                else // audioService == null
                  {
                    // Without the service only the completion check runs, and statuses are left
                    // alone.
                    int num = activity.playlist.size();
                    for (int i = 0; i < num && !this.isCancelled(); ++i)
                      {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                          {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri))
                              {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.complete)
                                  {
                                    boolean aggressive = autoDelete;
                                    if (aggressive && (activity.cacheService == null || uri == null || uri.length() <= 0 || !new File(activity.cacheService.getFilePath(uri)).exists()))
                                      aggressive = false;
                                    if (!aggressive)
                                      {
                                        activity.cacheService.setItemComplete(uri, false);
                                        changed = true;
                                      }
                                  }
                              }
                          }
                      }
                  }
              }

            // Boxed so it can pass through the Object-typed result to onPostExecute.
            return new Boolean(changed);
          }

        @Override
        final protected void onPostExecute (Object result)
          {
            Boolean changed = (Boolean)result;
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!this.isCancelled() && changed)
              {
                if (activity.recyclerView != null)
                  {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                  }
              }
          }
      }



  }
