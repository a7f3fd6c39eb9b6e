/*
 * Runs an audio playlist screen. It builds or loads a list of tracks, shows them in a
 * RecyclerView, and passes playback to a bound AudioService, then mirrors that service's state in
 * a seek bar, time labels, play/pause buttons and shuffle/repeat indicators. onStart binds the
 * audio and cache services and registers three broadcast receivers, and onStop unbinds and
 * unregisters them, so service-dependent work happens between those two calls. A playlist either
 * comes from resource arrays in onCreate or arrives through Audio305452_PlaylistManager
 * broadcasts; both paths end in refreshList and, once the service is bound, a handoff to it.
 * Shuffle and repeat choices are stored in shared preferences, and per-track context-menu actions
 * lead to ringtone setting behind permission checks, cache operations, sharing, or a track-info
 * dialog filled by background tasks.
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
 * The activity implements the click, item-click and context-menu listener interfaces itself, so
 * the control buttons and the PlaylistAdapter rows all call back into this one object and share
 * its playlist and service fields.
 */
public class Audio305452 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
   private static boolean sInitialized = true;
   /**
    * Shared by every instance of this screen; isParentReachable asks it about the "material"
    * parent.
    */
   private static ParentChecker parentChecker = new ParentChecker();
   private int toolbarColor;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshItem;
   /**
    * Set when refresh progress is requested before the options menu has created refreshItem;
    * onCreateOptionsMenu replays the request once the item exists. It is saved and restored across
    * recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether the refresh action stays in the options menu; it is true only for expandable
    * playlists.
    */
   private boolean needRefreshAction;
   private Playlist playlist;
   /**
    * True only when onCreate ran without saved state. Whichever runs first with a bound service,
    * onServiceConnected or refreshList, may start track 0 and then clears it.
    */
   private boolean initialLoad;
   /**
    * True when the resource track lists need expanding by the playlist manager service rather than
    * being built directly in onCreate.
    */
   private boolean playlistExpandable;
   private boolean retainingInstance;
   /**
    * Mirrors the last text given to setTrackTitle, so it can be saved across recreation and
    * compared with the no_track placeholder in the receiver.
    */
   private String statusText;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * -1 marks the colour as not yet resolved; onCreate fills it from ColorResolver.
    */
   int defaultColor = -1;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   private CacheLoader cacheLoader;
   /**
    * Holds a ringtone request while permissions are pending: pendingType is the file type 1, 2 or
    * 3 (also used as the permission request code) and pendingPosition the playlist index. -1 in
    * either means nothing is pending.
    */
   private int pendingType = -1;
   private int pendingPosition = -1;
   private Audio305452.CacheStateTask cacheStateTask;
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * Both colours are overwritten by applyThemeColors, which onCreate calls, before the indicators
    * are tinted with them.
    */
   private int accentColor = -536870913;
   private int normalColor = -536870913;
   /**
    * serviceBound turns true only inside onServiceConnected; bindRequested covers the gap between
    * bindService and that callback, so onStop unbinds even if the connection never arrived.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * These flags gate both which context-menu entries are added and whether the matching context
    * actions run.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareInActionBar = true;
   /**
    * Phase of the paused-time blink: the blinker runnable shows or hides currentTimeView according
    * to this value and then flips it.
    */
   private boolean blinkVisible = false;
   /**
    * Created when the activity object is constructed, so runnables posted here run on the main
    * thread even when track-info callbacks arrive from elsewhere.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   private SetRingtoneReceiver ringtoneReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private ServiceConnection audioConnection;
   private ServiceConnection cacheConnection;
   /**
    * Started while playback is paused and stopped on any other state, making the current-time
    * label flash.
    */
   private BlinkTimer blinker;
   /**
    * Self-rescheduling seek-bar refresher; see its body in the constructor.
    */
   private Runnable progressUpdater;
   private View trackInfoView;
   /**
    * Track-info dialog contents. They are kept in fields rather than in the dialog so
    * onSaveInstanceState can store them and the dialog can be refilled after rotation.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info lookup is in progress; non-null after a restore means a lookup was pending.
    */
   AudioItem trackInfoItem;
   TrackInfoTask trackInfoTask;
   /**
    * URI of the last live stream whose metadata lookup returned nothing, so repeat requests for
    * that same stream skip the network. volatile because it is read by code that may run off the
    * main thread.
    */
   volatile String lastBadHtml;
   /**
    * True while the track-info dialog should be visible; it is cleared by the dialog's OK and
    * cancel handlers.
    */
   boolean showingTrackInfo;

   /**
    * The service connections, blinker and progress updater are built here, so they already exist
    * when onStart binds and when updateSeekBar first posts the updater.
    */
   public Audio305452() {
      this.audioConnection = new ServiceConnection() {
         public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service instance is taken from its
            // serviceReference.
            Audio305452.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            Audio305452.this.serviceBound = true;
            Audio305452.this.updateSeekBar();
            // Reconnecting while the service is paused restarts the blinking time label, matching
            // what the Paused broadcast would do.
            if(Audio305452.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio305452.this.blinker != null) {
               Audio305452.this.blinker.start();
            }

            // Both playlists are needed for the handoff; without a local playlist the service
            // keeps whatever it already has.
            if(Audio305452.this.playlist != null && Audio305452.this.audioService != null) {
               Playlist servicePlaylist = Audio305452.this.audioService.getPlaylist();
               if(servicePlaylist != null && servicePlaylist.size() != 0) {
                  // When the service already plays an equivalent playlist, the activity adopts the
                  // service's instance so the list shows the service's current index and playback
                  // state instead of a fresh copy.
                  if(Audio305452.this.playlist.isSameAs(servicePlaylist)) {
                     Audio305452.this.playlist = servicePlaylist;
                     // startIndex 0 and autoplay off make sure that handing over a playlist does
                     // not by itself start playback.
                     Audio305452.this.audioService.startIndex = 0;
                     Audio305452.this.audioService.setAutoPlay(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)Audio305452.this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  // The service has no playlist or an empty one, so it receives this screen's
                  // playlist, again without autoplay.
                  Audio305452.this.audioService.setPlaylist(Audio305452.this.playlist);
                  Audio305452.this.audioService.startIndex = 0;
                  Audio305452.this.audioService.setAutoPlay(false);
               }

               // Only a fresh create, not a recreate after rotation, starts track 0 automatically.
               // The flag is then cleared so the bind cannot repeat it.
               // As in refreshList, a service playing or paused on this same playlist is left alone.
               if(Audio305452.this.initialLoad) {
                  if(Audio305452.this.audioService.isStopped() || !Audio305452.this.playlist.isSameAs(Audio305452.this.audioService.getPlaylist())) {
                     Audio305452.this.playTrackAt(0);
                  }
                  Audio305452.this.initialLoad = false;
               }
            }

            // The indicators follow the saved preferences rather than the service, so they show
            // the user's last choice even before any playlist exists.
            Audio305452.this.updateShuffleIndicator(Audio305452.this.getSavedShuffleMode());
            Audio305452.this.updateRepeatIndicator(Audio305452.this.getSavedRepeatMode());
         }

         public final void onServiceDisconnected(ComponentName className) {
            Audio305452.this.serviceBound = false;
         }
      };
      this.cacheConnection = new ServiceConnection() {
         public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio305452.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            Audio305452.this.cacheBound = true;
            // Each screen keeps its own cache index file; switching on connect points the shared
            // cache service at this screen's file.
            Audio305452.this.audioCacheService.switchCache("Audio305452_cache.dat");
         }

         public final void onServiceDisconnected(ComponentName className) {
            // Clearing the service and loader references makes cache actions fall back to sending
            // intents until a new connection arrives.
            Audio305452.this.cacheBound = false;
            Audio305452.this.audioCacheService = null;
            Audio305452.this.cacheLoader = null;
         }
      };
      // Each tick flips the current-time label between VISIBLE and INVISIBLE. INVISIBLE
      // keeps the label's space, so the layout does not jump while it blinks.
      this.blinker = new BlinkTimer(new Runnable() {
         public final void run() {
            // Example: blinkVisible false hides the label and sets nextVisible true; the next tick
            // shows it and resets the flag to false.
            boolean nextVisible = false;
            if(Audio305452.this.currentTimeView != null) {
               if(Audio305452.this.blinkVisible) {
                  Audio305452.this.currentTimeView.setVisibility(View.VISIBLE);
               } else {
                  Audio305452.this.currentTimeView.setVisibility(View.INVISIBLE);
               }

               if(!Audio305452.this.blinkVisible) {
                  nextVisible = true;
               }

               Audio305452.this.blinkVisible = nextVisible;
            }

         }
      });
      // Runs once a second only while the service reports playing; once playback stops it does not
      // repost itself, and updateSeekBar starts it again.
      this.progressUpdater = new Runnable() {
         public final void run() {
            if(Audio305452.this.audioService != null && Audio305452.this.seekBar != null) {
               int position = Audio305452.this.audioService.getPosition();
               // The service reports -1 when it has no position; the label then shows 0:00.
               if(position != -1) {
                  Audio305452.this.seekBar.setProgress(position);
                  Audio305452.this.setCurrentTime(TimeFormatter.format(position));
               } else {
                  Audio305452.this.seekBar.setProgress(position);
                  Audio305452.this.setCurrentTime("0:00");
               }

               if(Audio305452.this.audioService.isPlaying()) {
                  // Posting through the seek bar ties the callback to that view's message queue.
                  Audio305452.this.seekBar.postDelayed(Audio305452.this.progressUpdater, 1000L);
               }
            }
         }
      };
   }

   /**
    * Builds the share sentence for a track. Example: title "Track 1", album "A", no artist, year
    * "2000", with a URL gives "Track 1 (A, 2000) " followed by the uri, wrapped in the
    * listening_to string. An item without a title falls back to its uri alone.
    */
   private String describeItem(AudioItem item) {
      String trackName = "";
      if(item != null) {
         if(item.title != null && item.title.length() > 0) {
            trackName = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The parenthesis is added only if at least one of album, artist or year is non-empty,
            // and commas go only between present parts.
            if(hasAlbum || hasArtist || hasYear) {
               trackName = trackName + " (";
               if(hasAlbum) {
                  trackName = trackName + album;
                  if(hasArtist) {
                     trackName = trackName + ", " + artist;
                  }

                  if(hasYear) {
                     trackName = trackName + ", " + year;
                  }
               } else if(hasArtist) {
                  trackName = trackName + artist;
                  if(hasYear) {
                     trackName = trackName + ", " + year;
                  }
               } else if(hasYear) {
                  trackName = trackName + year;
               }

               trackName = trackName + ")";
            }

            // A URL is appended only for items that hasUrl reports, separated by one space.
            if(item.hasUrl()) {
               if(trackName.length() > 0) {
                  trackName = trackName + " ";
               }

               trackName = trackName + item.uri;
            }
         } else if(item.uri != null && item.uri.length() > 0) {
            trackName = item.uri;
         }
      }

      // Even a null item or an empty name is wrapped in listening_to, so the result carries that
      // string's fixed text.
      return this.getString(R.string.listening_to, new Object[]{trackName});
   }

   /**
    * Second step of a ringtone request, after write-settings access. The pending fields are set
    * first so that both the rationale dialog and onRequestPermissionsResult know which track and
    * type to finish. fileType 1, 2 and 3 map to ringtone, notification and alarm.
    */
   private void checkStoragePermission(int fileType, int itemId) {
      this.pendingType = fileType;
      this.pendingPosition = itemId;
            // Storage permission is checked at run time; the granted branch below completes the
            // request at once.
            if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         // If the system says a rationale should be shown, a confirm dialog explains the need
         // before the system prompt.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  // Declining or dismissing clears the pending request.
                  case DialogInterface.BUTTON_NEGATIVE:
                     Audio305452.this.pendingType = -1;
                     Audio305452.this.pendingPosition = -1;
                     return;
                  case DialogInterface.BUTTON_POSITIVE:
                     // The request code is the pending file type, which onRequestPermissionsResult
                     // maps back to a ringtone type.
                     ActivityCompat.requestPermissions(Audio305452.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio305452.this.pendingType);
                     return;
                  default:
                     Audio305452.this.pendingType = -1;
                     Audio305452.this.pendingPosition = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               public final void onCancel(DialogInterface dialog) {
                  Audio305452.this.pendingType = -1;
                  Audio305452.this.pendingPosition = -1;
               }
            });
         } else {
            // No rationale needed: ask directly, again using the file type as request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, fileType);
         }
      } else {
         // File types differ from RingtoneManager constants: type 3 maps to TYPE_ALARM, whose
         // value is 4, so the mapping must stay explicit.
         switch(fileType) {
         case 1:
            this.setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.setRingtone(itemId, RingtoneManager.TYPE_ALARM);
         }

         // The request finished in this call, so nothing remains pending.
         this.pendingType = -1;
         this.pendingPosition = -1;
      }

   }

   /**
    * Shows the info dialog for a track from looked-up metadata. Task and item are cleared first so
    * that a state save afterwards does not record a lookup as pending. The UI work is posted to
    * the handler, so callers need not be on the main thread.
    */
   void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
      this.trackInfoTask = null;
      this.trackInfoItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            public final void run() {
               // Closes the "getting track info" progress dialog (id 3) before the info dialog (id
               // 2) opens.
               Audio305452.this.removeDialog(3);
               // TrackMetadata.empty() is compared by reference, so only that exact object counts
               // as "no metadata".
               if(metadata != null && metadata != TrackMetadata.empty()) {
                  String sep = System.getProperty("line.separator");
                  if(metadata.getSongTitle().length() > 0) {
                     // A non-empty song title from the stream is appended under the track title
                     // after a blank line.
                     Audio305452.this.trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
                  } else {
                     Audio305452.this.trackInfoTitle = item.title;
                  }

                  // The stream block lists status (online when status is non-zero), current and
                  // unique listeners, peak, maximum and bitrate, one per line.
                  Audio305452.this.trackInfoShoutcast = (metadata.status != 0?Audio305452.this.getString(R.string.metadata_status_online):Audio305452.this.getString(R.string.metadata_status_offline)) + sep + Audio305452.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + sep + Audio305452.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + sep + Audio305452.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + sep + Audio305452.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
               } else {
                  Audio305452.this.trackInfoTitle = item.title;
                  Audio305452.this.trackInfoShoutcast = "";
               }

               // Artist, album and year are blanked so onPrepareDialog hides those rows for stream
               // metadata.
               Audio305452.this.trackInfoArtist = "";
               Audio305452.this.trackInfoAlbum = "";
               Audio305452.this.trackInfoYear = "";
               Audio305452.this.trackInfoDescription = item.description;
               Audio305452.this.trackInfoScrollY = 0;
               Audio305452.this.showingTrackInfo = true;
               Audio305452.this.showDialog(2);
               // A lookup that returned nothing records the uri, and onPrepareDialog then skips
               // the network for that same stream next time.
               if((metadata == null || metadata == TrackMetadata.empty()) && Audio305452.this.isNewBadHtml(item.uri)) {
                  Audio305452.this.lastBadHtml = item.uri;
               }
            }
         });
      }

   }

   /**
    * SEQUENTIAL and unknown modes show the normal shuffle icon in normalColor; SHUFFLE only
    * recolours the current drawable in accentColor.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton view = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(view != null) {
         switch(mode) {
         case SEQUENTIAL:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            view.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            view.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Applies a shuffle mode to the activity's playlist and to the service's, saves it, updates the
    * icon, and shows msg when it is non-empty. Menu selections pass null, so they change the mode
    * silently.
    */
   private void setShuffleMode(Playlist.ShuffleMode newMode, String msg) {
      Playlist servicePlaylist = null;
      if(this.playlist != null) {
         this.playlist.shuffleMode = newMode;
         if(newMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = newMode;
         if(newMode == Playlist.ShuffleMode.SHUFFLE) {
            // The service playlist is reshuffled only when hasSameOrder reports it differs from
            // the activity playlist, so a matching order is not shuffled a second time; with no
            // local playlist it is always shuffled.
            boolean shouldShuffle = this.playlist != null?!servicePlaylist.hasSameOrder(this.playlist):true;
            if(shouldShuffle) {
               servicePlaylist.shuffle();
            }
         }
      }

      this.updateShuffleIndicator(newMode);
      // The same preference file and keys are read by getSavedShuffleMode and getSavedRepeatMode;
      // the enum name is stored and read back with valueOf, so renaming a constant would make old
      // saved values fail to parse.
      SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", newMode.name());
            // commit writes synchronously, so the next getSavedShuffleMode call already sees the
            // new mode.
            editor.commit();
         }
      }

      if(msg != null && msg.length() > 0) {
         this.showToast(msg);
      }

   }

   /**
    * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
    * drawable and differ only in tint, normal versus accent.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(view != null) {
         switch(mode) {
         case OFF:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            // The filter set here is replaced by the accent SRC_IN filter on the next line.
            view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Repeat mode is pushed to the service and to the local playlist, then saved and shown; as with
    * shuffle, a null msg means no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(newMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = newMode;
      }

      this.updateRepeatIndicator(newMode);
      SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", newMode.name());
            editor.commit();
         }
      }

      if(msg != null && msg.length() > 0) {
         this.showToast(msg);
      }

   }

   /**
    * Request code 50 is the system write-settings screen opened by requestWriteSettings. Coming
    * back with access granted continues into the storage-permission step for the pending track;
    * without access the request is dropped.
    */
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingType != -1 && this.pendingPosition != -1) {
               this.checkStoragePermission(this.pendingType, this.pendingPosition);
            }
         } else {
            this.pendingType = -1;
            this.pendingPosition = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * One listener serves both buttons, and it tells them apart through the which argument.
    */
   private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Pause is shown only when playback has started and this screen's playlist is the active one.
    * The other button is set to GONE.
    */
   private void updatePlayButtons(boolean playbackStarted) {
      boolean usePause = playbackStarted && this.isPlaylistActive();
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(usePause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(usePause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * Returns true for a non-null url that differs from the last stream with no metadata. Example:
    * lastBadHtml "x", url "y" gives true; url "x" or null gives false.
    */
   private boolean isNewBadHtml(String url) {
      boolean newBadHtml = false;
      if(url != null && !url.equals(this.lastBadHtml)) {
         newBadHtml = true;
      }

      return newBadHtml;
   }

   /**
    * First step of a ringtone request on systems that gate system-settings writes. It asks for
    * confirmation and then opens the system's write-settings page for this package with request
    * code 50, which onActivityResult handles.
    */
   private void requestWriteSettings(int fileType, int itemId) {
      this.pendingType = fileType;
      this.pendingPosition = itemId;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               Audio305452.this.pendingType = -1;
               Audio305452.this.pendingPosition = -1;
               break;
            case DialogInterface.BUTTON_POSITIVE:
               Intent permIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               permIntent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
               Audio305452.this.startActivityForResult(permIntent, 50);
               break;
            default:
               Audio305452.this.pendingType = -1;
               Audio305452.this.pendingPosition = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         public final void onCancel(DialogInterface dialog) {
            Audio305452.this.pendingType = -1;
            Audio305452.this.pendingPosition = -1;
         }
      });
   }

   // Adopts a newly loaded playlist, carrying over the position and state of the one the service is playing.
   private void applyPlaylistFromService(Playlist newPlaylist) {
      // With no service or no new playlist nothing is handed over.
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.prepare();
            // If the service is playing something other than this screen's current playlist, the
            // new list is used only when it is the same playlist as the service's; otherwise the
            // method returns and the service keeps its own list.
            if(!servicePlaylist.matches(this.playlist)) {
               if(!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               // The service's index is trusted only if its item is the service's current item.
               // Otherwise the current item is looked up in the new list, first by item and then
               // by uri. Example: index 3 holds a different track, and the playing track sits at
               // position 5 of the new list, so 5 is used.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index of -1 or one outside the new list leaves the new list's own current
               // index unchanged.
               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // Copying the playback state lets the new list render the playing or paused row
            // correctly.
            newPlaylist.playbackState = this.audioService.getState();
         }

         // The new playlist replaces the service's in every case that reaches here, including when
         // the service has no playlist.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }

   }

   /**
    * A single Toast is reused, so a new message replaces the text of one still on screen instead
    * of queuing behind it.
    */
   private void showToast(String msg) {
      if(msg != null && msg.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(msg);
            this.toast.show();
         }
      }

   }

   /**
    * Sets the accent colour from the swatch, or from the toolbar theme's primary colour when
    * swatchColor is -1, and derives the normal colour from the theme's secondary colour. Transport
    * buttons, titles and times get the accent colour; the shuffle and repeat indicators get the
    * normal colour.
    */
   private void applyThemeColors(int swatchColor) {
      if(swatchColor == -1) {
         int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(themeId != 0) {
            this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
         }
      } else {
         this.accentColor = swatchColor;
      }

      // normalColor starts equal to the accent, so without a toolbar theme both indicators match
      // the buttons.
      this.normalColor = this.accentColor;
      int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(toolbarThemeId != 0) {
         this.normalColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColor);
      }

      ImageView imageView = (ImageView)this.findViewById(R.id.play);
      if(imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.pause);
      if(imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)this.findViewById(R.id.track_title);
      if(textView != null) {
         textView.setTextColor(this.accentColor);
      }

      textView = (TextView)this.findViewById(R.id.time_current);
      if(textView != null) {
         textView.setTextColor(this.accentColor);
      }

      imageView = (ImageView)this.findViewById(R.id.prev);
      if(imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.next);
      if(imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(imageView != null) {
         imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(imageView != null) {
         imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView)this.findViewById(R.id.time_total);
      if(textView != null) {
         textView.setTextColor(this.accentColor);
      }

   }

   /**
    * Checks in turn for mounted external storage, a playlist, a valid index, a non-live track and,
    * for a ringtone, telephony. Only then does it start SetRingtoneService with the item, the
    * playlist folder and the RingtoneManager type. Each failed check shows its own long toast.
    */
   private void setRingtone(int itemId, int type) {
      String extStorage = Environment.getExternalStorageState();
      if("mounted".equals(extStorage)) {
         AudioItem item = null;
         if(this.playlist != null) {
            if(this.playlist.isValidIndex(itemId)) {
               item = this.playlist.getItem(itemId);
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getTypeName(type)}), Toast.LENGTH_LONG).show();
               } else if(!this.hasTelephony() && 1 == type) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getTypeName(type)}), Toast.LENGTH_LONG).show();
      }

   }

   private void setTotalTime(String time) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(time);
      }

   }

   /**
    * Starts playback of a row: it marks the index current, looks the item up through the adapter,
    * hands the whole playlist to the service and sends the play action with TRACK_INDEX. Nothing
    * is sent if the adapter has no item there or the service is not bound yet.
    */
   private void playTrackAt(int itemIndex) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(itemIndex);
      }

      // recyclerView is assigned in onCreate, which must have run before any call here.
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem itemToPlay = null;
      if(adapter != null) {
         itemToPlay = adapter.getItem(itemIndex);
      }

      if(itemToPlay != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", itemIndex);
         this.startService(intent);
         // Clearing the cached title view makes updateSeekBar take the new now-playing text from
         // the service.
         this.trackTitleView = null;
         if(!this.serviceBound) {
            this.bindRequested = true;
            // bindRequested stops onStart from binding a second
            // time before the connection arrives.
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
         } else {
            // Already bound: refresh the bar at once; later state broadcasts keep it current.
            this.updateSeekBar();
         }
      }

   }

   private void setCurrentTime(String time) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(time);
      }

   }

   /**
    * Returns "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps only the three RingtoneManager constants to display names; any other value throws
    * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
    * TYPE_ALARM, not the file types 1 to 3.
    */
   private String getTypeName(int type) {
      String name;
      switch(type) {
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
         throw new IllegalArgumentException("Invalid type: " + type);
      }

      return name;
   }

   /**
    * statusText is updated even when the view cannot be found, so the text still survives into the
    * saved state.
    */
   private void setTrackTitle(String title) {
      this.statusText = title;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }

   }

   /**
    * Dispatches the control buttons by view id. Play, pause and stop go to the service as intents.
    * Previous and next go to the service only when it plays this playlist, and otherwise just move
    * the local cursor. Shuffle and repeat cycle their saved modes.
    */
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               // Play always hands this screen's playlist to the service first, so tapping play
               // switches the service away from any other playlist.
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               // Without a playlist, track 0 is requested.
               intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
               intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if(id == R.id.prev) {
            // Not active: only the local current index moves and the rows repaint; nothing is
            // played.
            if(this.isPlaylistActive()) {
               Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
               this.startService(intent);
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
            if(this.isPlaylistActive()) {
               Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               this.startService(intent);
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
            // Toggles from the saved preference rather than from the playlist, so the button works
            // before any playlist exists.
            Playlist.ShuffleMode currentMode = this.getSavedShuffleMode();
            if(currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode currentMode = this.getSavedRepeatMode();
            switch(currentMode) {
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
    * Inflates the control bar, wires the buttons and list, restores saved dialog and menu state,
    * then picks the playlist source: a load request to the playlist manager for expandable lists,
    * a direct build from resource arrays otherwise, or nothing new when a load is already running.
    */
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Audio305452_activity_title);
      ViewStub controlStub = (ViewStub)this.findViewById(R.id.music_controls);
      if(controlStub != null) {
         controlStub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated controls keep the id from their own layout.
         controlStub.setInflatedId(View.NO_ID);
         // If the stub inflates nothing it is hidden, and the null checks below then skip the
         // missing buttons.
         if(controlStub.inflate() == null) {
            controlStub.setVisibility(View.GONE);
         }
      }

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

      ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
      if(imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      imageButton = (ImageButton)this.findViewById(R.id.next);
      if(imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      // The list changes content but not its own size, which lets RecyclerView skip relayouts of
      // its parent.
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.defaultColor == -1) {
         this.defaultColor = ColorResolver.resolve(this);
      }

      boolean trackInfoPending = false;
      if(savedInstanceState != null) {
         // Restores the track-info dialog contents and the pending-lookup item so a rotation
         // mid-dialog or mid-lookup resumes where it was.
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.trackInfoItem != null) {
            trackInfoPending = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            // The saved title is shown at once instead of waiting for the next service broadcast.
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      this.initialLoad = savedInstanceState == null;
      // isLoading guards against sending a second load when a recreated activity finds the manager
      // still busy.
      if(!Audio305452_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305452_track_types, R.array.Audio305452_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            // A saved playlist is accepted for up to one day. When the
            // track-info dialog is showing or pending, 0 is passed instead.
            long staleness = DateUtils.DAY_IN_MILLIS;
            if(this.showingTrackInfo || trackInfoPending) {
               staleness = 0L;
            }

            // Asks the playlist manager to load the saved JSON playlist; the answer arrives as
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, registered in
            // onStart.
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305452.PlaylistManager.action.LOAD", null, this, Audio305452_PlaylistManager.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305452_playlist.json");
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", staleness);
            this.startService(intent);
         } else {
            // Non-expandable lists are built synchronously from the track file, title, description
            // and type arrays, carrying the saved shuffle and repeat modes.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.playlistId = "Audio305452/playlist_788346_504518_305452";
            expander = expander.addTracks(this, R.array.Audio305452_track_files, R.array.Audio305452_track_titles, R.array.Audio305452_track_descriptions, R.array.Audio305452_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = this.getSavedShuffleMode();
            expander.repeatMode = this.getSavedRepeatMode();
            expander.ownerClassName = this.getClass().getName();
            this.playlist = expander.build();
            // The service is usually not bound yet, so refreshList only fills the list; any
            // autoplay then waits for onServiceConnected's initialLoad check.
            this.refreshList();
         }
      } else {
         // On a fresh create during an ongoing load, the flags are computed here because no saved
         // state supplies them.
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305452_track_types, R.array.Audio305452_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         // An expansion already running shows the refresh spinner, or flags it for when the menu
         // appears.
         if(Audio305452_PlaylistManager.isExpanding(this)) {
            this.showRefreshProgress();
         }
      }

      // The volume keys change media volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      this.findViewById(R.id.contentAdLayout);
      AdManager.initialize();
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         // The rotation is stored for later comparisons; it is not read in this class's shown
         // methods.
         this.displayRotation = display.getRotation();
      }

      // -1 means no toolbar swatch yet, so colours come from the theme until onToolbarSwatchReady
      // supplies one.
      this.applyThemeColors(-1);
   }

   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // Share is pinned to the action bar when shareInActionBar is set, and removed otherwise.
      if(this.shareInActionBar) {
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

      // refreshItem is kept only when refresh is needed; a spinner requested earlier is shown now
      // that the item exists.
      if(this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.startProgressWhenReady) {
            this.showRefreshProgress();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Ticks the shuffle and repeat radio items from the saved preferences each time the menu opens.
    */
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
      MenuItem optionToCheck;
      if(shuffleModeMenu != null) {
         SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
         if(shuffleModeSubMenu != null) {
            Playlist.ShuffleMode currentMode = this.getSavedShuffleMode();
            optionToCheck = shuffleModeSubMenu.findItem(currentMode == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
            if(optionToCheck != null) {
               optionToCheck.setChecked(true);
            }
         }
      }

      MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
      if(repeatModeMenu != null) {
         SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
         if(repeatModeSubMenu != null) {
            Playlist.RepeatMode currentMode = this.getSavedRepeatMode();
            int optionId;
            switch(currentMode) {
            case OFF:
               optionId = R.id.repeat_mode_off;
               break;
            case ONE_TRACK:
               optionId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               optionId = R.id.repeat_mode_all;
               break;
            default:
               optionId = R.id.repeat_mode_off;
            }

            optionToCheck = repeatModeSubMenu.findItem(optionId);
            if(optionToCheck != null) {
               optionToCheck.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Reads the saved repeat mode, defaulting to OFF when nothing is saved. valueOf throws
    * IllegalArgumentException on a stored name that is not a constant.
    */
   private Playlist.RepeatMode getSavedRepeatMode() {
      Playlist.RepeatMode currentMode = null;
      SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
      if(prefs != null) {
         currentMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if(currentMode == null) {
         if(this.playlist != null) {
            currentMode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            currentMode = this.audioService.getRepeatMode();
         } else {
            currentMode = Playlist.RepeatMode.OFF;
         }
      }

      return currentMode;
   }

   /**
    * Reads the saved shuffle mode with SEQUENTIAL as the default; the same valueOf rule as for
    * repeat mode applies.
    */
   private Playlist.ShuffleMode getSavedShuffleMode() {
      Playlist.ShuffleMode currentMode = null;
      SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
      if(prefs != null) {
         currentMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if(currentMode == null) {
         if(this.playlist != null) {
            currentMode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            currentMode = this.audioService.getShuffleMode();
         } else {
            currentMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return currentMode;
   }

   /**
    * Context actions carry the playlist index as item id and the action as group id;
    * onCreateTrackContextMenu adds groups 1 to 4 and 6. An id of -1, or an unknown group, goes to
    * the superclass.
    */
   public boolean onContextItemSelected(MenuItem item) {
      boolean handled = true;
      int index = item.getItemId();
      if(index != -1) {
         RecyclerView.Adapter adapter;
         int groupId = item.getGroupId();
         switch(groupId) {
         // Group 6 stores the track and opens progress dialog 3; onPrepareDialog then starts the
         // matching info lookup.
         case 6:
            if(this.playlist != null) {
               AudioItem selectedItem = this.playlist.getItem(index);
               if(selectedItem != null) {
                  selectedItem.type.isLiveStream();
                  this.trackInfoItem = selectedItem;
                  this.showDialog(3);
               }
            }
            break;
         // Group 11 downloads a cacheable, non-live track with autoplay on, directly through the
         // bound cache service or, when unbound, by starting it with a DOWNLOAD intent.
         case 11:
            if(this.playlist != null) {
               AudioItem selectedItem = this.playlist.getItem(index);
               if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.downloadItem(selectedItem.uri, false, true);
                  } else {
                     Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", selectedItem.uri);
                     intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                     this.startService(intent);
                  }

                  getEventName();
                  this.getActivityTitleForAnalytics();
               }
            }
            break;
         // Group 12 is the same download with autoplay off.
         case 12:
            if(this.playlist != null) {
               AudioItem selectedItem = this.playlist.getItem(index);
               if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.downloadItem(selectedItem.uri, false, false);
                  } else {
                     Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", selectedItem.uri);
                     intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                     this.startService(intent);
                  }
               }
            }
            break;
         // Group 13 cancels a download, but only through a bound cache service; there is no intent
         // fallback.
         case 13:
            if(this.playlist != null && this.audioCacheService != null) {
               AudioItem selectedItem = this.playlist.getItem(index);
               if(selectedItem != null) {
                  this.audioCacheService.cancelDownload(selectedItem.uri);
               }
            }
            break;
         // Groups 14 and 15 both play the chosen row.
         case 14:
            this.playTrackAt(index);
            getEventName();
            this.getActivityTitleForAnalytics();
            break;
         case 15:
            this.playTrackAt(index);
            getEventName();
            this.getActivityTitleForAnalytics();
            break;
         // Group 16 pauses only when the row is the service's current track on this same playlist;
         // any other row is ignored.
         case 16:
            if(this.audioService != null && this.playlist != null) {
               boolean currentItem = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
               if(currentItem) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  this.startService(intent);
               }
            }
            break;
         case 17:
            if(this.audioService != null && this.playlist != null) {
               boolean currentItem = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
               if(currentItem) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  this.startService(intent);
               }
            }
            break;
         // Group 18 seeks the current track to 0 and resets the row's cached size to 0; for other
         // rows only the cache size is reset, and only with a bound cache service. The list
         // repaints only if something changed.
         case 18:
            if(this.audioService != null && this.playlist != null) {
               boolean currentItem = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
               boolean changed = false;
               if(currentItem) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  this.audioService.seekTo(0);
                  if(this.audioCacheService != null) {
                     this.audioCacheService.setItemSize(this.playlist.getUri(index), 0);
                  }

                  changed = true;
               } else if(this.audioCacheService != null) {
                  this.audioCacheService.setItemSize(this.playlist.getUri(index), 0);
                  changed = true;
               }

               if(changed && (adapter = this.recyclerView.getAdapter()) != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            break;
         // Group 19 deletes the cached file, directly through the bound service or through a
         // DELETE intent.
         case 19:
            if(this.playlist != null) {
               AudioItem selectedItem = this.playlist.getItem(index);
               if(selectedItem != null) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.deleteItem(selectedItem.uri);
                  } else {
                     Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", selectedItem.uri);
                     this.startService(intent);
                  }
               }
            }
            break;
         // Groups 1 to 3 set ringtone, notification or alarm sounds: write-settings access is
         // obtained first, then storage permission, and checkStoragePermission finishes the job.
         case 1:
            if(!this.ringtoneEnabled) {
               break;
            }

            if(this.canWriteSettings()) {
               this.checkStoragePermission(1, index);
            } else {
               this.requestWriteSettings(1, index);
            }
            break;
         case 2:
            if(!this.notificationEnabled) {
               break;
            }

            if(this.canWriteSettings()) {
               this.checkStoragePermission(2, index);
            } else {
               this.requestWriteSettings(2, index);
            }
            break;
         case 3:
            if(!this.alarmEnabled) {
               break;
            }

            if(this.canWriteSettings()) {
               this.checkStoragePermission(3, index);
            } else {
               this.requestWriteSettings(3, index);
            }
            break;
         // Group 4 shares the row's description as plain text through a chooser-less SEND intent.
         case 4:
            if(!this.shareEnabled) {
               break;
            }

            Intent sendIntent = null;
            if(this.playlist != null) {
               AudioItem selectedItem = this.playlist.getItem(index);
               if(selectedItem != null) {
                  String textToShare = this.describeItem(selectedItem);
                  if(textToShare.length() == 0) {
                     textToShare = this.getString(R.string.listening_to, new Object[]{ColorResolver.resolve(this, this.defaultColor)});
                  }

                  sendIntent = new Intent("android.intent.action.SEND");
                  sendIntent.setType("text/plain");
                  sendIntent.putExtra("android.intent.extra.TEXT", textToShare);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if(sendIntent != null) {
               this.startActivity(sendIntent);
            }
            break;
         default:
            handled = super.onContextItemSelected(item);
         }

         return handled;
      } else {
         return super.onContextItemSelected(item);
      }
   }

   /**
    * The request code is the file type from checkStoragePermission, mapped to a ringtone type on
    * grant. The pending request is cleared whatever the outcome, so a denial drops it.
    */
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingType = -1;
      this.pendingPosition = -1;
   }

   /**
    * Menu items either set modes silently, start a refresh, share, or stop playback.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         }
         break;
      case R.id.refresh:
         // The scroll position is saved before expanding so refreshList can return the list to it
         // when PLAYLIST_EXPANDED arrives.
         this.saveListPosition();
         this.startPlaylistExpand();
         getEventName();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      case R.id.share: {
         String shareBuilder = "";
         // Sharing prefers the service's now-playing text (unless it is the no_track placeholder)
         // plus the current item's URL, then the local current item, and finally the screen title.
         if(this.audioService != null && this.audioService.hasTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               shareBuilder = this.getString(R.string.listening_to, new Object[]{nowPlaying});
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.hasUrl()) {
               if(shareBuilder.length() > 0) {
                  shareBuilder = shareBuilder + " ";
               }

               shareBuilder = shareBuilder + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            shareBuilder = this.describeItem(this.playlist.getCurrentItem());
         }

         if(shareBuilder.length() == 0) {
            shareBuilder = this.getString(R.string.listening_to, new Object[]{this.getString(R.string.Audio305452_activity_title)});
         }

         Intent sendIntent = new Intent("android.intent.action.SEND");
         sendIntent.setType("text/plain");
         sendIntent.putExtra("android.intent.extra.TEXT", shareBuilder);
         this.startActivity(sendIntent);
         handled = true;
         break;
      }
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         break;
      case R.id.stop:
         if(this.audioService != null) {
            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(intent);
         }

         handled = true;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Installs the adapter on first use and afterwards only swaps its playlist, then scrolls to the
    * index saved by saveListPosition. On a fresh create with a bound service it also decides about
    * autoplay.
    */
   private void refreshList() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio305452));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         if(this.initialLoad && this.playlist != null && this.audioService != null) {
            boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            // && binds tighter than ||, so this reads stopped OR (paused AND on another playlist).
            // Example: a service paused on this same playlist is left alone, while one stopped on
            // any playlist starts track 0.
            if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
               this.playTrackAt(0);
            }

            this.initialLoad = false;
         }
      }

   }

   /**
    * If the menu item does not exist yet, the flag tells onCreateOptionsMenu to start the spinner
    * later.
    */
   private void showRefreshProgress() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
         this.startProgressWhenReady = false;
      } else {
         this.startProgressWhenReady = true;
      }

   }

   void hideRefreshProgress() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Looks the seek bar up again each time, because onStop clears the reference. The bar is
    * enabled only when the service plays this screen's playlist; it then takes max, position and
    * times from the service, restarts the once-a-second updater while playing, and installs the
    * drag listener.
    */
   private void updateSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlaylistActive()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is fetched only when the view reference was cleared, as playTrackAt and
               // onStop do, so a fresh title is shown after those.
               if(this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int currentProgress = this.audioService.getPosition();
               if(currentProgress != -1) {
                  this.seekBar.setProgress(currentProgress);
                  this.setCurrentTime(TimeFormatter.format(currentProgress));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }

               int duration = this.audioService.getDuration();
               // A duration of -1 means unknown and shows as 0:00.
               if(duration != -1) {
                  this.setTotalTime(TimeFormatter.format(duration));
               } else {
                  this.setTotalTime("0:00");
               }

               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               public final void onStopTrackingTouch(SeekBar seekBar) {
               }

               // fromUser separates drags from the updater's own setProgress calls; a drag seeks
               // only when this playlist is the active one, but the label follows the thumb either
               // way.
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if(fromUser && Audio305452.this.audioService != null) {
                     if(Audio305452.this.isPlaylistActive()) {
                        Audio305452.this.audioService.seekTo(progress);
                     }

                     Audio305452.this.setCurrentTime(TimeFormatter.format(progress));
                  }

               }
            });
            this.updatePlayButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }

   }

   /**
    * True only when both service and playlist exist and the service's playlist isSameAs this one;
    * the receivers and controls use it to ignore other screens' playback.
    */
   private boolean isPlaylistActive() {
      boolean playlistActive = false;
      if(this.audioService != null && this.playlist != null) {
         playlistActive = this.playlist.isSameAs(this.audioService.getPlaylist());
      }

      return playlistActive;
   }

   /**
    * Before Android 6.0 writing system settings is granted at install, so the check passes
    * unconditionally there.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      // A missing manager counts as having telephony.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdManager.refresh();
      }

   }

   /**
    * Stores the first fully visible row, using 0 when none is fully visible, together with the
    * playlist's state name and current index.
    */
   private void saveListPosition() {
      if(this.layoutManager != null) {
         int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(index == -1) {
            index = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", index);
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
    * The playlist travels through a static holder on the manager, not in the intent, so
    * setCurrentPlaylist must precede startService.
    */
   private void savePlaylistToFile() {
      Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305452.PlaylistManager.action.SAVE", null, this, Audio305452_PlaylistManager.class);
      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305452_playlist.json");
      Audio305452_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Seeds the manager with an empty playlist carrying id, source, saved modes and owner class,
    * and passes resource ids for files, titles, descriptions and types. SAVE_AFTER_EXPANDING makes
    * the manager store the result itself, and PLAYLIST_EXPANDED brings the list back.
    */
   private void startPlaylistExpand() {
      Intent serviceIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305452.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio305452_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.playlistId = "Audio305452/playlist_788346_504518_305452";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = this.getSavedShuffleMode();
      expander.repeatMode = this.getSavedRepeatMode();
      expander.ownerClassName = this.getClass().getName();
      Audio305452_PlaylistManager.setCurrentPlaylist(expander.build());
      serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305452_track_files);
      serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305452_track_titles);
      serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305452_track_descriptions);
      serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305452_track_types);
      serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305452_playlist.json");
      serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(serviceIntent);
      this.showRefreshProgress();
   }

   protected void onResume() {
      super.onResume();
   }

   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that a configuration change is in progress; onPause resets it.
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Dialog 2 shows the track-info view, dialog 3 an indeterminate progress spinner while a lookup
    * runs. Cancelling dialog 3 cancels the task and forgets the item, so no info dialog follows.
    */
   protected Dialog onCreateDialog(int id) {
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         // Dismissing by OK or back clears showingTrackInfo, so a later save does not reopen the
         // dialog.
         return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int whichButton) {
               Audio305452.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
               Audio305452.this.showingTrackInfo = false;
            }
         }).create();
      case 3:
         ProgressDialog dlg = new ProgressDialog(this);
         dlg.setMessage(this.getString(R.string.getting_track_info));
         dlg.setIndeterminate(true);
         dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface appDialog) {
               if(Audio305452.this.trackInfoTask != null) {
                  Audio305452.this.trackInfoTask.cancel(true);
                  Audio305452.this.trackInfoTask = null;
                  Audio305452.this.trackInfoItem = null;
                  Audio305452.this.removeDialog(3);
               }

            }
         });
         return dlg;
      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * For dialog 2 the stored fields fill the view, and each row's heading, divider and text are
    * hidden together when that field is empty. For dialog 3 the lookup task is chosen and started
    * here, so reshowing the spinner after rotation restarts the pending lookup.
    */
   protected void onPrepareDialog(int id, Dialog dlg) {
      super.onPrepareDialog(id, dlg);
      TextView textView;
      View headingView;
      if(id == 2) {
         // trackInfoView exists only after onCreateDialog(2) has inflated it.
         if(this.showingTrackInfo && this.trackInfoView != null) {
            textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(textView != null) {
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  textView.setText(this.trackInfoTitle);
               } else {
                  textView.setText(this.getString(R.string.track_has_no_title));
               }
            }

            headingView = this.trackInfoView.findViewById(R.id.artist_heading);
            View lineView = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(headingView != null) {
                  headingView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            headingView = this.trackInfoView.findViewById(R.id.album_heading);
            lineView = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(headingView != null) {
                  headingView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            headingView = this.trackInfoView.findViewById(R.id.year_heading);
            lineView = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(headingView != null) {
                  headingView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(headingView != null) {
                  headingView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            headingView = this.trackInfoView.findViewById(R.id.description_heading);
            lineView = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     // The scroll is posted because the view has not been laid out yet when the
                     // dialog is prepared.
                     scrollView.post(new Runnable() {
                        public final void run() {
                           scrollView.scrollTo(0, Audio305452.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(headingView != null) {
                  headingView.setVisibility(View.GONE);
               }

               if(lineView != null) {
                  lineView.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         // A null item means there is nothing to look up, so the spinner is removed below.
         if(this.trackInfoItem != null) {
            final AudioItem item = this.trackInfoItem;
            // Live streams query stream metadata unless this uri is the last one that returned
            // nothing, in which case the dialog opens at once with the title only.
            if(item.type.isLiveStream()) {
               if(this.isNewBadHtml(item.uri)) {
                  this.trackInfoItem = item;
                  StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio305452TrackCallback(this, item));
                  this.trackInfoTask = task;
                  task.execute(new String[]{item.uri});
               } else {
                  this.showTrackInfo(item, TrackMetadata.empty());
               }
            } else {
               this.trackInfoItem = item;
               TrackInfoListener localListener = new Audio305452TrackInfoListener(this, item);
               // Bundled assets are read from the APK. Example: folder "audio" and uri "a.mp3"
               // open "audio/a.mp3", while an empty folder uses the uri as is.
               if(item.isAsset()) {
                  AssetTrackInfoTask task = new AssetTrackInfoTask(localListener);
                  this.trackInfoTask = task;

                  try {
                     String path = item.uri;
                     String folder = this.playlist != null?this.playlist.folder:null;
                     if(folder != null && !"".equals(folder)) {
                        path = folder + "/" + path;
                     }

                     task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.trackInfoItem = null;
                     if(this.handler != null) {
                        final AudioItem track = item;
                        this.handler.post(new Runnable() {
                           public final void run() {
                              Audio305452.this.removeDialog(3);
                              Audio305452.this.trackInfoTitle = track.title;
                              Audio305452.this.trackInfoShoutcast = "";
                              Audio305452.this.trackInfoArtist = "";
                              Audio305452.this.trackInfoAlbum = "";
                              Audio305452.this.trackInfoYear = "";
                              Audio305452.this.trackInfoDescription = track.description;
                              Audio305452.this.trackInfoScrollY = 0;
                              Audio305452.this.showingTrackInfo = true;
                              Audio305452.this.showDialog(2);
                           }
                        });
                     }
                  }
               } else {
                  // Any other track has its tags read from its URI by a background task.
                  RemoteTrackInfoTask task = new RemoteTrackInfoTask(localListener);
                  this.trackInfoTask = task;
                  task.execute(new String[]{item.uri});
               }
            }
         } else if(this.handler != null) {
            this.handler.post(new Runnable() {
               public final void run() {
                  Audio305452.this.removeDialog(3);
               }
            });
         }
      }

   }

   protected void onRestoreInstanceState(Bundle inState) {
      super.onRestoreInstanceState(inState);
   }

   /**
    * The pending item is written only while a lookup runs; onCreate treats its presence as a
    * pending lookup. Scroll position is read live from the dialog so rotation keeps the reader's
    * place.
    */
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio305452_activity_title);
   }

   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   protected boolean isDetailActivity() {
      return false;
   }

   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Reads the default player type, binds the audio service once (unless a bind is in flight),
    * binds the cache service, registers the receivers, and refreshes the seek bar.
    */
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getDefaultPlayMode(this);
      if(!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
         // BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE 0
         // reach it through the bind intent.
         this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }

      // The cache service is bound so that its connection switches it to this screen's cache.
      if(!this.cacheBound) {
         this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
         // Set before the connection arrives so a quick onStop still unbinds the pending bind.
         this.cacheBound = true;
      }

      IntentFilter filter;
      if(this.audioServiceReceiver == null) {
         // Playback state, position, title, track and error broadcasts all go to
         // AudioServiceReceiver; each receiver is created only if absent, so repeated onStart
         // calls do not register twice.
         filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
         filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
         filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
         filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, filter);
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

      // Playlist load, save, expand and error results arrive here from the playlist manager.
      if(this.playlistManagerReceiver == null) {
         filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305452.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305452.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305452.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      this.updateSeekBar();
   }

   /**
    * Saves an expandable playlist unless a save is already running, cancels the cache scan,
    * unbinds both services and unregisters all receivers, then drops view references so onStart
    * rebinds fresh ones.
    */
   protected void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio305452_PlaylistManager.isSaving(this)) {
         this.savePlaylistToFile();
      }

      if(this.cacheStateTask != null) {
         this.cacheStateTask.cancel(true);
         this.cacheStateTask = null;
      }

      // bindRequested covers a bind whose connection has not yet arrived; it must be unbound too.
      if(this.serviceBound || this.bindRequested) {
         this.unbindService(this.audioConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      if(this.cacheBound) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
         this.audioCacheService = null;
      }

      if(this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      this.trackTitleView = null;
      this.seekBar = null;
      // The spinner is hidden and its pending flag cleared, since the refresh result may arrive
      // while no receiver is registered.
      this.hideRefreshProgress();
   }

   protected void onPause() {
      super.onPause();
      // Saving on every pause means refreshList finds the current scroll spot when the screen
      // returns.
      this.saveListPosition();
      this.retainingInstance = false;
   }

   protected void onUserLeaveHint() {
   }

   /**
    * Cancels a running lookup and stops the blinker, so neither touches the activity after it is
    * gone.
    */
   protected void onDestroy() {
      super.onDestroy();
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.trackInfoItem = null;
      if(this.blinker != null) {
         this.blinker.stop();
      }
      this.audioService = null;
   }

   /**
    * Adds entries with the track index as item id and the group ids that onContextItemSelected
    * expects. Nothing is added for an invalid index, and the ringtone entry also requires a phone
    * radio.
    */
   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int rawId) {
      if(this.playlist != null && this.playlist.isValidIndex(rawId)) {
         AudioItem selectedItem = this.playlist.getItem(rawId);
         if(selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, rawId, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, rawId, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationEnabled) {
            menu.add(2, rawId, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmEnabled) {
            menu.add(3, rawId, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareEnabled) {
            menu.add(4, rawId, 0, R.string.audio_context_menu_share);
         }
      }

   }

   /**
    * A click plays the row at once; negative positions are ignored.
    */
   @Override
   public void onItemClick(int rawPosition) {
      if(rawPosition >= 0) {
         this.playTrackAt(rawPosition);
         getEventName();
         this.getActivityTitleForAnalytics();
      }

   }

   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * A real swatch colours the control bar background, and the swatch's text colour becomes the
    * accent for buttons and labels.
    */
   protected void onToolbarSwatchReady(final int swatchColor, final int swatchTextColor) {
      if(swatchColor != -1) {
         this.toolbarColor = swatchColor;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(swatchTextColor);
   }

   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Updates the controls from service broadcasts, but only while the service plays this screen's
    * playlist; all broadcasts are ignored otherwise.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Audio305452.this.isPlaylistActive()) {
            String message;
            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
               message = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
               intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
               // The STATE extra holds a PlaybackState constant name; an unknown name would make
               // valueOf throw.
               switch(AudioService.PlaybackState.valueOf(message)) {
               // Stopped resets bar and time, shows play, stops the blinker with the label
               // visible, and blanks the title unless it already shows no_track.
               case Stopped:
                  if(Audio305452.this.seekBar == null) {
                     Audio305452.this.seekBar = (SeekBar)Audio305452.this.findViewById(R.id.seekbar);
                  }

                  if(Audio305452.this.seekBar != null) {
                     Audio305452.this.seekBar.setProgress(0);
                  }

                  Audio305452.this.setCurrentTime("0:00");
                  Audio305452.this.updatePlayButtons(false);
                  if(Audio305452.this.blinker != null && Audio305452.this.currentTimeView != null) {
                     Audio305452.this.blinker.stop();
                     Audio305452.this.currentTimeView.setVisibility(View.VISIBLE);
                  }

                  if(Audio305452.this.statusText != null && !Audio305452.this.statusText.equals(Audio305452.this.getString(R.string.no_track))) {
                     Audio305452.this.setTrackTitle("");
                  }
                  break;
               // Preparing shows the new track's title and the pause button at once, with the
               // position reset to 0:00.
               case Preparing:
                  if(Audio305452.this.audioService != null) {
                     Audio305452.this.setTrackTitle(Audio305452.this.audioService.getNowPlayingText());
                  }

                  Audio305452.this.updatePlayButtons(true);
                  if(Audio305452.this.blinker != null && Audio305452.this.currentTimeView != null) {
                     Audio305452.this.blinker.stop();
                     Audio305452.this.currentTimeView.setVisibility(View.VISIBLE);
                  }

                  if(Audio305452.this.seekBar != null) {
                     Audio305452.this.seekBar.setProgress(0);
                  }

                  Audio305452.this.setCurrentTime("0:00");
                  break;
               // Playing rereads everything through updateSeekBar, which also restarts the
               // progress updater.
               case Playing:
                  Audio305452.this.updateSeekBar();
                  Audio305452.this.updatePlayButtons(true);
                  if(Audio305452.this.blinker != null && Audio305452.this.currentTimeView != null) {
                     Audio305452.this.blinker.stop();
                     Audio305452.this.currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               // Paused shows play and starts blinking the frozen time.
               case Paused:
                  Audio305452.this.updatePlayButtons(false);
                  if(Audio305452.this.blinker != null) {
                     Audio305452.this.blinker.start();
                  }
               }

               // Every state change repaints the rows, so the playing-row marker follows the
               // service.
               RecyclerView.Adapter adapter = Audio305452.this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
               if(Audio305452.this.seekBar != null) {
                  int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                  Audio305452.this.seekBar.setProgress(position);
                  Audio305452.this.setCurrentTime(TimeFormatter.format(position));
               }
            } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               // An empty text shows no_track. A stopped service with a real title showing clears
               // it instead of showing the new text.
               message = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
               if(message == null || message.length() == 0) {
                  message = Audio305452.this.getString(R.string.no_track);
               } else if(Audio305452.this.audioService != null && Audio305452.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio305452.this.statusText != null && !Audio305452.this.statusText.equals(Audio305452.this.getString(R.string.no_track))) {
                  message = "";
               }

               Audio305452.this.setTrackTitle(message);
            } else if(!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action) && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
               message = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
               if(message != null) {
                  Audio305452.this.setTrackTitle(message);
               }
            }
         }

      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   /**
    * Takes over playlists produced by the playlist manager and keeps the service in step with
    * them.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         boolean connected = true;
         String action = intent.getAction();
         if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305452.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // connected stays true only when a service exists and either has no playlist or
            // already has this one; otherwise the playlist is not forced on the service after the
            // handoff below.
            if(Audio305452.this.audioService == null || Audio305452.this.audioService.getPlaylist() != null && !Audio305452.this.audioService.getPlaylist().isSameAs(Audio305452.this.playlist)) {
               connected = false;
            }

            Playlist.RepeatMode existingRepeatMode = Audio305452.this.getSavedRepeatMode();
            Playlist.ShuffleMode existingShuffleMode = Audio305452.this.getSavedShuffleMode();
            // The loaded playlist comes from the manager's static holder, not from the intent.
            Playlist currentPlaylist = Audio305452_PlaylistManager.getCurrentPlaylist();
            if(currentPlaylist != null) {
               Audio305452.this.playlist = currentPlaylist;
               // Saved modes override those stored in the loaded file, so the user's latest choice
               // wins.
               Audio305452.this.playlist.repeatMode = existingRepeatMode;
               Audio305452.this.playlist.shuffleMode = existingShuffleMode;
               Audio305452.this.applyPlaylistFromService(Audio305452.this.playlist);
               Audio305452.this.refreshList();
               Audio305452.this.updateShuffleIndicator(Audio305452.this.getSavedShuffleMode());
               Audio305452.this.updateRepeatIndicator(Audio305452.this.getSavedRepeatMode());
               // The loaded list is written back, storing the current index and state set by
               // applyPlaylistFromService.
               Audio305452.this.savePlaylistToFile();
               if(connected) {
                  Audio305452.this.audioService.setPlaylist(Audio305452.this.playlist);
                  Audio305452.this.audioService.startIndex = 0;
               }

               Audio305452.this.updateSeekBar();
               // Resumes blinking if the service is already paused on this list.
               if(Audio305452.this.audioService != null && Audio305452.this.isPlaylistActive() && Audio305452.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio305452.this.blinker != null) {
                  Audio305452.this.blinker.start();
               }
            }
         } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be used, so it is rebuilt from the resource arrays.
            Audio305452.this.startPlaylistExpand();
         } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305452.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same handoff as for a loaded list, without a save here because the expand request
            // asked the manager to save; the spinner is hidden whether or not a playlist came
            // back.
            if(Audio305452.this.audioService == null || Audio305452.this.audioService.getPlaylist() != null && !Audio305452.this.audioService.getPlaylist().isSameAs(Audio305452.this.playlist)) {
               connected = false;
            }

            Playlist.RepeatMode existingRepeatMode = Audio305452.this.getSavedRepeatMode();
            Playlist.ShuffleMode existingShuffleMode = Audio305452.this.getSavedShuffleMode();
            Playlist currentPlaylist = Audio305452_PlaylistManager.getCurrentPlaylist();
            if(currentPlaylist != null) {
               Audio305452.this.playlist = currentPlaylist;
               Audio305452.this.playlist.repeatMode = existingRepeatMode;
               Audio305452.this.playlist.shuffleMode = existingShuffleMode;
               Audio305452.this.applyPlaylistFromService(Audio305452.this.playlist);
               Audio305452.this.refreshList();
               Audio305452.this.updateShuffleIndicator(Audio305452.this.getSavedShuffleMode());
               Audio305452.this.updateRepeatIndicator(Audio305452.this.getSavedRepeatMode());
               if(connected) {
                  Audio305452.this.audioService.setPlaylist(Audio305452.this.playlist);
                  Audio305452.this.audioService.startIndex = 0;
               }
            }

            Audio305452.this.hideRefreshProgress();
         } else if(!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305452.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305452.PlaylistManager.broadcast.ERROR".equals(action)) {
            String playlistStatus = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
            if(playlistStatus != null) {
               switch(PlaylistStatus.valueOf(playlistStatus)) {
               case ERROR_EXPANDING:
                  Audio305452.this.hideRefreshProgress();
                  break;
               default:
                  break;
               }
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Background check of the cache against disk and playback. It marks complete entries incomplete
    * when their file is gone, re-queues QUEUED downloads, resets stale PLAYING or STREAMING
    * states, and sets the current track's state. The activity field must be set before execute;
    * onStop cancels the task.
    */
   final class CacheStateTask extends AsyncTask {
      Audio305452 activity;

      protected final void onCancelled() {
      }

      /**
       * Rows repaint only if the scan changed something and the task was not cancelled meanwhile.
       */
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }

      protected final Object doInBackground(Object[] params) {
         boolean changed = false;
         if(this.activity.playlist != null && this.activity.audioCacheService != null) {
            // When isCacheEnabled is false, fileStillCached stays false, so every complete entry
            // is marked incomplete.
            boolean restoreComplete = CachePreferences.isCacheEnabled();
            boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();
            String trackUrl;
            CacheItem.CacheState currentStatus;
            if(this.activity.audioService != null) {
               boolean playlistActive = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
               // When this list is not active, playlistActive is false, and the checks below then
               // treat no row as the current one.
               AudioItem currentItem = playlistActive ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int numItems = this.activity.playlist.size();

               // The cancellation check in the loop condition lets onStop stop a long scan between
               // items.
               for(int i = 0; i < numItems && !this.isCancelled(); ++i) {
                  AudioItem checkItem = this.activity.playlist.getItem(i);
                  if(checkItem != null) {
                     trackUrl = checkItem.uri;
                     boolean isCurrentItem = checkItem.isSameAs(currentItem);
                     if(this.activity.audioCacheService.containsItem(trackUrl)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(trackUrl);
                        if(cacheItem.complete) {
                           boolean fileStillCached = false;
                           if(restoreComplete && this.activity.audioCacheService != null && trackUrl != null && trackUrl.length() > 0) {
                              String path = this.activity.audioCacheService.getFilePath(trackUrl);
                              if(new File(path).exists()) {
                                 fileStillCached = true;
                              }
                           }

                           if(!fileStillCached) {
                              this.activity.audioCacheService.setItemComplete(trackUrl, false);
                              changed = true;
                           }
                        }

                        currentStatus = cacheItem.state;
                        // With auto-download on, entries still queued are requested again, but
                        // only for cacheable, non-live tracks.
                        if(resumeQueued && currentStatus == CacheItem.CacheState.QUEUED) {
                           if(checkItem.isCacheable() && !checkItem.type.isLiveStream()) {
                              this.activity.audioCacheService.downloadItem(checkItem.uri, false, false);
                           }
                        } else if((currentStatus == CacheItem.CacheState.PLAYING || currentStatus == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrentItem)) {
                           this.activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track is marked STREAMING or PLAYING while playing and PAUSED
                     // while paused; a stopped current track keeps its record.
                     if(playlistActive && isCurrentItem) {
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              this.activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STREAMING);
                              changed = true;
                           } else {
                              this.activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        } else if(this.activity.audioService.isPaused()) {
                           this.activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without an audio service only the file-existence check runs; playback states are
               // left as they are.
               int numItems = this.activity.playlist.size();

               for(int i = 0; i < numItems && !this.isCancelled(); ++i) {
                  AudioItem checkItem = this.activity.playlist.getItem(i);
                  if(checkItem != null) {
                     trackUrl = checkItem.uri;
                     if(this.activity.audioCacheService.containsItem(trackUrl)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(trackUrl);
                        if(cacheItem.complete) {
                           boolean fileStillCached = false;
                           if(restoreComplete && this.activity.audioCacheService != null && trackUrl != null && trackUrl.length() > 0) {
                              String path = this.activity.audioCacheService.getFilePath(trackUrl);
                              if(new File(path).exists()) {
                                 fileStillCached = true;
                              }
                           }

                           if(!fileStillCached) {
                              this.activity.audioCacheService.setItemComplete(trackUrl, false);
                              changed = true;
                           }
                        }
                     }
                  }
               }
            }
         } else if(this.activity.playlist != null) {
            AudioCacheService service = this.activity.audioCacheService;
         }

         return new Boolean(changed);
      }
   }
}
