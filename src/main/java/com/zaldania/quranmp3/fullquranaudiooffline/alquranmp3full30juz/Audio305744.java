/*
 * Shows a playlist of audio tracks in a RecyclerView and drives AudioService through start-service
 * intents and a bound connection, mirroring its state in a controls row with play/pause buttons,
 * seek bar, time labels and shuffle and repeat indicators. onCreate either builds the playlist
 * from resource arrays or asks Audio305744_PlaylistManager to load or expand it;
 * PlaylistManagerReceiver then adopts the result into the playlist field and hands it to the
 * service. onStart binds the audio and cache services and registers three receivers, and onStop
 * undoes each of these, so every service and receiver reference is valid only between the two.
 * Shuffle and repeat choices are kept in one shared preference file and pushed to both the local
 * playlist and the service's playlist. Context-menu actions cover track info dialogs,
 * permission-gated ringtone, notification and alarm sounds, sharing, and cache downloads and
 * deletes.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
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
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.PlaylistExpander;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.PlaylistSource;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.RepeatMode;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.ShuffleMode;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistAdapter.ItemClickListener;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistAdapter.OnTrackContextMenuListener;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons, as row click listener and as context-menu
 * builder for PlaylistAdapter, which is constructed with this activity in all three roles in
 * refreshPlaylistAdapter.
 */
public class Audio305744 extends AndromoActivity implements View.OnClickListener, ItemClickListener,
        OnTrackContextMenuListener
{
   private static boolean firstLaunch = true;
   /**
    * Request codes for the three sound targets. The same values serve as context-menu group ids in
    * onCreateTrackContextMenu and onContextItemSelected, and requestSoundPermission and
    * onRequestPermissionsResult map them to the sound type numbers 1, 2 and 4 that setAsSound and
    * getSoundTypeName accept.
    */
   private static final int REQ_SET_RINGTONE = 1;
   private static final int REQ_SET_NOTIFICATION_SOUND = 2;
   private static final int REQ_SET_ALARM_SOUND = 3;
   /**
    * Request code for the system write-settings screen; onActivityResult matches on it to resume
    * the stored pending request once the user returns.
    */
   private static final int REQ_WRITE_SETTINGS = 50;
   /**
    * Holds -1 until onCreate resolves it through ColorResolver; the check there means a value set
    * earlier is kept.
    */
   int defaultColor;
   /**
    * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   /**
    * The pending request code and track index survive across the permission rationale dialog, the
    * system permission prompt and the write-settings screen; -1 in either means nothing is
    * pending, and every completion or cancel path resets both to -1.
    */
   private int pendingRequestCode = -1;
   private int pendingRequestArg = -1;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType;
   private static ParentChecker parentChecker = new ParentChecker();
   private AudioService audioService;
   private Playlist playlist;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private Toast toast;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView trackTitleView;
   private int activeColor;
   private int inactiveColor;
   /**
    * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
    * soon as bindService is called; onStart checks both so a second bind is not issued while the
    * first connection is still pending, and onStop unbinds if either is set.
    */
   private boolean serviceBound;
   private boolean serviceBindRequested;
   /**
    * Set and cleared by cacheConnection; null whenever the cache service is not connected, so
    * every use checks it first and several context actions fall back to sending an intent instead.
    */
   private AudioCacheService cacheService;
   private boolean cacheServiceBound;
   private CacheLoader cacheHolder;
   /**
    * Cancelled and dropped in onStop so a sync pass does not outlive the visible screen.
    */
   private CacheSyncTask cacheTask;
   /**
    * Flags gating which entries appear in the per-track context menu and whether the share action
    * is shown in the options menu; onContextItemSelected checks the matching flag again before
    * acting.
    */
   private boolean showRingtoneOption;
   private boolean showNotificationOption;
   private boolean showAlarmOption;
   private boolean showShareOption;
   private boolean showShareMenuItem;
   /**
    * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
    * and onSaveInstanceState reads its scroll position.
    */
   private View trackInfoView;
   /**
    * Text shown in the track info dialog. These fields are written by showTrackInfo, saved in
    * onSaveInstanceState and restored in onCreate, so the dialog can be refilled after the
    * activity is recreated.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The track whose info is being fetched; non-null only while a lookup is pending, which is how
    * onSaveInstanceState and onCreate carry an unfinished lookup across recreation.
    */
   AudioItem trackInfoItem;
   TrackInfoTask infoTask;
   /**
    * Uri of the last live stream whose info lookup returned no metadata; hasNewHtml compares
    * against it so the same stream is not fetched again. Declared volatile because it is read and
    * written from different callbacks.
    */
   volatile String lastBadHtml;
   /**
    * True from the moment showTrackInfo shows the dialog until its OK button or cancel clears it;
    * onPrepareDialog fills the dialog only while it is set.
    */
   boolean showingTrackInfo;
   /**
    * True when the track resource arrays need expanding through Audio305744_PlaylistManager rather
    * than building directly; decides the playlist path in onCreate, the file save in onStop and
    * the ad refresh in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * True only when onCreate ran without saved state. Whichever of onServiceConnected and
    * refreshPlaylistAdapter first sees both the playlist and the service starts track 0 if needed
    * and clears it, so the automatic start happens at most once.
    */
   private boolean needsInitialLoad;
   /**
    * Set when the framework asks for a non-configuration instance and cleared again in onPause.
    */
   private boolean retainingConfig;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The refresh action's menu item, or null before onCreateOptionsMenu runs or when the refresh
    * action is removed; showRefreshIndicator falls back to startProgressPending while it is null.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records that the refresh progress indicator was requested before the menu item existed;
    * onCreateOptionsMenu replays it, and it is saved across recreation.
    */
   private boolean startProgressPending;
   /**
    * Whether the options menu keeps its refresh action; set when the playlist is expandable.
    */
   private boolean needRefreshAction;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
    * saved and restored and compared with the no-track text in AudioServiceReceiver.
    */
   private String statusText;
   /**
    * Visibility the next blink tick applies to the current-time label; flipped after each tick.
    */
   private boolean blinkVisible;
   /**
    * Created when the activity object is constructed; the dialog and track info code posts onto it
    * so that work runs on that handler's thread.
    */
   private final Handler uiHandler;
   /**
    * Rotation of the default display read in onCreate; -1 until then.
    */
   private int displayRotation;
   /**
    * Primary swatch color last applied to the controls background by onToolbarSwatchReady.
    */
   private int toolbarColor;
   private ServiceConnection playerConnection;
   private ServiceConnection cacheConnection;
   private BlinkTimer blinkRunner;
   /**
    * Self-rescheduling poll that moves the seek bar once a second; updateSeekBar starts it.
    */
   private Runnable progressUpdater;

   /**
    * Sets the defaults and creates the two service connections and the two UI runnables; none of
    * them touch views until the activity is running.
    */
   public Audio305744()
   {
      super();
      this.defaultColor = -1;
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      // Both control colors start at the same constant and are overwritten by applyThemeColors,
      // which runs at the end of onCreate and again when the toolbar swatch arrives.
      this.activeColor = -536870913;
      this.inactiveColor = -536870913;
      this.serviceBound = false;
      this.serviceBindRequested = false;
      this.showRingtoneOption = true;
      this.showNotificationOption = true;
      this.showAlarmOption = true;
      this.showShareOption = true;
      this.showShareMenuItem = true;
      this.blinkVisible = false;
      // A Handler built with no arguments attaches to the looper of the thread that constructs the
      // activity.
      this.uiHandler = new Handler();
      this.displayRotation = -1;
      // Binding callback for AudioService. On connect it reconciles which Playlist instance the
      // screen and the service use, possibly starts the first track, and refreshes the seek bar
      // and the indicators; on disconnect it only clears serviceBound.
      this.playerConnection = new ServiceConnection()
      {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder service)
         {
            // The binder is a ServiceBinder whose serviceReference is dereferenced to reach the
            // running service object directly.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // The seek bar can only be enabled and sized now that the service exists; earlier
            // calls found audioService null and disabled it.
            updateSeekBar();
            // onStop stops the blinking, so a rebind to a paused service has to restart it here.
            if(audioService.getState() == AudioService.PlaybackState.Paused && blinkRunner != null)
            {
               blinkRunner.start();
            }
            if(playlist != null && audioService != null)
            {
               // Three cases: the service holds the same list, so the screen adopts the service's
               // instance; the service holds nothing, so it receives ours; or the service holds a
               // different list, which is left untouched here.
               Playlist servicePlaylist = audioService.getPlaylist();
               if(servicePlaylist != null && servicePlaylist.size() != 0)
               {
                  if(playlist.isSameAs(servicePlaylist))
                  {
                     // Sharing one Playlist object means the current index and playback state the
                     // service updates are the ones the adapter draws.
                     playlist = servicePlaylist;
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                     if(adapter != null)
                     {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               }
               else
               {
                  // An empty service playlist counts the same as none, so the screen's list
                  // replaces it.
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
               }
               // Fresh start only. Track 0 is started here when the playlist already existed
               // before the bind completed. Otherwise refreshPlaylistAdapter starts it once the
               // playlist arrives.
               // As there, a service playing or paused on this same playlist is left alone.
               if(needsInitialLoad)
               {
                  // Example: with the service stopped, or holding another playlist, track 0 of
                  // this playlist is started; with this same list paused at track 4, nothing is
                  // started and track 4 stays current.
                  if(audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist()))
                  {
                     playTrackAt(0);
                  }
                  needsInitialLoad = false;
               }
            }
            // The indicators are drawn from the saved preference values, which setShuffleMode and
            // setRepeatMode also push into the playlists.
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
         }

         @Override
         public final void onServiceDisconnected(ComponentName name)
         {
            serviceBound = false;
         }
      };
      // Binding callback for AudioCacheService. On connect it switches the service to this
      // screen's cache data file; on disconnect it drops the service and the cache holder.
      this.cacheConnection = new ServiceConnection()
      {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder service)
         {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            // Each screen keeps its own cache file, so the switch must happen on every connect,
            // before any cache lookups from this screen.
            Audio305744.this.cacheService.switchCache("Audio305744_cache.dat");
         }

         @Override
         public final void onServiceDisconnected(ComponentName name)
         {
            // Clearing cacheService makes the context-menu cache actions fall back to sending
            // intents and makes CacheSyncTask skip its work.
            cacheServiceBound = false;
            cacheService = null;
            cacheHolder = null;
         }
      };
      // Toggles between VISIBLE and INVISIBLE. INVISIBLE keeps the label's space, so the
      // controls row does not shift.
      this.blinkRunner = new BlinkTimer(new Runnable()
      {
         @Override
         public final void run()
         {
            // The label may be null after onStop or before the first lookup; the tick then does
            // nothing and blinkVisible is not flipped.
            if(Audio305744.this.currentTimeView != null)
            {
               if(Audio305744.this.blinkVisible)
               {
                  Audio305744.this.currentTimeView.setVisibility(View.VISIBLE);
               }
               else
               {
                  Audio305744.this.currentTimeView.setVisibility(View.INVISIBLE);
               }
               // Flipping after each tick alternates the label between shown and hidden on
               // successive timer runs.
               Audio305744.this.blinkVisible = !Audio305744.this.blinkVisible;
            }
         }
      });
      // Each run copies the service's position into the seek bar and the current-time label; it
      // re-posts itself on the seek bar only while the service reports playing, so the loop ends
      // by itself on pause or stop.
      this.progressUpdater = new Runnable()
      {
         @Override
         public final void run()
         {
            if(audioService != null)
            {
               if(seekBar != null)
               {
                  // A position of -1 means the service has none to report; the label then reads
                  // 0:00.
                  int position = audioService.getPosition();
                  if(position != -1)
                  {
                     seekBar.setProgress(position);
                     setCurrentTimeText(TimeFormatter.format(position));
                  }
                  else
                  {
                     seekBar.setProgress(position);
                     setCurrentTimeText("0:00");
                  }
                  // Posting on the seek bar ties the callback to that view's message queue;
                  // updateSeekBar starts the loop again when playback resumes.
                  if(audioService.isPlaying())
                  {
                     seekBar.postDelayed(progressUpdater, 1000L);
                  }
               }
            }
         }
      };
   }

   /**
    * Builds the lower-case type name with an "_event" suffix, giving "audio_event".
    */
   private static String analyticsEventName()
   {
      String eventName = "Audio".toLowerCase();
      String fullEventName = eventName + "_event";
      return fullEventName;
   }

   /**
    * Builds the share text for one track. Example: title "T", artist "A", no album, year "2001"
    * and a URL uri "u" give "T (A, 2001) u", which is then placed into the listening_to string. An
    * item with no title falls back to its uri alone, without the bracket or URL suffix; a null
    * item gives an empty title.
    */
   private String describeItem(AudioItem item)
   {
      String title = "";
      if(item != null)
      {
         title = item.title;
         // A missing or empty title uses the uri as the whole description, or an empty string when
         // the uri is also empty.
         if(title == null || title.length() <= 0)
         {
            if(item.uri != null && item.uri.length() > 0)
            {
               title = item.uri;
            }
            else
            {
               title = "";
            }
         }
         else
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            // The bracket is added only when at least one of artist, album and year is non-empty,
            // and the present parts are joined with ", " in that order.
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
                  title = title + album;
                  if(haveYear)
                  {
                     title = title + ", " + year;
                  }
               }
               else if(haveYear)
               {
                  title = title + year;
               }
               title = title + ")";
            }
            // The uri is appended only when hasUrl says the item has a URL, separated from any
            // earlier text by one space.
            if(item.hasUrl())
            {
               if(title.length() > 0)
               {
                  title = title + " ";
               }
               title = title + item.uri;
            }
         }
      }
      // The composed text fills the placeholder of the listening_to string resource.
      String text = getString(R.string.listening_to, new Object[] {title});
      return text;
   }

   /**
    * Starts the storage-permission step of setting a track as a sound. The request is stored
    * first, so whichever way the permission arrives can finish it: already granted calls
    * setAsSound here, a rationale dialog or a system prompt leads to onRequestPermissionsResult,
    * and a refusal clears it.
    */
   private void requestSoundPermission(int requestCode, int trackIndex)
   {
      this.pendingRequestCode = requestCode;
      this.pendingRequestArg = trackIndex;
      // Writing the sound needs the external-storage write permission; only when it is already
      // granted does setAsSound run immediately.
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
      {
         // The rationale dialog is shown only when the system says an explanation is due;
         // otherwise the system prompt is requested directly.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
         {
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener onPermissionDialogClickListener = new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int which)
               {
                  // The positive button asks the system, reusing the stored request
                  // code. Any other button, or cancelling, drops the pending request.
                  switch(which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        // pendingRequestCode still equals the requestCode passed in, so
                        // onRequestPermissionsResult receives the same code it would from the
                        // direct request below.
                        ActivityCompat.requestPermissions(Audio305744.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                     default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                  }
               }
            };
            DialogInterface.OnCancelListener onPermissionDialogCancelListener = new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingRequestArg = -1;
               }
            };
            showPermissionDialog(message, onPermissionDialogClickListener, onPermissionDialogCancelListener);
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      }
      else
      {
         // Maps each request code to setAsSound's type number: ringtone 1, notification 2, alarm
         // 4; an unknown code does nothing.
         switch(requestCode)
         {
         case REQ_SET_RINGTONE:
            setAsSound(trackIndex, 1);
            break;
         case REQ_SET_NOTIFICATION_SOUND:
            setAsSound(trackIndex, 2);
            break;
         case REQ_SET_ALARM_SOUND:
            setAsSound(trackIndex, 4);
            break;
         default:
            break;
         }
         // Finished synchronously, so nothing stays pending.
         this.pendingRequestCode = -1;
         this.pendingRequestArg = -1;
      }
   }

   /**
    * First step when the app cannot yet modify system settings: explains why, then on OK opens the
    * system write-settings screen for this package. onActivityResult continues with
    * requestSoundPermission using the stored code and track index if the grant came through.
    */
   private void requestSettingsPermission(int requestCode, int trackIndex)
   {
      this.pendingRequestCode = requestCode;
      this.pendingRequestArg = trackIndex;
      String message = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener onPermissionDialogClickListener = new DialogInterface.OnClickListener()
      {
         @Override
         public final void onClick(DialogInterface dialog, int which)
         {
            switch(which)
            {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  // The package uri makes the settings screen open on this app's entry.
                  Uri uri = Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz");
                  intent.setData(uri);
                  // The result returns through onActivityResult under REQ_WRITE_SETTINGS.
                  startActivityForResult(intent, REQ_WRITE_SETTINGS);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
                  pendingRequestCode = -1;
                  pendingRequestArg = -1;
                  break;
               default:
                  pendingRequestCode = -1;
                  pendingRequestArg = -1;
                  break;
            }
         }
      };
      DialogInterface.OnCancelListener onPermissionDialogCancelListener = new DialogInterface.OnCancelListener()
      {
         @Override
         public final void onCancel(DialogInterface dialog)
         {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
         }
      };
      showPermissionDialog(message, onPermissionDialogClickListener, onPermissionDialogCancelListener);
   }

   /**
    * Before API 23 no runtime grant for writing settings exists, so the answer is true there; from
    * API 23 on it asks Settings.System.canWrite.
    */
   private boolean canWriteSettings()
   {
      boolean can = true;
      int v = Build.VERSION.SDK_INT;
      if(v >= 23)
      {
         can = Settings.System.canWrite(this);
      }
      return can;
   }

   /**
    * Reports false only when a TelephonyManager exists and its phone type is PHONE_TYPE_NONE; a
    * null manager counts as having telephony.
    */
   private boolean hasTelephony()
   {
      boolean present = true;
      // "phone" is the system service name of TelephonyManager.
      TelephonyManager telephony = (TelephonyManager)getSystemService("phone");
      if(telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
      {
         present = false;
      }
      return present;
   }

   // Whether the cached file for the given uri exists on disk.
   private boolean cachedFileExists(String uri)
   {
      // The checks short-circuit, so getFilePath is called only with a connected cache service and
      // a non-empty uri.
      return this.cacheService != null && uri != null && uri.length() > 0
            && new File(this.cacheService.getFilePath(uri)).exists();
   }

   /**
    * Fills the track info fields from the item and any fetched stream metadata and shows the
    * dialog. The work runs in a runnable posted to uiHandler, so callers may invoke it from lookup
    * callbacks.
    */
   void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
   {
      // Clearing these first ends the pending lookup, so onSaveInstanceState no longer saves the
      // item and a recreated activity does not fetch again.
      this.infoTask = null;
      this.trackInfoItem = null;
      if(this.uiHandler != null)
      {
         Runnable r = new Runnable()
         {
            @Override
            public final void run()
            {
               // The progress dialog is removed rather than dismissed, so the next lookup gets a
               // freshly created one from onCreateDialog.
               Audio305744.this.removeDialog(Audio305744.DIALOG_GETTING_TRACK_INFO);
               // Metadata is compared by reference against TrackMetadata.empty(); either null or
               // that instance takes the plain-title branch.
               if(metadata != null && metadata != TrackMetadata.empty())
               {
                  String separator = System.getProperty("line.separator");
                  // Example: item title "T" and song title "S" give "T", a blank line, then "S";
                  // an empty song title leaves just "T".
                  if(metadata.getSongTitle().length() > 0)
                  {
                     Audio305744.this.trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                  }
                  else
                  {
                     Audio305744.this.trackInfoTitle = item.title;
                  }
                  // A non-zero status shows the online text, zero the offline text; the listener,
                  // peak, maximum and bitrate lines follow, one per line.
                  String statusLine = metadata.status != 0 ? Audio305744.this.getString(R.string.metadata_status_online)
                        : Audio305744.this.getString(R.string.metadata_status_offline);
                  StringBuilder sb = new StringBuilder().append(statusLine);
                  Object[] currentListenersArgs = new Object[] {Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)};
                  String metadata_current_listeners = Audio305744.this.getString(R.string.metadata_current_listeners, currentListenersArgs);
                  sb = sb.append(separator).append(metadata_current_listeners);
                  Object[] peakListenersArgs = new Object[] {Integer.valueOf(metadata.peakListeners)};
                  String metadata_peak_listeners = Audio305744.this.getString(R.string.metadata_peak_listeners, peakListenersArgs);
                  sb = sb.append(separator).append(metadata_peak_listeners);
                  Object[] maxListenersArgs = new Object[] {Integer.valueOf(metadata.maxListeners)};
                  String metadata_max_listeners = Audio305744.this.getString(R.string.metadata_max_listeners, maxListenersArgs);
                  sb = sb.append(separator).append(metadata_max_listeners);
                  Object[] bitrateArgs = new Object[] {Integer.valueOf(metadata.bitrate)};
                  String metadata_bitrate = Audio305744.this.getString(R.string.metadata_bitrate, bitrateArgs);
                  sb = sb.append(separator).append(metadata_bitrate);
                  String str = sb.toString();
                  Audio305744.this.trackInfoShoutcast = str;
               }
               else
               {
                  Audio305744.this.trackInfoTitle = item.title;
                  Audio305744.this.trackInfoShoutcast = "";
               }
               // The artist, album and year sections stay empty on this path, so onPrepareDialog
               // hides them.
               Audio305744.this.trackInfoArtist = "";
               Audio305744.this.trackInfoAlbum = "";
               Audio305744.this.trackInfoYear = "";
               Audio305744.this.trackInfoDescription = item.description;
               // A new dialog always opens scrolled to the top.
               Audio305744.this.trackInfoScrollY = 0;
               boolean showing = true;
               Audio305744.this.showingTrackInfo = showing;
               Audio305744.this.showDialog(DIALOG_TRACK_INFO);
               // A live stream that came back without metadata is remembered, so hasNewHtml
               // returns false for it and the next request shows the plain dialog without
               // fetching.
               if((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream() && Audio305744.this.hasNewHtml(item.uri))
               {
                  Audio305744.this.lastBadHtml = item.uri;
               }
            }
         };
         this.uiHandler.post(r);
      }
   }

   /**
    * Row clicks start that track through playTrackAt; negative positions are ignored.
    */
   @Override
   public void onItemClick(int position)
   {
      if(position >= 0)
      {
         playTrackAt(position);
         analyticsEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Builds the per-track context menu. Each entry's group id names the action and its item id
    * carries the track index, which onContextItemSelected decodes; nothing is added for an index
    * outside the playlist.
    */
   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int audioTrackIndex)
   {
      if(this.playlist != null && this.playlist.isValidIndex(audioTrackIndex))
      {
         AudioItem item = this.playlist.getItem(audioTrackIndex);
         if(item != null)
         {
            // The track info entry is added only when an item exists at the index; otherwise the
            // header falls back to a generic title.
            menu.setHeaderTitle(item.title);
            menu.add(6, audioTrackIndex, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also requires telephony, matching the check setAsSound makes for
         // type 1.
         if(this.showRingtoneOption && hasTelephony())
         {
            menu.add(REQ_SET_RINGTONE, audioTrackIndex, 0, R.string.audio_context_menu_ringtone);
         }
         if(this.showNotificationOption)
         {
            menu.add(REQ_SET_NOTIFICATION_SOUND, audioTrackIndex, 0, R.string.audio_context_menu_notification_sound);
         }
         if(this.showAlarmOption)
         {
            menu.add(REQ_SET_ALARM_SOUND, audioTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
         }
         if(this.showShareOption)
         {
            menu.add(4, audioTrackIndex, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * The same click listener is attached to both buttons; it tells them apart by the which
    * argument.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener onPermissionDialogClickListener, DialogInterface.OnCancelListener onPermissionDialogCancelListener)
   {
      Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onPermissionDialogClickListener)
            .setNegativeButton(android.R.string.cancel, onPermissionDialogClickListener).setOnCancelListener(onPermissionDialogCancelListener).create();
      dialog.show();
   }

   /**
    * Finishes a storage-permission request started by requestSoundPermission. The track index
    * comes from pendingRequestArg, since the system callback carries only the request code. An
    * empty result array or a denial does nothing, and the pending request is cleared in every
    * case, including codes handed on to super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch(requestCode)
      {
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      case REQ_SET_RINGTONE:
         // An empty grantResults array means the request was interrupted, so nothing is set.
         if(grantResults.length > 0)
         {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(this.pendingRequestArg, 1);
            }
            break;
         }
         break;
      case REQ_SET_NOTIFICATION_SOUND:
         if(grantResults.length > 0)
         {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(this.pendingRequestArg, 2);
            }
            break;
         }
         break;
      case REQ_SET_ALARM_SOUND:
         if(grantResults.length > 0)
         {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(this.pendingRequestArg, 4);
            }
            break;
         }
         break;
      }
      this.pendingRequestCode = -1;
      this.pendingRequestArg = -1;
   }

   /**
    * Called when the write-settings screen returns. If the grant is now present and a request is
    * still pending, the chain continues into the storage-permission step; otherwise the pending
    * request is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if(requestCode == REQ_WRITE_SETTINGS)
      {
         if(this.canWriteSettings())
         {
            if(this.pendingRequestCode != -1 && this.pendingRequestArg != -1)
            {
               this.requestSoundPermission(this.pendingRequestCode, this.pendingRequestArg);
            }
         }
         else
         {
            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Handles the control-row buttons. Play, pause and stop send intents to the service. Previous
    * and next go to the service only when it holds this playlist; otherwise they just move the
    * local current index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
    * and back to OFF.
    */
   @Override
   public void onClick(View view)
   {
      if(view != null)
      {
         int id = view.getId();
         if(id == R.id.play)
         {
            if(this.audioService != null)
            {
               // The playlist is handed over first so the play intent's track index refers to the
               // list the service holds.
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               // Plays the playlist's current index, or 0 when no playlist exists.
               play.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               play.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
               this.startService(play);
               analyticsEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if(id == R.id.pause)
         {
            if(this.audioService != null)
            {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         }
         else if(id == R.id.stop)
         {
            if(this.audioService != null)
            {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         }
         else if(id == R.id.prev)
         {
            // When another playlist is playing, the buttons must not skip its tracks, so only the
            // local selection moves.
            if(this.isPlaylistPlayingHere())
            {
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if(this.playlist != null)
            {
               // Redrawing the whole list lets the adapter mark the new current row.
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
         else if(id == R.id.next)
         {
            if(this.isPlaylistPlayingHere())
            {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if(this.playlist != null)
            {
               this.playlist.next(AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
         else if(id == R.id.indicator_shuffle)
         {
            // Anything other than SEQUENTIAL counts as shuffled, so one press always switches
            // between the two modes.
            if(this.getShuffleModeSetting() == ShuffleMode.SEQUENTIAL)
            {
               this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         }
         else if(id == R.id.indicator_repeat)
         {
            // Each press moves to the next mode and shows a toast naming it.
            RepeatMode repeatMode = this.getRepeatModeSetting();
            switch(repeatMode)
            {
            case OFF:
               this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Asks parentChecker whether the parent screen is reachable, passing the "material" name.
    */
   @Override
   protected boolean isParentReachable()
   {
      boolean reachable = parentChecker.isReachable(this, "material");
      return reachable;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   /**
    * Parent activity class names come from the activity_000_classes string array resource.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      Resources res = getResources();
      String[] array = res.getStringArray(R.array.activity_000_classes);
      return array;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      String title = getString(R.string.Audio305744_activity_title);
      return title;
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   /**
    * Inflates the controls, wires every button to onClick, restores saved dialog and status state,
    * then obtains the playlist along one of three paths: wait for a manager load already running,
    * start a manager load for expandable playlists, or build it at once from resource arrays.
    * Service binding is left to onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio305744_activity_title);
      // The controls live in a ViewStub, so they exist only after inflate(); every later
      // findViewById for a control depends on this running first.
      ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
      if(controlsStub != null)
      {
         controlsStub.setLayoutResource(R.layout.music_controls);
         // With View.NO_ID the inflated layout keeps the id it declares.
         controlsStub.setInflatedId(View.NO_ID);
         // The stub is hidden when inflation returns nothing.
         View inflated = controlsStub.inflate();
         if(inflated == null)
         {
            controlsStub.setVisibility(View.GONE);
         }
      }
      // The null checks keep buttons already found, so each is looked up at most once here.
      if(this.playButton == null)
      {
         this.playButton = (ImageButton)findViewById(R.id.play);
      }
      if(this.playButton != null)
      {
         ImageButton imageButton = this.playButton;
         imageButton.setOnClickListener(this);
      }
      if(this.pauseButton == null)
      {
         this.pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if(this.pauseButton != null)
      {
         ImageButton imageButton = this.pauseButton;
         imageButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if(prevButton != null)
      {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if(nextButton != null)
      {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if(shuffleIndicator != null)
      {
         shuffleIndicator.setOnClickListener(this);
      }
      ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
      if(repeatIndicator != null)
      {
         repeatIndicator.setOnClickListener(this);
      }
      // The layout must contain the recycler view; it is dereferenced without a check.
      this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(layoutManager);
      // Only the -1 marker triggers resolution.
      if(this.defaultColor == -1)
      {
         this.defaultColor = ColorResolver.resolve(this);
      }
      // True when the track info dialog was showing or a lookup was pending before recreation; it
      // shortens the playlist cache age below.
      boolean restoringTrackInfo = false;
      if(savedInstanceState != null)
      {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         // The saved-state keys here must match those written in onSaveInstanceState, including
         // "LastBad7Html" and "GettingTrackInfo".
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         // A pending lookup item counts as restoring track info even when the dialog itself was
         // not yet showing.
         this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.trackInfoItem != null)
         {
            restoringTrackInfo = true;
         }
         // Restoring the text fields lets onPrepareDialog refill a dialog the framework shows
         // again after recreation.
         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         String trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoAlbum = trackInfoAlbum;
         String trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoArtist = trackInfoArtist;
         String trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoYear = trackInfoYear;
         String trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoShoutcast = trackInfoShoutcast;
         String trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoDescription = trackInfoDescription;
         int trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.trackInfoScrollY = trackInfoScrollY;
         // Reapplying the saved status puts the last title back before the service reconnects.
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null)
         {
            String statusText = this.statusText;
            setTrackTitle(statusText);
         }
         // Restores whether the refresh indicator was requested, whether the refresh action exists
         // and whether the playlist is expandable.
         boolean startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.startProgressPending = startProgressPending;
         boolean needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.needRefreshAction = needRefreshAction;
         boolean playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
         this.playlistExpandable = playlistIsExpandable;
      }
      // Only a fresh start may auto-play track 0; a recreation keeps whatever the service is
      // doing.
      this.needsInitialLoad = savedInstanceState == null;
      // If the manager is already loading, a second load is not started; the result arrives
      // through PlaylistManagerReceiver once onStart registers it.
      boolean loading = Audio305744_PlaylistManager.isLoading(this);
      if(!loading)
      {
         // Expandability depends on the track types and files arrays; an expandable playlist also
         // gets the refresh action.
         boolean expandable = Playlist.isExpandable(this, R.array.Audio305744_track_types, R.array.Audio305744_track_files);
         this.playlistExpandable = expandable;
         if(this.playlistExpandable)
         {
            this.needRefreshAction = true;
            // The maximum age is one day. It is 0 when the track-info dialog was showing or pending.
            long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
            // The LOAD intent names the playlist file and the maximum age; the outcome is
            // broadcast as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
            // expandPlaylist.
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager.action.LOAD", null, this, Audio305744_PlaylistManager.class);
            // Example: with no dialog involved, maxAge is DateUtils.DAY_IN_MILLIS, 86,400,000 ms;
            // with the dialog showing or pending it is 0.
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305744_playlist.json");
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            startService(intent);
         }
         else
         {
            // Direct path: files, titles, descriptions and types from the resource arrays become a
            // playlist right away, tagged with this screen's playlist id, AUTOMATIC source, saved
            // shuffle and repeat modes and this class as owner.
            PlaylistExpander expander = new PlaylistExpander(this);
            expander.playlistId = "Audio305744/playlist_788346_504518_305744";
            int itemRes = R.array.Audio305744_track_files;
            int titleRes = R.array.Audio305744_track_titles;
            int descRes = R.array.Audio305744_track_descriptions;
            int typeRes = R.array.Audio305744_track_types;
            PlaylistExpander pe = expander.addTracks(this, itemRes, titleRes, descRes, typeRes);
            pe.source = PlaylistSource.AUTOMATIC;
            pe.shuffleMode = this.getShuffleModeSetting();
            pe.repeatMode = this.getRepeatModeSetting();
            pe.ownerClassName = this.getClass().getName();
            this.playlist = pe.build();
            // The service is not bound yet at this point because binding starts in onStart, so the
            // first-track start for a fresh launch normally happens in onServiceConnected instead.
            this.refreshPlaylistAdapter();
         }
      }
      else
      {
         // While a load is running, only a fresh start recomputes expandability; a recreation
         // keeps the values restored above.
         if(savedInstanceState == null)
         {
            boolean expandable = Playlist.isExpandable(this, R.array.Audio305744_track_types, R.array.Audio305744_track_files);
            this.playlistExpandable = expandable;
            this.needRefreshAction = expandable;
         }
         // refreshMenuItem is normally still null during onCreate, so this only records
         // startProgressPending for onCreateOptionsMenu to replay.
         if(Audio305744_PlaylistManager.isExpanding(this))
         {
            this.showRefreshIndicator();
         }
      }
      // Volume keys adjust media volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      findViewById(R.id.contentAdLayout);
      AdManager.initialize();
      // "window" is the system service name of WindowManager.
      Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(defaultDisplay != null)
      {
         this.displayRotation = defaultDisplay.getRotation();
      }
      // -1 asks applyThemeColors to take the active color from the toolbar theme.
      this.applyThemeColors(-1);
   }

   /**
    * Cancels any running track info lookup so its callback does not reach a destroyed activity,
    * and drops the service reference.
    */
   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      if(this.infoTask != null)
      {
         boolean result = this.infoTask.cancel(true);
         this.infoTask = null;
      }
      this.trackInfoItem = null;
      this.audioService = null;
   }

   /**
    * True whenever the service holds a playlist isSameAs this one, whether it is playing, paused
    * or stopped; false with no service or no playlist.
    */
   private boolean isPlaylistPlayingHere()
   {
      boolean playing = false;
      if(this.audioService != null && this.playlist != null)
      {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         boolean same = this.playlist.isSameAs(servicePlaylist);
         playing = same;
      }
      return playing;
   }

   /**
    * Saves the list scroll position, playback state and current track each time the screen leaves
    * the foreground.
    */
   @Override
   protected void onPause()
   {
      super.onPause();
      this.savePlaylistPosition();
      this.retainingConfig = false;
   }

   /**
    * Marks the pause as a configuration change; onPause clears the flag again.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Releases everything onStart set up: saves an expandable playlist unless the manager is
    * already saving, cancels the cache task, unbinds both services, unregisters the three
    * receivers, and drops view references so they are looked up again on return.
    */
   @Override
   protected void onStop()
   {
      super.onStop();
      // Expanded playlists live in the manager's JSON file, so local changes are written back
      // before the screen stops.
      if(this.playlistExpandable && !Audio305744_PlaylistManager.isSaving(this))
      {
         this.savePlaylistToFile();
      }
      if(this.cacheTask != null)
      {
         boolean result = this.cacheTask.cancel(true);
         this.cacheTask = null;
      }
      // Unbinding while only serviceBindRequested is set cancels a bind still in progress.
      if(this.serviceBound || this.serviceBindRequested)
      {
         ServiceConnection serviceConnection = this.playerConnection;
         unbindService(serviceConnection);
         this.serviceBound = false;
         this.serviceBindRequested = false;
      }
      // cacheServiceBound was set from bindService's return value in onStart, so unbinding here
      // matches a successful bind.
      if(this.cacheServiceBound)
      {
         unbindService(this.cacheConnection);
         this.cacheServiceBound = false;
         this.cacheService = null;
      }
      // Each receiver is nulled after unregistering so onStart registers a fresh one next time.
      if(this.audioServiceReceiver != null)
      {
         AudioServiceReceiver audioServiceReceiver2 = this.audioServiceReceiver;
         unregisterReceiver(audioServiceReceiver2);
         this.audioServiceReceiver = null;
      }
      if(this.ringtoneReceiver != null)
      {
         SetRingtoneReceiver ringtoneReceiver2 = this.ringtoneReceiver;
         unregisterReceiver(ringtoneReceiver2);
         this.ringtoneReceiver = null;
      }
      if(this.playlistManagerReceiver != null)
      {
         PlaylistManagerReceiver playlistManagerReceiver2 = this.playlistManagerReceiver;
         unregisterReceiver(playlistManagerReceiver2);
         this.playlistManagerReceiver = null;
      }
      // Nulling the title view lets updateSeekBar reset the title from the service after the next
      // start.
      this.trackTitleView = null;
      this.seekBar = null;
      // onServiceConnected starts the blinking again after the next bind when playback is paused.
      if(this.blinkRunner != null)
      {
         this.blinkRunner.stop();
      }
      if(this.currentTimeView != null)
      {
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
      // Collapses the refresh action and clears startProgressPending.
      this.hideRefreshIndicator();
   }

   /**
    * Ad content is refreshed on return only for expandable playlists.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if(this.playlistExpandable)
      {
         AdManager.refresh();
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Saves the track info dialog state, any pending lookup item, the refresh flags, expandability
    * and the status text under the keys onCreate reads.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // The item is present only while a lookup is pending, so a recreated activity can tell a
      // lookup was interrupted.
      if(this.trackInfoItem != null)
      {
         outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
      }
      String badHtml = this.lastBadHtml;
      outState.putString("LastBad7Html", badHtml);
      boolean showing = this.showingTrackInfo;
      outState.putBoolean("ShowingTrackInfo", showing);
      // The scroll position is read from the dialog's scroll view only while it is showing;
      // otherwise the key is absent and onCreate falls back to 0.
      if(this.showingTrackInfo && this.trackInfoView != null)
      {
         View v = this.trackInfoView.findViewById(R.id.scrollview);
         if(v != null)
         {
            int scrollY = v.getScrollY();
            this.trackInfoScrollY = scrollY;
            int y = this.trackInfoScrollY;
            outState.putInt("TrackInfoScrollY", y);
         }
      }
      String title = this.trackInfoTitle;
      outState.putString("TrackInfoTitle", title);
      String album = this.trackInfoAlbum;
      outState.putString("TrackInfoAlbum", album);
      String artist = this.trackInfoArtist;
      outState.putString("TrackInfoArtist", artist);
      String year = this.trackInfoYear;
      outState.putString("TrackInfoYear", year);
      String shoutcast = this.trackInfoShoutcast;
      outState.putString("TrackInfoShoutcast", shoutcast);
      String description = this.trackInfoDescription;
      outState.putString("TrackInfoDescription", description);
      boolean startProgress = this.startProgressPending;
      outState.putBoolean("StartProgressWhenActionReady", startProgress);
      boolean needRefresh = this.needRefreshAction;
      outState.putBoolean("NeedRefreshAction", needRefresh);
      boolean expandable = this.playlistExpandable;
      outState.putBoolean("PlaylistIsExpandable", expandable);
      String status = this.statusText;
      outState.putString("StatusText", status);
   }

   /**
    * Binds to AudioService and AudioCacheService and registers the audio, ringtone and
    * playlist-manager receivers, each only if not already done, then refreshes the seek bar from
    * whatever service is already connected.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
      Context context = this;
      // The default play mode is read again on every start.
      PlayerType defaultPlayMode = PodcastPreferences.getDefaultPlayMode(context);
      this.playerType = defaultPlayMode;
      // Both flags are checked so a bind still waiting for onServiceConnected is not requested
      // twice.
      if(!this.serviceBound && !this.serviceBindRequested)
      {
         this.serviceBindRequested = true;
         // The START action with player type 0 goes in the bind intent; BIND_AUTO_CREATE creates
         // the service if it is not running.
         Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
         ServiceConnection sc = this.playerConnection;
         boolean bindResult = this.bindService(intent, sc, Context.BIND_AUTO_CREATE);
      }
      // The cache service is bound so that its connection switches it to this screen's cache.
      if(!this.cacheServiceBound)
      {
         // The flag records whether bindService accepted the request, before the connection
         // callback arrives.
         this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }
      // The audio receiver covers state, now-playing text, position, track change and error
      // broadcasts; AudioServiceReceiver ignores them unless the service holds this playlist.
      if(this.audioServiceReceiver == null)
      {
         String action = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED";
         IntentFilter intentFilter = new IntentFilter(action);
         String action2 = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED";
         intentFilter.addAction(action2);
         String action3 = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED";
         intentFilter.addAction(action3);
         String action4 = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED";
         intentFilter.addAction(action4);
         String action5 = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR";
         intentFilter.addAction(action5);
         // The DEFAULT category is added to each filter.
         String action6 = "android.intent.category.DEFAULT";
         intentFilter.addCategory(action6);
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null)
         {
            AudioServiceReceiver audioServiceReceiver2 = this.audioServiceReceiver;
            Intent registerReceiver = this.registerReceiver(audioServiceReceiver2, intentFilter);
         }
      }
      // Listens for the ringtone-set and error results that the service started by setAsSound can
      // broadcast.
      if(this.ringtoneReceiver == null)
      {
         String action = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET";
         IntentFilter intentFilter = new IntentFilter(action);
         String action2 = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR";
         intentFilter.addAction(action2);
         String action4 = "android.intent.category.DEFAULT";
         intentFilter.addCategory(action4);
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null)
         {
            SetRingtoneReceiver ringtoneReceiver2 = this.ringtoneReceiver;
            Intent registerReceiver2 = this.registerReceiver(ringtoneReceiver2, intentFilter);
         }
      }
      // Listens for the loaded, not-loaded, saved, expanded and error broadcasts of this screen's
      // playlist manager.
      if(this.playlistManagerReceiver == null)
      {
         String action = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager.broadcast.PLAYLIST_LOADED";
         IntentFilter intentFilter = new IntentFilter(action);
         String action2 = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
         intentFilter.addAction(action2);
         String action3 = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager.broadcast.PLAYLIST_SAVED";
         intentFilter.addAction(action3);
         String action4 = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
         intentFilter.addAction(action4);
         String action5 = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager.broadcast.ERROR";
         intentFilter.addAction(action5);
         String action6 = "android.intent.category.DEFAULT";
         intentFilter.addCategory(action6);
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null)
         {
            PlaylistManagerReceiver playlistManagerReceiver2 = this.playlistManagerReceiver;
            Intent registerReceiver3 = this.registerReceiver(playlistManagerReceiver2, intentFilter);
         }
      }
      // Before onServiceConnected this finds audioService null and disables the seek bar; after a
      // return with a live service it redraws at once.
      this.updateSeekBar();
   }

   /**
    * Creates the two managed dialogs. The framework keeps a created dialog until removeDialog, so
    * content is filled in onPrepareDialog each time it is shown.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;
      switch(id)
      {
      case DIALOG_TRACK_INFO:
         // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
         // its children.
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         // Both the OK button and cancelling clear showingTrackInfo, so a later save does not try
         // to reopen the dialog.
         DialogInterface.OnClickListener onPositiveDialogClickListener = new DialogInterface.OnClickListener()
         {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
               Audio305744.this.showingTrackInfo = false;
            }
         };
         DialogInterface.OnCancelListener onDialogCancelListener = new DialogInterface.OnCancelListener()
         {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
               Audio305744.this.showingTrackInfo = false;
            }
         };
         dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, onPositiveDialogClickListener)
               .setOnCancelListener(onDialogCancelListener).create();
         break;

      case DIALOG_GETTING_TRACK_INFO:
         // An indeterminate progress dialog shown while a lookup runs; cancelling it cancels the
         // task.
         ProgressDialog dlg = new ProgressDialog(this);
         dialog = dlg;
         String message = this.getString(R.string.getting_track_info);
         dlg.setMessage(message);
         dlg.setIndeterminate(true);
         DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
         {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
               if(infoTask != null)
               {
                  boolean result = infoTask.cancel(true);
                  infoTask = null;
                  trackInfoItem = null;
                  // Removing the dialog forces a fresh instance and a fresh lookup through
                  // onPrepareDialog next time.
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
         };
         dlg.setOnCancelListener(onCancelListener);
         break;

      default:
         dialog = super.onCreateDialog(id);
         break;
      }
      return dialog;
   }

   /**
    * For the track info dialog, fills each section from the stored fields. For the progress
    * dialog, starts the lookup for trackInfoItem: a live-stream fetch, an asset file read or a
    * remote read. Each path ends in showTrackInfo, which replaces the progress dialog with the
    * info dialog.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      if(id == DIALOG_TRACK_INFO)
      {
         // Filling happens only while showingTrackInfo is set, so the dialog text always comes
         // from the last showTrackInfo call or the restored fields.
         if(this.showingTrackInfo)
         {
            if(this.trackInfoView != null)
            {
               View v = this.trackInfoView;
               TextView textView = (TextView)v.findViewById(R.id.title_text);
               if(textView != null)
               {
                  // An empty or missing title shows the no-title text instead.
                  if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                  {
                     String title = this.trackInfoTitle;
                     textView.setText(title);
                  }
                  else
                  {
                     String none = this.getString(R.string.track_has_no_title);
                     textView.setText(none);
                  }
               }
               // Each section (artist, album, year, stream status, description) follows one rule:
               // heading, divider line and text are shown together when its field is non-empty and
               // hidden with GONE otherwise, so empty sections take no space.
               View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
               TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
               if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
               {
                  if(artistHeading != null)
                  {
                     artistHeading.setVisibility(View.VISIBLE);
                  }
                  if(artistLine != null)
                  {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  if(artistText != null)
                  {
                     String artist = this.trackInfoArtist;
                     artistText.setText(artist);
                     artistText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if(artistHeading != null)
                  {
                     artistHeading.setVisibility(View.GONE);
                  }
                  if(artistLine != null)
                  {
                     artistLine.setVisibility(View.GONE);
                  }
                  if(artistText != null)
                  {
                     artistText.setVisibility(View.GONE);
                  }
               }

               View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
               View albumLine = this.trackInfoView.findViewById(R.id.album_line);
               TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
               if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
               {
                  if(albumHeading != null)
                  {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  if(albumLine != null)
                  {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if(albumText != null)
                  {
                     String album = this.trackInfoAlbum;
                     albumText.setText(album);
                     albumText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if(albumHeading != null)
                  {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if(albumLine != null)
                  {
                     albumLine.setVisibility(View.GONE);
                  }
                  if(albumText != null)
                  {
                     albumText.setVisibility(View.GONE);
                  }
               }

               View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
               View yearLine = this.trackInfoView.findViewById(R.id.year_line);
               TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
               if(this.trackInfoYear != null && this.trackInfoYear.length() > 0)
               {
                  if(yearHeading != null)
                  {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  if(yearLine != null)
                  {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if(yearText != null)
                  {
                     String year = this.trackInfoYear;
                     yearText.setText(year);
                     yearText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if(yearHeading != null)
                  {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if(yearLine != null)
                  {
                     yearLine.setVisibility(View.GONE);
                  }
                  if(yearText != null)
                  {
                     yearText.setVisibility(View.GONE);
                  }
               }

               // This section shows the status and listener lines that showTrackInfo builds from
               // stream metadata.
               View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
               if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
               {
                  if(shoutcastHeading != null)
                  {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }
                  if(shoutcastLine != null)
                  {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  if(shoutcastText != null)
                  {
                     String shoutcast = this.trackInfoShoutcast;
                     shoutcastText.setText(shoutcast);
                     shoutcastText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if(shoutcastHeading != null)
                  {
                     shoutcastHeading.setVisibility(View.GONE);
                  }
                  if(shoutcastLine != null)
                  {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  if(shoutcastText != null)
                  {
                     shoutcastText.setVisibility(View.GONE);
                  }
               }

               View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
               TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
               if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
               {
                  if(descriptionHeading != null)
                  {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if(descriptionLine != null)
                  {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if(descriptionText != null)
                  {
                     String description = this.trackInfoDescription;
                     descriptionText.setText(description);
                     descriptionText.setVisibility(View.VISIBLE);
                     // Scrolling is posted so it runs after the text has been laid out; scrolling
                     // immediately could clamp the position against the old content height. Only
                     // this section restores trackInfoScrollY.
                     final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                     if(scrollView != null)
                     {
                        Runnable scrollRunner = new Runnable()
                        {
                           @Override
                           public final void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        };
                        scrollView.post(scrollRunner);
                     }
                  }
               }
               else
               {
                  if(descriptionHeading != null)
                  {
                     descriptionHeading.setVisibility(View.GONE);
                  }
                  if(descriptionLine != null)
                  {
                     descriptionLine.setVisibility(View.GONE);
                  }
                  if(descriptionText != null)
                  {
                     descriptionText.setVisibility(View.GONE);
                  }
               }
            }
         }
      }
      else if(id == DIALOG_GETTING_TRACK_INFO)
      {
         // A null item means no lookup is pending, so the progress dialog removes itself below.
         final AudioItem item = this.trackInfoItem;
         if(item != null)
         {
            if(item.type.isLiveStream())
            {
               String uri = item.uri;
               // A stream equal to lastBadHtml already returned no metadata, so it goes straight
               // to the plain dialog.
               if(this.hasNewHtml(uri))
               {
                  this.trackInfoItem = item;
                  // The task receives the stream uri and reports through Audio305744TrackCallback,
                  // which carries this activity and the item.
                  StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio305744TrackCallback(this, item));
                  infoTask = task;
                  String[] uris = new String[] {uri};
                  task.execute(uris);
               }
               else
               {
                  this.showTrackInfo(item, TrackMetadata.empty());
               }
            }
            else
            {
               // Non-stream tracks report through a TrackInfoListener; the item is kept so a
               // recreation can restart the lookup.
               this.trackInfoItem = item;
               TrackInfoListener listener = new Audio305744TrackInfoListener(this, item);
               String s;
               if(item.isAsset())
               {
                  AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                  infoTask = assetTask;
                  try
                  {
                     s = item.uri;
                     // Asset paths are relative to the playlist folder when one is set. Example:
                     // folder "audio" and uri "001.mp3" open "audio/001.mp3"; a null or empty
                     // folder opens "001.mp3".
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     if(folder != null && !"".equals(folder))
                     {
                        s = folder + "/" + s;
                     }
                     // openFd throws IOException for a missing asset, handled below.
                     AssetFileDescriptor afd = this.getAssets().openFd(s);
                     assetTask.execute(new AssetFileDescriptor[] {afd});
                  }
                  catch(IOException e)
                  {
                     e.printStackTrace();
                     // On a missing asset the pending lookup is dropped and the dialog still
                     // opens, with only the item's own title and description.
                     this.infoTask = null;
                     this.trackInfoItem = null;
                     if(this.uiHandler != null)
                     {
                        this.uiHandler.post(new Runnable()
                        {
                           @Override
                           public final void run()
                           {
                              Audio305744.this.showTrackInfo(item, TrackMetadata.empty());
                           }
                        });
                     }
                  }
               }
               else
               {
                  // Any other track is read through RemoteTrackInfoTask from its uri.
                  RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                  infoTask = fileTask;
                  s = item.uri;
                  String[] uris = {s};
                  fileTask.execute(uris);
               }
            }
         }
         else if(this.uiHandler != null)
         {
            // Posted, since removing the dialog while it is being prepared is deferred to a later
            // message.
            this.uiHandler.post(new Runnable()
            {
               @Override
               public final void run()
               {
                  Audio305744.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
               }
            });
         }
      }
   }

   /**
    * True for any non-null url other than lastBadHtml. Example: with lastBadHtml null, every
    * non-null url is new; a null url is never new.
    */
   private boolean hasNewHtml(String url)
   {
      boolean hasNewHtml = false;
      if(url != null && !url.equals(this.lastBadHtml))
      {
         hasNewHtml = true;
      }
      return hasNewHtml;
   }

   /**
    * Inflates the options menu, pins the share action to the bar or removes it, and keeps the
    * refresh action only when needRefreshAction is set. A progress indicator requested before the
    * menu existed is replayed here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.showShareMenuItem)
      {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if(shareMenuItem != null)
         {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareMenuItem != null)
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
      if(this.needRefreshAction)
      {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         // startProgressPending was set by showRefreshIndicator while refreshMenuItem was null;
         // now the item exists and can be expanded.
         if(this.startProgressPending)
         {
            this.showRefreshIndicator();
         }
      }
      else
      {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      // The base class's three-argument variant finishes the menu setup and supplies the return
      // value.
      boolean result = super.onCreateOptionsMenu(inflater, menu, false);
      return result;
   }

   /**
    * Checks the submenu entries matching the saved shuffle and repeat settings each time the menu
    * opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleModeItem != null)
      {
         SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
         if(shuffleModeSubmenu != null)
         {
            MenuItem selectedShuffleItem = null;
            ShuffleMode selectedShuffleMode = this.getShuffleModeSetting();
            if(selectedShuffleMode == ShuffleMode.SEQUENTIAL)
            {
               selectedShuffleItem = shuffleModeSubmenu.findItem(R.id.shuffle_mode_off);
            }
            else
            {
               selectedShuffleItem = shuffleModeSubmenu.findItem(R.id.shuffle_mode_on);
            }
            if(selectedShuffleItem != null)
            {
               selectedShuffleItem.setChecked(true);
            }
         }
      }
      MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if(repeatModeItem != null)
      {
         SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
         if(repeatModeSubmenu != null)
         {
            MenuItem selectedRepeatItem = null;
            // Any repeat mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
            RepeatMode selectedRepeatMode = this.getRepeatModeSetting();
            switch(selectedRepeatMode)
            {
            case ALL_TRACKS:
               selectedRepeatItem = repeatModeSubmenu.findItem(R.id.repeat_mode_all);
               break;
            case ONE_TRACK:
               selectedRepeatItem = repeatModeSubmenu.findItem(R.id.repeat_mode_single);
               break;
            case OFF:
            default:
               selectedRepeatItem = repeatModeSubmenu.findItem(R.id.repeat_mode_off);
               break;
            }
            if(selectedRepeatItem != null)
            {
               selectedRepeatItem.setChecked(true);
            }
         }
      }
      boolean result = super.onPrepareOptionsMenu(menu);
      return result;
   }

   /**
    * Handles the options menu. Returning true stops further handling; entries left with
    * actionPerformed false, including the two shuffle entries, are also passed to
    * super.onOptionsItemSelected.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean actionPerformed = false;
      switch(item.getItemId())
      {
      case R.id.goto_current_track:
         String text = this.getString(R.string.no_current_track);
         Toast.makeText(this, text, Toast.LENGTH_LONG).show();
         actionPerformed = true;
         break;

      case R.id.refresh:
         // The list position is saved before expanding so refreshPlaylistAdapter can restore it
         // when the new playlist arrives.
         this.savePlaylistPosition();
         this.expandPlaylist();
         analyticsEventName();
         getActivityTitleForAnalytics();
         actionPerformed = true;
         break;

      case R.id.repeat_mode_off:
         if(this.playlist != null)
         {
            this.setRepeatMode(RepeatMode.OFF, null);
            actionPerformed = true;
         }
         break;

      case R.id.repeat_mode_single:
         if(this.playlist != null)
         {
            this.setRepeatMode(RepeatMode.ONE_TRACK, null);
            actionPerformed = true;
         }
         break;

      case R.id.repeat_mode_all:
         if(this.playlist != null)
         {
            this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
            actionPerformed = true;
         }
         break;

      // Share text source, in order: the service's now-playing text and the current item's URL
      // when the service has a track; otherwise describeItem of the playlist's current item;
      // finally the listening_to string with the activity title.
      case R.id.share:
         String description = "";
         if(this.audioService != null && this.audioService.hasTrack())
         {
            String title = this.audioService.getNowPlayingText();
            // The service's no-track placeholder is not shared as a title.
            if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
            {
               description = this.getString(R.string.listening_to, title);
            }
            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null)
            {
               if(currentItem.hasUrl())
               {
                  if(description.length() > 0)
                  {
                     description = description + " ";
                  }
                  description = description + currentItem.uri;
               }
            }
         }
         else if(this.playlist != null && this.playlist.getCurrentIndex() != -1)
         {
            // Used only when the playlist has a current index, -1 meaning none.
            description = this.describeItem(this.playlist.getCurrentItem());
         }
         if(description.length() == 0)
         {
            description = this.getString(R.string.listening_to, this.getString(R.string.Audio305744_activity_title));
         }
         Intent share = new Intent("android.intent.action.SEND");
         share.setType("text/plain");
         share.putExtra("android.intent.extra.TEXT", description);
         this.startActivity(share);
         actionPerformed = true;
         break;

      // Shuffle menu entries apply the mode without a toast, since a null message suppresses it.
      case R.id.shuffle_mode_off:
         ShuffleMode shuffleModeOff = ShuffleMode.SEQUENTIAL;
         this.setShuffleMode(shuffleModeOff, null);
         actionPerformed = false;
         break;

      case R.id.shuffle_mode_on:
         ShuffleMode shuffleModeOn = ShuffleMode.SHUFFLE;
         this.setShuffleMode(shuffleModeOn, null);
         actionPerformed = false;
         break;

      // Stop is sent whenever the service exists, whichever playlist it holds.
      case R.id.stop:
         if(this.audioService != null)
         {
            Intent stop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            ComponentName name = this.startService(stop);
         }
         actionPerformed = true;
         break;

      default:
         actionPerformed = false;
         break;
      }
      boolean result = false;
      if(actionPerformed)
      {
         result = true;
      }
      else
      {
         result = super.onOptionsItemSelected(item);
      }
      return result;
   }

   /**
    * Decodes a context-menu selection: the item id is the track index and the group id is the
    * action. An id of -1 or an unknown group is passed to super.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean actionPerformed = false;
      // onCreateTrackContextMenu stores the track index as the item id of every entry.
      int trackIndex = item.getItemId();
      if(trackIndex != -1)
      {
         actionPerformed = true;
         int itemGroupId = item.getGroupId();
         switch(itemGroupId)
         {
         // Group 6 is track info: storing the item and showing the progress dialog makes
         // onPrepareDialog start the lookup.
         case 6:
            if(this.playlist != null)
            {
               AudioItem track = this.playlist.getItem(trackIndex);
               if(track != null)
               {
                  track.type.isLiveStream();
                  this.trackInfoItem = track;
                  this.showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            break;

         // Setting a sound takes up to two grants in order: system-settings write access first,
         // then storage; the settings step resumes into the storage step through onActivityResult.
         case REQ_SET_RINGTONE:
            if(this.showRingtoneOption)
            {
               if(this.canWriteSettings())
               {
                  int requestCode = REQ_SET_RINGTONE;
                  this.requestSoundPermission(requestCode, trackIndex);
               }
               else
               {
                  int requestCode = REQ_SET_RINGTONE;
                  this.requestSettingsPermission(requestCode, trackIndex);
               }
            }
            break;

         case REQ_SET_NOTIFICATION_SOUND:
            if(this.showNotificationOption)
            {
               if(this.canWriteSettings())
               {
                  int requestCode = REQ_SET_NOTIFICATION_SOUND;
                  this.requestSoundPermission(requestCode, trackIndex);
               }
               else
               {
                  int requestCode = REQ_SET_NOTIFICATION_SOUND;
                  this.requestSettingsPermission(requestCode, trackIndex);
               }
            }
            break;

         case REQ_SET_ALARM_SOUND:
            if(this.showAlarmOption)
            {
               if(this.canWriteSettings())
               {
                  int requestCode = REQ_SET_ALARM_SOUND;
                  this.requestSoundPermission(requestCode, trackIndex);
               }
               else
               {
                  int requestCode = REQ_SET_ALARM_SOUND;
                  this.requestSettingsPermission(requestCode, trackIndex);
               }
            }
            break;

         // Group 4 shares one track's description; a missing playlist or item shows an error toast
         // instead.
         case 4:
            if(this.showShareOption)
            {
               String description = null;
               Intent share = null;
               if(this.playlist != null)
               {
                  AudioItem selectedItem = this.playlist.getItem(trackIndex);
                  if(selectedItem != null)
                  {
                     description = this.describeItem(selectedItem);
                  }
                  else
                  {
                     String errorText = this.getString(R.string.error_could_not_get_selected_item);
                     Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  String errorText = this.getString(R.string.error_no_playlist);
                  Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
               }
               // An empty description falls back to the listening_to string before sharing.
               if(description != null)
               {
                  if(description.length() == 0)
                  {
                     description = this.getString(R.string.listening_to, ColorResolver.resolve(this, this.defaultColor));
                  }
                  share = new Intent("android.intent.action.SEND");
                  share.setType("text/plain");
                  share.putExtra("android.intent.extra.TEXT", description);
                  this.startActivity(share);
               }
            }
            break;

         // Groups 11 and 12 download a cacheable, non-stream track: directly through the bound
         // cache service, or by a DOWNLOAD intent when it is not bound. Group 11 passes true as
         // the last downloadItem argument and as the AUTOPLAY extra; group 12 passes false.
         case 11:
            if(this.playlist != null)
            {
               AudioItem track = this.playlist.getItem(trackIndex);
               if(track != null && track.isCacheable() && !track.type.isLiveStream())
               {
                  if(this.cacheService != null)
                  {
                     String uri = track.uri;
                     this.cacheService.downloadItem(uri, false, true);
                  }
                  else
                  {
                     Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     String uriExtra = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI";
                     String uri = track.uri;
                     intent.putExtra(uriExtra, uri);
                     String autoplayExtra = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY";
                     intent.putExtra(autoplayExtra, true);
                     ComponentName name = this.startService(intent);
                  }
                  analyticsEventName();
                  getActivityTitleForAnalytics();
               }
            }
            break;

         case 12:
            if(this.playlist != null)
            {
               AudioItem track = this.playlist.getItem(trackIndex);
               if(track != null && track.isCacheable() && !track.type.isLiveStream())
               {
                  if(this.cacheService != null)
                  {
                     String uri = track.uri;
                     this.cacheService.downloadItem(uri, false, false);
                  }
                  else
                  {
                     Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     String uriExtra = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI";
                     String uri = track.uri;
                     intent.putExtra(uriExtra, uri);
                     String autoplayExtra = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY";
                     intent.putExtra(autoplayExtra, false);
                     ComponentName name = this.startService(intent);
                  }
               }
            }
            break;

         // Group 13 cancels a download and needs a bound cache service; without one nothing
         // happens.
         case 13:
            if(this.playlist != null && this.cacheService != null)
            {
               AudioItem track = this.playlist.getItem(trackIndex);
               if(track != null)
               {
                  String uri = track.uri;
                  this.cacheService.cancelDownload(uri);
               }
            }
            break;

         // Groups 14 and 15 both play the selected track.
         case 14:
            this.playTrackAt(trackIndex);
            analyticsEventName();
            getActivityTitleForAnalytics();
            break;

         case 15:
            this.playTrackAt(trackIndex);
            analyticsEventName();
            getActivityTitleForAnalytics();
            break;

         // Groups 16 and 17 pause or stop only when the service holds this playlist and the
         // selected track is its current one.
         case 16:
            if(this.audioService != null && this.playlist != null
                  && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))
            {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               Intent pause = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               ComponentName name = this.startService(pause);
            }
            break;

         case 17:
            if(this.audioService != null && this.playlist != null
                  && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))
            {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               Intent stop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               ComponentName name = this.startService(stop);
            }
            break;

         // Group 18 resets a track: when it is the one playing here, the service seeks to 0;
         // either way the cache entry's size is set to 0 if the cache service is bound. The list
         // redraws only when something changed.
         case 18:
            if(this.audioService != null && this.playlist != null)
            {
               boolean success;
               Playlist pl = this.audioService.getPlaylist();
               boolean trackIsPlaying = this.playlist.isSameAs(pl) && this.playlist.isCurrentIndex(trackIndex);
               if(trackIsPlaying)
               {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  this.audioService.seekTo(0);
                  if(this.cacheService != null)
                  {
                     String uri = this.playlist.getUri(trackIndex);
                     this.cacheService.setItemSize(uri, 0);
                  }
                  success = true;
               }
               else if(this.cacheService != null)
               {
                  String uri = this.playlist.getUri(trackIndex);
                  this.cacheService.setItemSize(uri, 0);
                  success = true;
               }
               else
               {
                  success = false;
               }
               if(success)
               {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;

         // Group 19 deletes the cached copy, directly through the bound service or by a DELETE
         // intent.
         case 19:
            if(this.playlist != null)
            {
               AudioItem track = this.playlist.getItem(trackIndex);
               if(track != null)
               {
                  if(this.cacheService != null)
                  {
                     String uri = track.uri;
                     this.cacheService.deleteItem(uri);
                  }
                  else
                  {
                     Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(),
                           AudioCacheService.class);
                     String fromUri = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI";
                     String uri = track.uri;
                     intent.putExtra(fromUri, uri);
                     ComponentName name = this.startService(intent);
                  }
               }
            }
            break;

         default:
            actionPerformed = false;
            break;
         }
      }
      if(!actionPerformed)
      {
         actionPerformed = super.onContextItemSelected(item);
      }
      return actionPerformed;
   }

   /**
    * Colors the control row: -1 takes the active color from the toolbar theme's primary color, any
    * other value is used as is. The inactive color is derived from the themed context's secondary
    * color, falling back to the active color when no toolbar theme resolves.
    */
   private void applyThemeColors(int toolbarSwatchPrimary)
   {
      if(toolbarSwatchPrimary == -1)
      {
         int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(toolbarTheme != 0)
         {
            this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
         }
      }
      else
      {
         this.activeColor = toolbarSwatchPrimary;
      }
      // The fallback keeps inactiveColor defined when the toolbar theme attribute resolves to 0.
      this.inactiveColor = this.activeColor;
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0)
      {
         this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
      }
      ImageView playImage = (ImageView)findViewById(R.id.play);
      if(playImage != null)
      {
         playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
      playImage = (ImageView)findViewById(R.id.pause);
      if(playImage != null)
      {
         playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitle = (TextView)findViewById(R.id.track_title);
      if(trackTitle != null)
      {
         trackTitle.setTextColor(this.activeColor);
      }
      TextView currentTimeText = (TextView)findViewById(R.id.time_current);
      if(currentTimeText != null)
      {
         currentTimeText.setTextColor(this.activeColor);
      }
      playImage = (ImageView)findViewById(R.id.prev);
      if(playImage != null)
      {
         playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
      playImage = (ImageView)findViewById(R.id.next);
      if(playImage != null)
      {
         playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
      // The shuffle and repeat indicators start in the inactive color; the update*Indicator
      // methods switch them once a mode is known.
      playImage = (ImageView)findViewById(R.id.indicator_shuffle);
      if(playImage != null)
      {
         playImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      playImage = (ImageView)findViewById(R.id.indicator_repeat);
      if(playImage != null)
      {
         playImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      TextView durationText = (TextView)findViewById(R.id.time_total);
      if(durationText != null)
      {
         durationText.setTextColor(this.activeColor);
      }
   }

   /**
    * Receives the toolbar swatch; a primary other than -1 becomes the controls background, and the
    * title color becomes the active control color.
    */
   @Override
   protected void onToolbarSwatchReady(int toolbarSwatchPrimary, int toolbarSwatchTitle)
   {
      if(toolbarSwatchPrimary != -1)
      {
         this.toolbarColor = toolbarSwatchPrimary;
         LinearLayout musicControlsBackground = (LinearLayout)findViewById(R.id.music_controls);
         if(musicControlsBackground != null)
         {
            musicControlsBackground.setBackgroundColor(this.toolbarColor);
         }
      }
      // A title swatch of -1 makes applyThemeColors fall back to the theme color.
      this.applyThemeColors(toolbarSwatchTitle);
   }

   /**
    * Attaches the current playlist to the list, creating the adapter on first use, restores the
    * saved scroll position, and on a fresh start with the service bound starts track 0 when the
    * service is stopped or paused on another playlist.
    */
   private void refreshPlaylistAdapter()
   {
      if(this.recyclerView != null)
      {
         // Reusing the existing adapter keeps the view's state; only its playlist is swapped.
         RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
         if(adapter == null)
         {
            int rowLayout = R.layout.audio_list_row_audio305744;
            PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, this.playlist, rowLayout);
            this.recyclerView.setAdapter(newAdapter);
         }
         else
         {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if(playlistAdapter != null)
            {
               playlistAdapter.setPlaylist(this.playlist);
            }
         }
         // getPreferences opens this activity's own preference file, which savePlaylistPosition
         // writes.
         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null)
         {
            // Restore the list position saved in savePlaylistPosition().
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null)
            {
               this.layoutManager.scrollToPosition(firstVisibleItem);
            }
         }
         // Unlike onServiceConnected, a service currently playing another playlist is not
         // interrupted here; only stopped, or paused on another list, leads to track 0.
         if(this.needsInitialLoad && this.playlist != null && this.audioService != null)
         {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            boolean isSameAsPlaying = this.playlist.isSameAs(servicePlaylist);
            if(this.audioService.isStopped() || (this.audioService.isPaused() && !isSameAsPlaying))
            {
               this.playTrackAt(0);
            }
            this.needsInitialLoad = false;
         }
      }
   }

   /**
    * Reads the shuffle mode from the shared preference file, default SEQUENTIAL; the stored value
    * is an enum name written by setShuffleMode and parsed with valueOf.
    */
   private ShuffleMode getShuffleModeSetting()
   {
      ShuffleMode shuffleMode = null;
      SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
      if(prefs != null)
      {
         shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
      }
      if(shuffleMode == null)
      {
         if(this.playlist != null)
         {
            shuffleMode = playlist.shuffleMode;
         }
         else if(this.audioService != null)
         {
            shuffleMode = audioService.getShuffleMode();
         }
         else
         {
            shuffleMode = ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /**
    * Applies a shuffle mode to the local playlist and the service's playlist, redraws the
    * indicator, saves it and optionally toasts the message. Shuffling happens only when switching
    * to SHUFFLE; SEQUENTIAL only changes the field.
    */
   private void setShuffleMode(ShuffleMode shuffleMode, String message)
   {
      // The local list is shuffled first so the service's list can be compared with the new order.
      if(this.playlist != null)
      {
         this.playlist.shuffleMode = shuffleMode;
         if(shuffleMode == ShuffleMode.SHUFFLE)
         {
            this.playlist.shuffle();
         }
      }
      Playlist servicePlaylist = null;
      if(this.audioService != null)
      {
         servicePlaylist = this.audioService.getPlaylist();
      }
      if(servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;
         if(shuffleMode == ShuffleMode.SHUFFLE)
         {
            boolean needsShuffle = true;
            // The service's list is shuffled only when its order differs from the freshly shuffled
            // local one, so a list that already matches keeps that order.
            if(this.playlist != null && servicePlaylist.hasSameOrder(this.playlist))
            {
               needsShuffle = false;
            }
            if(needsShuffle)
            {
               servicePlaylist.shuffle();
            }
         }
      }
      // The indicator is updated from the requested mode, not read back from a playlist.
      this.updateShuffleIndicator(shuffleMode);
      SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
      if(prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit() writes synchronously, so the next getShuffleModeSetting sees the new value.
            editor.commit();
         }
      }
      if(message != null && message.length() > 0)
      {
         this.showToast(message);
      }
   }

   /**
    * Reads the repeat mode from the same preference file as the shuffle mode, default OFF, stored
    * as the enum name.
    */
   private RepeatMode getRepeatModeSetting()
   {
      RepeatMode repeatMode = null;
      SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
      if(prefs != null)
      {
         repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
      }
      if(repeatMode == null)
      {
         if(this.playlist != null)
         {
            repeatMode = playlist.repeatMode;
         }
         else if(this.audioService != null)
         {
            repeatMode = audioService.getRepeatMode();
         }
         else
         {
            repeatMode = RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   /**
    * Sets the repeat mode on the service through its setter and on the local playlist field, then
    * redraws, saves and optionally toasts.
    */
   private void setRepeatMode(RepeatMode repeatMode, String message)
   {
      if(this.audioService != null)
      {
         this.audioService.setRepeatMode(repeatMode);
      }
      if(this.playlist != null)
      {
         this.playlist.repeatMode = repeatMode;
      }
      this.updateRepeatIndicator(repeatMode);
      SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
      if(prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if(message != null && message.length() > 0)
      {
         this.showToast(message);
      }
   }

   /**
    * Reuses one Toast, so quick successive toggles replace its text instead of queueing a toast
    * per press; empty or null messages show nothing.
    */
   private void showToast(String message)
   {
      if(message != null && message.length() > 0)
      {
         if(this.toast == null)
         {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if(this.toast != null)
         {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   /**
    * Only the color shows the shuffle state; SHUFFLE keeps the current icon and recolors it
    * active, while the other cases reset the icon and use the inactive color.
    */
   private void updateShuffleIndicator(ShuffleMode shuffleMode)
   {
      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if(shuffleIndicator != null)
      {
         switch(shuffleMode)
         {
         case SEQUENTIAL:
            Resources res = this.getResources();
            int shuffle_black_24dp = R.drawable.ic_shuffle_black_24dp;
            Drawable drawable = res.getDrawable(shuffle_black_24dp);
            shuffleIndicator.setImageDrawable(drawable);
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            res = this.getResources();
            shuffle_black_24dp = R.drawable.ic_shuffle_black_24dp;
            drawable = res.getDrawable(shuffle_black_24dp);
            shuffleIndicator.setImageDrawable(drawable);
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }

   /**
    * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon,
    * active and inactive respectively.
    */
   private void updateRepeatIndicator(RepeatMode repeatMode)
   {
      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
      if(repeatIndicator != null)
      {
         Drawable drawable = null;
         switch(repeatMode)
         {
         case OFF:
            drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
            repeatIndicator.setImageDrawable(drawable);
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            Resources res = this.getResources();
            int repeat_one_black_24dp = R.drawable.ic_repeat_one_black_24dp;
            drawable = res.getDrawable(repeat_one_black_24dp);
            repeatIndicator.setImageDrawable(drawable);
            repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
            repeatIndicator.setImageDrawable(drawable);
            repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
            repeatIndicator.setImageDrawable(drawable);
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }
   }

   /**
    * Expands the refresh action as a progress indicator if the menu item exists; otherwise records
    * the request in startProgressPending for onCreateOptionsMenu.
    */
   private void showRefreshIndicator()
   {
      if(this.refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.startProgressPending = false;
      }
      else
      {
         this.startProgressPending = true;
      }
   }

   /**
    * Collapses the refresh action if present and always clears the pending request.
    */
   void hideRefreshIndicator()
   {
      if(this.refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }
      this.startProgressPending = false;
   }

   /**
    * Asks the playlist manager to expand the track resource arrays. The template playlist is built
    * without addTracks, carrying only id, source, modes and owner, and is handed to the manager
    * statically; the arrays travel as resource ids. The result arrives as PLAYLIST_EXPANDED, and
    * the manager saves the file afterwards.
    */
   private void expandPlaylist()
   {
      Context content = getApplicationContext();
      Intent expandIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager.action.EXPAND", null, content, Audio305744_PlaylistManager.class);
      PlaylistExpander pe = new PlaylistExpander(this);
      pe.playlistId = "Audio305744/playlist_788346_504518_305744";
      pe.source = PlaylistSource.AUTOMATIC;
      pe.shuffleMode = this.getShuffleModeSetting();
      pe.repeatMode = this.getRepeatModeSetting();
      pe.ownerClassName = this.getClass().getName();
      Playlist tempPlaylist = pe.build();
      // The intent carries no playlist, so the manager reads the template through this static
      // setter; it must be set before the service is started.
      Audio305744_PlaylistManager.setCurrentPlaylist(tempPlaylist);
      String filesExtra = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
      expandIntent.putExtra(filesExtra, R.array.Audio305744_track_files);
      String titlesExtra = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
      expandIntent.putExtra(titlesExtra, R.array.Audio305744_track_titles);
      String descriptionsExtra = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
      expandIntent.putExtra(descriptionsExtra, R.array.Audio305744_track_descriptions);
      String typesExtra = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
      expandIntent.putExtra(typesExtra, R.array.Audio305744_track_types);
      String filenameExtra = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
      expandIntent.putExtra(filenameExtra, "Audio305744_playlist.json");
      String saveExtra = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
      expandIntent.putExtra(saveExtra, true);
      ComponentName name = this.startService(expandIntent);
      // The indicator stays up until PlaylistManagerReceiver handles the expanded or error
      // broadcast.
      this.showRefreshIndicator();
   }

   // Hands the given playlist to the audio service, carrying over the current track when the service already plays the same list.
   private void syncWithServicePlaylist(Playlist newPlaylist)
   {
      // Hands newPlaylist to the service. When the service already holds a list that does not
      // match but isSameAs the new one, the service's current track is carried into the new list;
      // a different list in the service returns early and is left alone. The service's playback
      // state is copied before the hand-off.
      if(this.audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null)
         {
            // Static preparation runs before the playlists are compared.
            Playlist.prepare();
            // Callers assign newPlaylist to this.playlist before calling, so this compares the
            // service's list with the new one.
            if(!servicePlaylist.matches(this.playlist))
            {
               if(!servicePlaylist.isSameAs(newPlaylist))
               {
                  return;
               }
               // The service's own index is trusted only when its item is the one the service
               // reports as current.
               int index = servicePlaylist.getCurrentIndex();
               // Example: service index -1 with a current item of uri "u" that sits at position 5
               // in the new list gives index 5; an item found by neither indexOf nor indexOfUri
               // leaves -1.
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
               {
                  AudioItem item = this.audioService.getCurrentItem();
                  if(item != null)
                  {
                     index = newPlaylist.indexOf(item);
                     if(index == -1)
                     {
                        index = newPlaylist.indexOfUri(item.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }
               // An index that is not valid for the new list leaves its current index unchanged.
               if(newPlaylist.isValidIndex(index))
               {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // Copying the state lets the adapter show the current track as playing or paused in
            // the new list.
            newPlaylist.playbackState = this.audioService.getState();
         }
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }
   }

   /**
    * Validates and sends a request to make a track the ringtone (type 1), notification sound (2)
    * or alarm sound (4). External storage must be mounted, the track must exist and not be a live
    * stream, and a ringtone also needs telephony; each failure shows a toast naming the reason.
    */
   private void setAsSound(int trackIndex, int type)
   {
      String state = Environment.getExternalStorageState();
      // "mounted" is the value of Environment.MEDIA_MOUNTED.
      if("mounted".equals(state))
      {
         final Playlist deviceOrCacheServerPlaylist = this.playlist;
         if(deviceOrCacheServerPlaylist != null)
         {
            AudioItem selectedItem = null;
            if(deviceOrCacheServerPlaylist.isValidIndex(trackIndex))
            {
               selectedItem = deviceOrCacheServerPlaylist.getItem(trackIndex);
            }
            if(selectedItem != null)
            {
               if(selectedItem.type.isLiveStream())
               {
                  String text = this.getString(R.string.unable_to_set_live_stream,
                        this.getSoundTypeName(type));
                  Toast.makeText(this, text, Toast.LENGTH_LONG).show();
               }
               else if(!this.hasTelephony() && type == 1)
               {
                  // A ringtone on a device without telephony is refused with its own message;
                  // notification and alarm sounds are still allowed.
                  String text = this.getString(R.string.unable_to_set_ringtone_on_wifi);
                  Toast.makeText(this, text, Toast.LENGTH_LONG).show();
               }
               else
               {
                  // The item, the playlist folder and the type go to SetRingtoneService, which
                  // works out the file from them; its results are broadcast to
                  // SetRingtoneReceiver.
                  Intent setRingtone = new Intent(this, SetRingtoneService.class);
                  String extraItem = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM";
                  setRingtone.putExtra(extraItem, selectedItem);
                  String extraFolder = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER";
                  String playlistFolder = deviceOrCacheServerPlaylist.folder;
                  setRingtone.putExtra(extraFolder,  playlistFolder);
                  String extraType = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE";
                  setRingtone.putExtra(extraType, type);
                  ComponentName name = this.startService(setRingtone);
               }
            }
            else
            {
               String text = this.getString(R.string.error_could_not_get_selected_item);
               Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            String text = this.getString(R.string.error_no_playlist);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         String text = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type));
         Toast.makeText(this, text, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Saves the first fully visible row, the playlist's playback state name and its current index
    * to this activity's preferences.
    */
   private void savePlaylistPosition()
   {
      if(this.layoutManager != null)
      {
         // -1 means no row is fully visible, which is stored as 0 so refreshPlaylistAdapter
         // scrolls to the top.
         int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisibleItem == -1)
         {
            firstVisibleItem = 0;
         }
         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
               editor.putInt("listIndex", firstVisibleItem);
               if(this.playlist != null)
               {
                  // The state and index are written only when a playlist exists; the list position
                  // is written either way.
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Hands the current playlist to the manager statically, then starts its SAVE action for the
    * playlist JSON file.
    */
   private void savePlaylistToFile()
   {
      Intent saveIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager.action.SAVE", null, this, Audio305744_PlaylistManager.class);
      String filenameExtra = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
      saveIntent.putExtra(filenameExtra, "Audio305744_playlist.json");
      Audio305744_PlaylistManager.setCurrentPlaylist(this.playlist);
      ComponentName name = this.startService(saveIntent);
   }

   /**
    * Looks the seek bar up again on each call because onStop clears the reference. With the
    * service holding this playlist it enables the bar, sets range, position, times and title from
    * the current track, starts the one-second poll while playing, and installs the drag listener;
    * otherwise the bar is disabled.
    */
   private void updateSeekBar()
   {
      this.seekBar = (SeekBar)findViewById(R.id.seekbar);
      if(this.seekBar != null)
      {
         if(this.audioService != null && this.isPlaylistPlayingHere())
         {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack())
            {
               int duration = this.audioService.getDuration();
               // Progress and max share the service's position units, which TimeFormatter turns
               // into text.
               this.seekBar.setMax(duration);
               // The title is taken from the service only when the title view reference was
               // cleared, as onStop and playTrackAt do.
               if(this.trackTitleView == null)
               {
                  String title = this.audioService.getNowPlayingText();
                  this.setTrackTitle(title);
               }
               int position = this.audioService.getPosition();
               if(position != -1)
               {
                  this.seekBar.setProgress(position);
                  this.setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  this.seekBar.setProgress(0);
                  this.setCurrentTimeText("0:00");
               }
               int totalDuration = this.audioService.getDuration();
               if(totalDuration != -1)
               {
                  this.setTotalTimeText(TimeFormatter.format(totalDuration));
               }
               else
               {
                  this.setTotalTimeText("0:00");
               }
               // Starts the progressUpdater loop, which re-posts itself while playing.
               if(this.audioService.isPlaying())
               {
                  boolean postResult = this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            }
            else
            {
               this.seekBar.setProgress(0);
            }
            SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // Only user drags seek; programmatic setProgress calls from the poll and
                  // broadcasts also arrive here but are skipped.
                  if(fromUser)
                  {
                     if(audioService != null)
                     {
                        if(isPlaylistPlayingHere())
                        {
                           audioService.seekTo(progress);
                        }
                        // The time label follows the drag even when the service holds another
                        // playlist and no seek is sent.
                        setCurrentTimeText(TimeFormatter.format(progress));
                     }
                  }
               }
               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) { }
               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) { }
            };
            this.seekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
            boolean playing = this.audioService.isPlaying();
            this.updatePlayPauseButtons(playing);
         }
         else
         {
            // A disabled bar keeps its listener and progress but ignores touches.
            this.seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Shows exactly one of play and pause; pause only while playing this screen's playlist, so
    * another playlist's playback shows play here.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      boolean playing = isPlaying && this.isPlaylistPlayingHere();
      if(this.playButton == null)
      {
         this.playButton = (ImageButton)findViewById(R.id.play);
      }
      if(this.playButton != null)
      {
         if(playing)
         {
            this.playButton.setVisibility(View.GONE);
         }
         else
         {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }
      if(this.pauseButton == null)
      {
         this.pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if(this.pauseButton != null)
      {
         if(playing)
         {
            this.pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Maps the sound type number to its display name; only 1, 2 and 4 are accepted.
    */
   private String getSoundTypeName(int type)
   {
      String name = null;
      switch(type)
      {
      case 1:
         name = this.getString(R.string.ringtone);
         break;
      case 2:
         name = this.getString(R.string.notification_sound);
         break;
      case 4:
         name = this.getString(R.string.alarm_sound);
         break;
      default:
         // Any other type is a programming error and throws.
         throw new IllegalArgumentException("Invalid type: " + type);
      }
      return name;
   }

   /**
    * Makes trackIndex current in the local playlist, then, if the adapter has an item there and
    * the service exists, hands over the playlist and sends a play intent for that index. Without a
    * service or adapter item only the local index moves.
    */
   private void playTrackAt(int trackIndex)
   {
      if(this.playlist != null)
      {
         this.playlist.setCurrentIndex(trackIndex);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem track = null;
      if(adapter != null)
      {
         track = adapter.getItem(trackIndex);
      }
      // The track is read from the adapter, so it reflects the playlist the adapter currently
      // draws.
      if(track != null && this.audioService != null)
      {
         this.audioService.setPlaylist(playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoPlay(false);
         Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         String extra = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX";
         play.putExtra(extra, trackIndex);
         ComponentName name = this.startService(play);
         // Clearing the view reference makes updateSeekBar refresh the title for the new track.
         this.trackTitleView = null;
         // Binding with the play intent covers a service connection lost since onStart; otherwise
         // the seek bar is refreshed at once.
         if(!this.serviceBound)
         {
            this.serviceBindRequested = true;
            ServiceConnection sc = this.playerConnection;
            boolean bindResult = this.bindService(play, sc, Context.BIND_AUTO_CREATE);
         }
         else
         {
            this.updateSeekBar();
         }
      }
   }

   /**
    * The three setters below find their view lazily on first use and do nothing while the view is
    * missing.
    */
   private void setTotalTimeText(String text)
   {
      if(this.totalTimeView == null)
      {
         this.totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if(this.totalTimeView != null)
      {
         this.totalTimeView.setText(text);
      }
   }

   private void setCurrentTimeText(String text)
   {
      if(this.currentTimeView == null)
      {
         this.currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if(this.currentTimeView != null)
      {
         this.currentTimeView.setText(text);
      }
   }

   private void setTrackTitle(String text)
   {
      // statusText is stored before the view lookup so the text is kept for saving even when no
      // title view exists.
      this.statusText = text;
      if(this.trackTitleView == null)
      {
         this.trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if(this.trackTitleView != null)
      {
         this.trackTitleView.setText(text);
      }
   }

   /**
    * Background pass that reconciles cache entries with this playlist and current playback: it
    * clears completion marks whose files are not kept, starts queued downloads, stops stale
    * playing or streaming marks, and marks the current track. Returns whether anything changed,
    * and onPostExecute redraws the list if so.
    */
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Must be assigned before execute, since doInBackground dereferences it without a check.
       */
      Audio305744 activity;

      /**
       * Runs off the main thread and reads the activity's playlist and services directly; each
       * loop checks isCancelled per item and stops early when cancelled.
       */
      @Override
      protected final Object doInBackground(Object[] objects)
      {
         boolean changed = false;
         if(this.activity.playlist != null && this.activity.cacheService != null)
         {
            // When caching is disabled, every complete entry is reset below whether or not its
            // file exists.
            boolean deleteUnused = CachePreferences.isCacheEnabled();
            boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
            // With a service, the full reconciliation runs; without one, only the completion check
            // in the else branch.
            if(this.activity.audioService != null)
            {
               Playlist pl = this.activity.audioService.getPlaylist();
               // When the service plays another playlist, the current item is AudioItem.empty(),
               // so no track here counts as current.
               boolean isPlaylistPlaying = this.activity.playlist.isSameAs(pl);
               AudioItem currentItem = isPlaylistPlaying ? this.activity.audioService.getCurrentItem()
                     : AudioItem.empty();
               int count = this.activity.playlist.size();
               for(int i = 0; i < count; ++i)
               {
                  boolean cancelled = this.isCancelled();
                  if(!cancelled)
                  {
                     AudioItem item = this.activity.playlist.getItem(i);
                     if(item != null)
                     {
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        boolean containsItem = this.activity.cacheService.containsItem(uri);
                        if(containsItem)
                        {
                           CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                           boolean isComplete = cacheItem.complete;
                           // Example: a complete entry with caching enabled but no file on disk,
                           // or with caching disabled, is reset to incomplete; a complete entry
                           // with caching enabled and its file present is kept.
                           if(isComplete && !(deleteUnused && this.activity.cachedFileExists(uri)))
                           {
                              this.activity.cacheService.setItemComplete(uri, false);
                              changed = true;
                           }
                           CacheState status = cacheItem.state;
                           // Queued entries start downloading only with auto-download on, and only
                           // for cacheable, non-stream tracks.
                           if(downloadQueued && status == CacheState.QUEUED)
                           {
                              if(item.isCacheable() && !item.type.isLiveStream())
                              {
                                 this.activity.cacheService.downloadItem(item.uri, false, false);
                              }
                           }
                           else if((status == CacheState.PLAYING || status == CacheState.STREAMING)
                                 && (!isPlaylistPlaying || !isCurrentTrack))
                           {
                              // A playing or streaming mark on a track that is not the current one
                              // of this playlist is stale and becomes STOPPED.
                              this.activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
                              changed = true;
                           }
                        }
                        // The current track's mark follows the service: STREAMING or PLAYING while
                        // it plays, PAUSED while paused, untouched when stopped.
                        if(isPlaylistPlaying && isCurrentTrack)
                        {
                           if(this.activity.audioService.isPlaying())
                           {
                              if(this.activity.audioService.isStreaming())
                              {
                                 this.activity.cacheService.setItemStatus(uri, CacheState.STREAMING);
                                 changed = true;
                              }
                              else
                              {
                                 this.activity.cacheService.setItemStatus(uri, CacheState.PLAYING);
                                 changed = true;
                              }
                           }
                           else if(this.activity.audioService.isPaused())
                           {
                              this.activity.cacheService.setItemStatus(uri, CacheState.PAUSED);
                              changed = true;
                           }
                        }
                     }
                  }
                  else
                  {
                     break;
                  }
               }
            }
            else
            {
               // Same completion check as above, for when no audio service is connected.
               int count = this.activity.playlist.size();
               for(int i = 0; i < count; ++i)
               {
                  boolean cancelled = this.isCancelled();
                  if(!cancelled)
                  {
                     AudioItem item = this.activity.playlist.getItem(i);
                     if(item != null)
                     {
                        String uri = item.uri;
                        if(this.activity.cacheService.containsItem(uri)
                              && this.activity.cacheService.getCacheItem(uri).complete
                              && !(deleteUnused && this.activity.cachedFileExists(uri)))
                        {
                           this.activity.cacheService.setItemComplete(uri, false);
                           changed = true;
                        }
                     }
                  }
                  else
                  {
                     break;
                  }
               }
            }
         }
         else
         {
            if(this.activity.playlist != null)
            {
               AudioCacheService service = this.activity.cacheService;
            }
         }
         // The Boolean result is unboxed in onPostExecute.
         Object result = new Boolean(changed);
         return result;
      }

      @Override
      protected final void onPostExecute(Object cacheChanged)
      {
         Boolean changed = (Boolean)cacheChanged;
         // A cancelled task skips the redraw even if its pass reported changes.
         if(!this.isCancelled() && changed && this.activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled() { }
   }

   /**
    * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's
    * current playlist, apply the saved modes, sync it with the service, refresh the adapter and
    * indicators, and re-hand it to the service when the service had no list or the same one.
    * LOADED also saves the file and refreshes the seek bar; NOT_LOADED triggers expansion; an
    * expanding error hides the indicator.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if(!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
               // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
               expandPlaylist();
            }
            else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
               // Computed before playlist is replaced, so it compares the service's list with the
               // old one; a service with no playlist also counts. Without a service it stays
               // false, which guards the service calls further down.
               boolean isPlaying = false;
               if(audioService != null)
               {
                  Playlist pl = audioService.getPlaylist();
                  isPlaying = (pl == null || pl.isSameAs(playlist));
               }
               RepeatMode repeatMode = getRepeatModeSetting();
               ShuffleMode shuffleMode = getShuffleModeSetting();
               // The manager exposes its result statically; a null result leaves the current
               // playlist in place, but the indicator is still hidden.
               Playlist tempPlaylist = Audio305744_PlaylistManager.getCurrentPlaylist();
               if(tempPlaylist != null)
               {
                  playlist = tempPlaylist;
                  playlist.repeatMode = repeatMode;
                  playlist.shuffleMode = shuffleMode;
                  // syncWithServicePlaylist expects playlist to already hold the new list, which
                  // the assignment above ensures.
                  syncWithServicePlaylist(playlist);
                  refreshPlaylistAdapter();
                  updateShuffleIndicator(getShuffleModeSetting());
                  updateRepeatIndicator(getRepeatModeSetting());
                  // A service that followed this screen's list keeps doing so with the new
                  // instance.
                  if(isPlaying)
                  {
                     audioService.setPlaylist(playlist);
                     audioService.startIndex = 0;
                  }
               }
               hideRefreshIndicator();
            }
            else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager.broadcast.ERROR".equals(action))
            {
               String statusStr = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
               if(statusStr != null)
               {
                  // valueOf throws for a status name the enum does not define.
                  PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                  switch(status)
                  {
                  case ERROR_EXPANDING:
                     hideRefreshIndicator();
                     break;
                  default:
                     break;
                  }
               }
            }
         }
         else
         {
            // Same order as the expanded case: the old playlist is compared with the service's
            // before being replaced.
            boolean isPlaying = false;
            if(audioService != null)
            {
               Playlist pl = audioService.getPlaylist();
               isPlaying = (pl == null || pl.isSameAs(playlist));
            }
            RepeatMode repeatMode = getRepeatModeSetting();
            ShuffleMode shuffleMode = getShuffleModeSetting();
            Playlist tempPlaylist = Audio305744_PlaylistManager.getCurrentPlaylist();
            if(tempPlaylist != null)
            {
               playlist = tempPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncWithServicePlaylist(playlist);
               refreshPlaylistAdapter();
               updateShuffleIndicator(getShuffleModeSetting());
               updateRepeatIndicator(getRepeatModeSetting());
               // A loaded playlist is written back through the manager after its modes are
               // applied.
               savePlaylistToFile();
               if(isPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               // With the new instance in the service, the seek bar and buttons can reflect the
               // current track, and a paused track resumes blinking.
               updateSeekBar();
               if(audioService != null && isPlaylistPlayingHere())
               {
                  PlaybackState playerState = audioService.getState();
                  if(playerState == AudioService.PlaybackState.Paused && blinkRunner != null)
                  {
                     blinkRunner.start();
                  }
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if(!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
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
    * Mirrors AudioService broadcasts in the controls, but only while the service holds this
    * screen's playlist; broadcasts about another playlist are ignored entirely.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String intentAction = intent.getAction();
         if(isPlaylistPlayingHere())
         {
            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(intentAction))
            {
               String stateString = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
               int playerTypeValue = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
               // The STATE extra carries a PlaybackState name, parsed with valueOf.
               PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
               switch(playbackState)
               {
               // Preparing counts as playing for the buttons, resets progress to 0:00 and stops
               // any pause blinking.
               case Preparing:
                  if(audioService != null)
                  {
                     String title = audioService.getNowPlayingText();
                     setTrackTitle(title);
                  }
                  updatePlayPauseButtons(true);
                  if(blinkRunner != null && currentTimeView != null)
                  {
                     blinkRunner.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if(seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               // The seek bar may have been cleared by onStop, so it is looked up again before
               // being reset.
               case Stopped:
                  if(seekBar == null)
                  {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if(seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if(blinkRunner != null && currentTimeView != null)
                  {
                     blinkRunner.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  // A stop clears the title unless it already shows the no-track text.
                  if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               // updateSeekBar restarts the one-second poll for the resumed or new track.
               case Playing:
                  updateSeekBar();
                  updatePlayPauseButtons(true);
                  if(blinkRunner != null && currentTimeView != null)
                  {
                     blinkRunner.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               // Pausing starts the blinking time label; the other states stop it.
               case Paused:
                  updatePlayPauseButtons(false);
                  if(blinkRunner != null)
                  {
                     blinkRunner.start();
                  }
                  break;
               default:
                  break;
               }
               // Every state change redraws the list so the current row shows the new state.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(intentAction))
            {
               // Position broadcasts update the bar and label directly, in the same units as the
               // poll.
               if(seekBar != null)
               {
                  int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  String timeString = TimeFormatter.format(position);
                  setCurrentTimeText(timeString);
               }
            }
            else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
               // An empty now-playing text shows the no-track text; while the service is stopped,
               // other text is replaced with an empty title unless the no-track text is already
               // showing.
               String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
               if(nowPlayingText == null || nowPlayingText.length() == 0)
               {
                  nowPlayingText = getString(R.string.no_track);
               }
               else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
                     && !statusText.equals(getString(R.string.no_track)))
               {
                  nowPlayingText = "";
               }
               setTrackTitle(nowPlayingText);
            }
            else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(intentAction))
            {
            }
            else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(intentAction))
            {
               // Errors from the service replace the title line; a broadcast without a message
               // changes nothing.
               String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
               if(errorMessage != null)
               {
                  setTrackTitle(errorMessage);
               }
            }
         }
      }
   }
}
