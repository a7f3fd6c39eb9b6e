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
 * The activity serves as the click listener for the transport buttons, as the adapter's row-click
 * listener and as the builder of each row's context menu, so all user actions come back into this
 * one class and are routed by view id, menu group id or position.
 */
public class Audio305496 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
   private static boolean isFirstRun = true;
   /**
    * -1 marks "not resolved yet"; onCreate replaces it with the color from ColorResolver, and the
    * share fallback in onContextItemSelected passes it back to ColorResolver.
    */
   int themeColor = -1;
   /**
    * Static, so one checker is shared by every instance of this screen; only isParentReachable
    * uses it.
    */
   private static ParentChecker parentChecker = new ParentChecker();
   /**
    * Holds the request code (1 ringtone, 2 notification, 3 alarm) while the write-settings screen
    * or the permission prompt is open. -1 means nothing is pending, and every outcome path (deny,
    * cancel, grant, result) puts it back to -1.
    */
   private int pendingPermissionRequest = -1;
   /**
    * Playlist position of the track chosen from the context menu, kept alongside
    * pendingPermissionRequest so the permission result can still tell which track to use.
    */
   private int pendingTrackIndex = -1;
   /**
    * Replaced in onStart with the default play mode read from PodcastPreferences.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Tint for active controls and text; applyToolbarTint overwrites it once the toolbar theme or
    * swatch color is known.
    */
   private int iconTint = -536870913;
   /**
    * Tint for the "off" look of the shuffle and repeat indicators; applyToolbarTint derives it
    * from the toolbar theme's secondary color, falling back to iconTint.
    */
   private int inactiveTint = -536870913;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Set from the return value of bindService in onStart and again by cacheConnection; onStop only
    * unbinds when it is true.
    */
   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Cancelled and dropped in onStop so a background pass cannot keep reporting into a stopped
    * screen.
    */
   private CacheRefreshTask cacheRefreshTask;
   /**
    * The metadata lookup started by onPrepareDialog(3); cleared by showTrackInfo, by cancelling
    * the progress dialog and by onDestroy.
    */
   TrackInfoTask trackInfoTask;
   /**
    * URI of the last live stream whose lookup returned no metadata. isNewHtml compares against it
    * so that stream's info dialog opens at once with empty metadata instead of fetching again; it
    * is kept across recreation under the key "LastBad7Html". Volatile, as lookup callbacks may
    * come from another thread.
    */
   volatile String lastBadHtml;
   /**
    * True from the moment showTrackInfo opens dialog 2 until its OK button or cancel clears it;
    * saved and restored so the dialog contents survive recreation.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private CacheLoader pendingLoad;
   /**
    * serviceBound becomes true only in onServiceConnected, while bindRequested is set the moment
    * bindService is called; onStart and playTrack check both so a second bind is not issued while
    * the first is still connecting.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * These menu flags gate the ringtone, notification, alarm and share entries both when the
    * context menu is built and again when an entry is chosen.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;
   /**
    * Phase of the paused-time blink; each tick of blinkTask shows the label when true and hides it
    * when false, then flips the value.
    */
   private boolean blinkVisible = false;
   /**
    * A Handler made with no arguments uses the looper of the thread that built the activity, so
    * callbacks posted here run on the UI thread even when showTrackInfo is called from a lookup
    * task.
    */
   private final Handler handler = new Handler();
   /**
    * Rotation of the default display, captured once in onCreate.
    */
   private int displayRotation = -1;
   /**
    * Connection to the player service; it runs once per successful bind, which happens from
    * onStart or from playTrack.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // The binder carries a reference to the service object; the activity calls it directly
         // for state, position and playlist queries from here on.
         audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
         serviceBound = true;
         // The seek bar can only be enabled and filled once a service exists, which is why it is
         // refreshed here and not only in onStart.
         updateSeekBar();
         // Reconnecting to a paused service restores the blinking elapsed-time label that signals
         // the paused state.
         if(audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }

         // Reconciles the two playlists: when the service already holds a non-empty playlist with
         // the same identity, the activity adopts the service's instance so current index and
         // playback state stay shared; when the service has none or an empty one, the activity's
         // playlist is handed over.
         if(playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(playlist.isSameAs(servicePlaylist)) {
                  playlist = servicePlaylist;
                  // startIndex is reset to 0 and autoplay is switched off each time the playlist
                  // is handed over or adopted here.
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  // The adapter is pointed at the adopted instance so row highlighting follows the
                  // service's current track rather than a stale copy.
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // needsInitialLoad is true only after a fresh create, never after recreation. It is
            // cleared here so that reconnecting later does not restart track 0.
            // As in refreshPlaylistAdapter, a service playing or paused on this same playlist is left alone.
            if(needsInitialLoad) {
               if(audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                  playTrack(0);
               }
               needsInitialLoad = false;
            }
         }

         // Runs after the playlist reconciliation so the shuffle and repeat icons reflect the
         // stored modes, with the service available as a fallback source.
         updateModeIndicators();
      }

      public final void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };
   /**
    * Connection to the cache service; while it is connected, cache actions call it directly,
    * otherwise they go through intents.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      public final void onServiceConnected(ComponentName name, IBinder service) {
         audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
         cacheServiceBound = true;
         // Each playlist screen uses its own cache file name, so this switch points the shared
         // cache service at this screen's records before anything reads them.
         audioCacheService.switchCache("Audio305496_cache.dat");
      }

      // Clearing the reference makes the cache actions in onContextItemSelected fall back to
      // starting the service with intents.
      public final void onServiceDisconnected(ComponentName name) {
         cacheServiceBound = false;
         audioCacheService = null;
         pendingLoad = null;
      }
   };
   /**
    * Each tick flips the elapsed-time label between VISIBLE and INVISIBLE to show a paused
    * state.
    */
   private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
      // blinkOn is always false, so the final assignment simply inverts blinkVisible on each tick.
      public final void run() {
         boolean blinkOn = false;
         // Nothing happens until setCurrentTimeText or stopBlinking has looked the label up, since
         // the view reference is fetched lazily.
         if(currentTimeView != null) {
            if(blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkVisible = !blinkVisible?true:blinkOn;
         }

      }
   });
   private int toolbarColor;
   private String statusText;

   /**
    * Builds share text for a track as "title (artist, album, year)", leaving out empty parts and
    * adding the URI when the item has one. Example: title "Track 1", artist "Reader", no album,
    * year "2001" gives "Track 1 (Reader, 2001)". An item with no title falls back to its URI, and
    * a null item gives an empty text; in every case the result is wrapped in the listening_to
    * format string.
    */
   private String describeItem(AudioItem item) {
      String text = "";
      int versionResId;
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The parentheses are added only when at least one of artist, album or year is
            // present, so a bare title never gets "()".
            if(hasArtist || hasAlbum || hasYear) {
               text = text + title + " (";
               if(hasArtist) {
                  text = text + artist;
                  if(hasAlbum) {
                     text = text + ", " + album;
                  }

                  if(hasYear) {
                     text = text + ", " + year;
                  }
               } else if(hasAlbum) {
                  text = text + album;
                  if(hasYear) {
                     text = text + ", " + year;
                  }
               } else if(hasYear) {
                  text = text + year;
               }

               text = text + ")";
            } else {
               text = text + title;
            }

            // The URI is joined with a single space, and only when hasUrl is true, so local or
            // asset paths are not shared.
            if(item.hasUrl()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + item.uri;
            }
         } else {
            String fileUrl = item.uri;
            if(fileUrl != null && fileUrl.length() > 0) {
               text = text + item.uri;
            }
         }
      }

      // Even an empty text still goes through listening_to, so the returned string holds whatever
      // that resource adds around its argument.
      versionResId = R.string.listening_to;
      Object[] formatArgs = new Object[1];
      formatArgs[0] = text;
      return this.getString(versionResId, formatArgs);
   }

   /**
    * Second stage of "set as" after write-settings access is confirmed: it records the request,
    * then either asks for storage permission (with an explanation dialog when Android recommends
    * one) or, if permission is already granted, sets the sound at once and clears the pending
    * fields.
    */
   private void requestSetAsPermission(int requestCode, int trackIndex) {
      this.pendingPermissionRequest = requestCode;
      this.pendingTrackIndex = trackIndex;
            if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         // When the system says a rationale should be shown (typically after an earlier denial),
         // the explanation dialog comes first and only its OK button leads to the real prompt.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            String message = this.getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  // Only the positive button goes on to the system permission prompt.
                  case DialogInterface.BUTTON_NEGATIVE:
                     Audio305496.this.pendingPermissionRequest = -1;
                     Audio305496.this.pendingTrackIndex = -1;
                     break;
                  case DialogInterface.BUTTON_POSITIVE:
                     // The stored request code is reused as the permission request code, so
                     // onRequestPermissionsResult can map 1, 2 and 3 back to ringtone,
                     // notification and alarm.
                     ActivityCompat.requestPermissions(Audio305496.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio305496.this.pendingPermissionRequest);
                     break;
                  default:
                     Audio305496.this.pendingPermissionRequest = -1;
                     Audio305496.this.pendingTrackIndex = -1;
                  }

               }
            };
            // Dismissing the explanation by back or outside touch clears the pending request just
            // like the Cancel button.
            this.showConfirmDialog(message, listener, new DialogInterface.OnCancelListener() {
               public final void onCancel(DialogInterface dialog) {
                  Audio305496.this.pendingPermissionRequest = -1;
                  Audio305496.this.pendingTrackIndex = -1;
               }
            });
         } else {
            // No explanation needed: the system prompt is shown directly and the result arrives in
            // onRequestPermissionsResult with the same code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      } else {
         // Permission already granted: the code maps 1, 2 and 3 to TYPE_RINGTONE,
         // TYPE_NOTIFICATION and TYPE_ALARM; any other code sets nothing, but the pending fields
         // are still cleared.
         switch(requestCode) {
         case 1:
            this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
         }

         this.pendingPermissionRequest = -1;
         this.pendingTrackIndex = -1;
      }

   }

   /**
    * Contents of the track-info dialog: showTrackInfo fills them, onSaveInstanceState stores them,
    * onCreate restores them and onPrepareDialog(2) reads them to fill the view.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info is being fetched while the progress dialog (id 3) is open; it is saved in
    * the instance state so a recreated screen can restart the lookup.
    */
   AudioItem pendingTrackInfoItem;

   /**
    * Completion point of every track-info lookup, possibly called from a task callback. The task
    * and pending item are cleared right away; the rest is posted to the handler, which closes the
    * progress dialog, fills the info fields and opens dialog 2.
    */
   void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
      this.trackInfoTask = null;
      this.pendingTrackInfoItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            public final void run() {
               // removeDialog, unlike dismiss, also drops the cached dialog instance, so the next
               // lookup gets a freshly prepared progress dialog.
               Audio305496.this.removeDialog(3);
               String nl = System.getProperty("line.separator");
               // TrackMetadata.empty() is compared by identity, so only that shared empty instance
               // (or null) counts as "no metadata".
               if(metadata != null && metadata != TrackMetadata.empty()) {
                  // A non-empty stream song title is placed under the track title after a blank
                  // line, for example "Station" + two line separators + "Current Song".
                  if(metadata.getSongTitle().length() > 0) {
                     Audio305496.this.trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                  } else {
                     Audio305496.this.trackInfoTitle = item.title;
                  }

                  // Five lines, one per line separator: online/offline by whether status is
                  // non-zero, then current and unique listeners, peak listeners, maximum listeners
                  // and bitrate, each through its own format string.
                  Audio305496.this.trackInfoShoutcast = (metadata.status != 0?Audio305496.this.getString(R.string.metadata_status_online):Audio305496.this.getString(R.string.metadata_status_offline)) + nl + Audio305496.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + nl + Audio305496.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + nl + Audio305496.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + nl + Audio305496.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
               } else {
                  Audio305496.this.trackInfoTitle = item.title;
                  Audio305496.this.trackInfoShoutcast = "";
               }

               // Artist, album and year are always blanked here, so for any dialog opened by this
               // method onPrepareDialog hides those three sections.
               Audio305496.this.trackInfoArtist = "";
               Audio305496.this.trackInfoAlbum = "";
               Audio305496.this.trackInfoYear = "";
               Audio305496.this.trackInfoDescription = item.description;
               // A new dialog starts scrolled to the top; only a restored dialog keeps its saved
               // scroll position.
               Audio305496.this.trackInfoScrollY = 0;
               Audio305496.this.showingTrackInfo = true;
               Audio305496.this.showDialog(2);
               // A live stream that produced no metadata is remembered, so asking again for the
               // same stream skips the network lookup in onPrepareDialog.
               if ((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream() && Audio305496.this.isNewHtml(item.uri)) {
                  Audio305496.this.lastBadHtml = item.uri;
               }
            }
         });
      }

   }

   /**
    * Checks in order: external storage mounted, a playlist exists, the index is valid, the item is
    * not a live stream and, for ringtones only, the device has telephony; each failure shows a
    * long toast. When all pass, SetRingtoneService gets the item, the playlist folder and the
    * sound type.
    */
   private void setAsSound(int trackIndex, int type) {
      String storageState = Environment.getExternalStorageState();
      // "mounted" is the value of Environment.MEDIA_MOUNTED; read-only or removed storage fails
      // here.
      if("mounted".equals(storageState)) {
         if(this.playlist != null) {
            AudioItem playlistItem = null;
            AudioItem item;
            if(this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            } else {
               // An invalid index leaves item null, which ends in the "could not get selected
               // item" toast.
               item = playlistItem;
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  String message = this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)});
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               } else if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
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
         String message = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)});
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Shuffle on keeps the current drawable and only switches to the active tint; sequential and
    * any other value restore the shuffle drawable with the inactive tint.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         switch(shuffleMode) {
         case SEQUENTIAL:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            button.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
            break;
         default:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Applies a shuffle mode to the local playlist, to the service's playlist, to the indicator and
    * to the stored preference, then shows the optional toast. A null or empty toastText shows
    * nothing, which the options menu uses.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist audioServicePlaylist = null;
      if(this.audioService != null) {
         audioServicePlaylist = this.audioService.getPlaylist();
      }

      // The service's playlist is shuffled only when its order differs from the local one (or
      // there is no local playlist), so one playlist shared by both is not shuffled twice.
      if(audioServicePlaylist != null) {
         audioServicePlaylist.shuffleMode = shuffleMode;
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !audioServicePlaylist.hasSameOrder(this.playlist))) {
            audioServicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(shuffleMode);
      // This preference file name is shared with loadShuffleMode and loadRepeatMode; commit writes
      // synchronously, so the very next read sees the new mode.
      SharedPreferences preferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if(toastText != null && toastText.length() > 0) {
         this.showToast(toastText);
      }

   }

   /**
    * OFF and any other value show the plain repeat icon with the inactive tint; ONE_TRACK switches
    * to the repeat-one icon and ALL_TRACKS keeps the plain icon, both with the active tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatIndicator != null) {
         switch(repeatMode) {
         case OFF:
            repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatIndicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            repeatIndicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
            break;
         default:
            repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Same pattern as setShuffleMode: service first, then the local playlist, the indicator, the
    * stored REPEAT_MODE value and an optional toast; each step is skipped when its target is null.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      this.updateRepeatIndicator(repeatMode);
      SharedPreferences preferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(toastText != null && toastText.length() > 0) {
         this.showToast(toastText);
      }

   }

   /**
    * One listener serves both buttons, so callers tell OK from Cancel by the which argument
    * (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers back and outside touches.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Exactly one of play and pause is visible: pause only when audio is playing and the service
    * holds this screen's playlist, so audio from another playlist still shows play here.
    */
   private void updatePlayPauseButtons(boolean audioIsPlaying) {
      boolean isPlaying = audioIsPlaying && this.isPlaylistPlaying();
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

   // True when the cached copy of the given track exists on disk
   private boolean cachedFileExists(String uri) {
      // Any missing piece (no cache service, null or empty URI) gives false without touching the
      // file system.
      return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
   }

   /**
    * Null is never "new"; any other URI is new unless it equals the last stream that returned no
    * metadata.
    */
   private boolean isNewHtml(String html) {
      return html != null && !html.equals(this.lastBadHtml);
   }

   private static String getTimeText(int msec) {
      return TimeFormatter.format(msec);
   }

   /**
    * First stage of "set as": it records the request, explains why system-settings write access is
    * needed, and on OK opens the system screen for this package with request code 50.
    * onActivityResult then checks the access again and continues with requestSetAsPermission.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
      this.pendingPermissionRequest = requestCode;
      this.pendingTrackIndex = trackIndex;
      String message = this.getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               Audio305496.this.pendingPermissionRequest = -1;
               Audio305496.this.pendingTrackIndex = -1;
               break;
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
               Audio305496.this.startActivityForResult(intent, 50);
               break;
            default:
               Audio305496.this.pendingPermissionRequest = -1;
               Audio305496.this.pendingTrackIndex = -1;
            }

         }
      };
      this.showConfirmDialog(message, listener, new DialogInterface.OnCancelListener() {
         public final void onCancel(DialogInterface dialog) {
            Audio305496.this.pendingPermissionRequest = -1;
            Audio305496.this.pendingTrackIndex = -1;
         }
      });
   }

   // Hands the given playlist to the service, keeping the service's current track selected
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Does nothing without a service or a new playlist. With no service playlist, the new one is
      // handed over directly.
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.prepare();
            // When the service's playlist still matches the screen's old one, the new playlist is
            // handed over as is. Otherwise it is handed over only if it is the same list as the
            // service's; a service playing some other list is left untouched by the return.
            if(!servicePlaylist.matches(this.playlist)) {
               if(!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               // Carries the current track across. Example: the service shows index 5, but the
               // item there is not what it is playing; the playing item is found at index 7 in the
               // new playlist (by item, then by URI), so the new playlist's current index becomes
               // 7.
               int currentTrackIndex = servicePlaylist.getCurrentIndex();
               if(currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     currentTrackIndex = newPlaylist.indexOf(currentItem);
                     if(currentTrackIndex == -1) {
                        currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     currentTrackIndex = -1;
                  }
               }

               // An index of -1 (track not found or nothing playing) is skipped, so the new
               // playlist keeps its own current index.
               if(newPlaylist.isValidIndex(currentTrackIndex)) {
                  newPlaylist.setCurrentIndex(currentTrackIndex);
               }
            }

            // The new playlist takes the service's live state so screens reading playbackState
            // from it see playing or paused correctly.
            newPlaylist.playbackState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }
   }

   private Toast toast;

   /**
    * A single Toast is reused, so a quick series of messages replaces the text instead of queuing
    * toasts.
    */
   private void showToast(String message) {
      // Null or empty messages are ignored.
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
    * A textColor of -1 means "use the toolbar theme": the active tint comes from the theme's
    * primary color. Any other value is used as the active tint directly. If the theme attribute
    * resolves to 0, the active tint keeps its previous value.
    */
   private void applyToolbarTint(int textColor) {
      int toolbarThemeResId;
      if(textColor == -1) {
         toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(toolbarThemeResId != 0) {
            this.iconTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
         }
      } else {
         this.iconTint = textColor;
      }

      // The inactive tint starts equal to the active one and is replaced by the theme's secondary
      // color when a toolbar theme exists.
      this.inactiveTint = this.iconTint;
      toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(toolbarThemeResId != 0) {
         this.inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.iconTint);
      }

      // Play, pause, previous, next and the time and title texts get the active tint; shuffle and
      // repeat start with the inactive tint until their own update methods set the real state.
      ImageView playImageView = (ImageView)this.findViewById(R.id.play);
      if(playImageView != null) {
         playImageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
      }

      playImageView = (ImageView)this.findViewById(R.id.pause);
      if(playImageView != null) {
         playImageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)this.findViewById(R.id.track_title);
      if(textView != null) {
         textView.setTextColor(this.iconTint);
      }

      textView = (TextView)this.findViewById(R.id.time_current);
      if(textView != null) {
         textView.setTextColor(this.iconTint);
      }

      playImageView = (ImageView)this.findViewById(R.id.prev);
      if(playImageView != null) {
         playImageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
      }

      playImageView = (ImageView)this.findViewById(R.id.next);
      if(playImageView != null) {
         playImageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
      }

      playImageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(playImageView != null) {
         playImageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
      }

      playImageView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(playImageView != null) {
         playImageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView)this.findViewById(R.id.time_total);
      if(textView != null) {
         textView.setTextColor(this.iconTint);
      }

   }

   /**
    * View references found lazily by their setters and reused; onStop drops trackTitleView and the
    * seek bar so they are looked up again after a restart.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView currentTimeView;
   private TextView totalTimeView;

   private void setTotalTimeText(String text) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }

   }

   /**
    * Marks the position as current, hands the playlist to the service and sends a play intent
    * carrying the track index. Nothing is sent when the adapter has no item at that position or no
    * service is bound. If the service is not bound yet, the same intent is used to bind so the
    * screen connects to it.
    */
   private void playTrack(int position) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(position);
      }

      PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item = null;
      if(playlistAdapter != null) {
         // The item comes from the adapter rather than the playlist, so a missing adapter means no
         // playback.
         item = playlistAdapter.getItem(position);
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", position);
         this.startService(intent);
         // Clearing the title view reference makes the next updateSeekBar look it up again and
         // refill it with the service's now-playing text.
         this.trackTitleView = null;
         if(!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            // Already bound: refresh the seek bar now. Otherwise onServiceConnected refreshes it
            // after binding.
            this.updateSeekBar();
         }
      }

   }

   private void setCurrentTimeText(String text) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }

   }

   /**
    * Polls the service once a second while it plays: it moves the seek bar and elapsed label, then
    * reposts itself on the seek bar. When playback is not playing, it stops reposting, and the
    * chain starts again from updateSeekBar.
    */
   private Runnable progressUpdater = new Runnable() {
      public final void run() {
         if(audioService != null) {
            if(seekBar != null) {
               int seconds = audioService.getPosition();
               // -1 is the service's "no position" value; the label then shows "0:00".
               if(seconds != -1) {
                  seekBar.setProgress(seconds);
                  setCurrentTimeText(getTimeText(seconds));
               } else {
                  seekBar.setProgress(seconds);
                  setCurrentTimeText("0:00");
               }

               if(audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }

            }
         }
      }
   };
   /**
    * Always returns "audio_event"; callers in this class call it and discard the result.
    */
   private static String getEventKey() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Only the three RingtoneManager types are accepted; any other value throws
    * IllegalArgumentException, which is safe here because callers pass only those three.
    */
   private String getSoundTypeName(int type) {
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

   private TextView trackTitleView;

   /**
    * statusText also backs the saved instance state and the Stopped and NOW_PLAYING_TEXT_CHANGED
    * checks, so it is updated even when the title view cannot be found.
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

   /**
    * Asks the playlist manager service to rebuild the playlist from this screen's resource arrays
    * and save it afterwards under Audio305496_playlist.json. A playlist descriptor with the fixed
    * id, the automatic source, the stored modes and this class name is placed in the manager's
    * static slot first, and the outcome comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio305496_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.playlistId = "Audio305496/playlist_788346_504518_305496";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = this.loadShuffleMode();
      builder.repeatMode = this.loadRepeatMode();
      builder.ownerClassName = this.getClass().getName();
      Audio305496_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305496_track_files);
      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305496_track_titles);
      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305496_track_descriptions);
      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305496_track_types);
      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305496_playlist.json");
      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      // Starts the refresh spinner now, or marks it to start once the options menu exists.
      this.expandRefreshAction();
   }

   /**
    * Creates the adapter on first use, and afterwards only swaps in the current playlist so the
    * list keeps its adapter. The scroll position saved by savePlaylistState is restored, and the
    * first-launch autoplay is considered here as well as in onServiceConnected, whichever has both
    * a playlist and a service first.
    */
   private void refreshPlaylistAdapter() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio305496));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if(preferences != null) {
            // "listIndex" lives in the activity's own preferences, written by savePlaylistState; 0
            // is used when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         // The first-launch autoplay starts track 0 only when the service is stopped, or paused on
         // another playlist.
         if(this.needsInitialLoad && this.playlist != null && this.audioService != null) {
            boolean different = this.playlist.isSameAs(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !different) {
               this.playTrack(0);
            }

            this.needsInitialLoad = false;
         }
      }

   }

   /**
    * True when the track list needs the playlist manager (load or expand) rather than being built
    * directly from resources; saved and restored with the instance state.
    */
   private boolean playlistExpandable;
   /**
    * Set in onCreate only when there is no saved state, and cleared once the first-launch autoplay
    * decision has been made.
    */
   private boolean needsInitialLoad;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean retainingConfig;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The stored REPEAT_MODE name wins, with OFF as the default when nothing is stored. The
    * playlist, then the service, then OFF are used only if the preferences object is null. Enum
    * valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences preferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
      if(preferences != null) {
         repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if(repeatMode == null) {
         if(this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * Same lookup for the shuffle mode under "PLAYLIST_MODE", with SEQUENTIAL as the default and
    * the same fallback order.
    */
   private Playlist.ShuffleMode loadShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences preferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
      if(preferences != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if(shuffleMode == null) {
         if(this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Saves, in the activity's own preferences, the first fully visible row as "listIndex" (0 when
    * no row is fully visible), plus the playlist's state name and current index. onPause and the
    * refresh action call it.
    */
   private void savePlaylistState() {
      if(this.layoutManager != null) {
         int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisibleItem == -1) {
            firstVisibleItem = 0;
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstVisibleItem);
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
    * True whenever the service holds the same playlist as this screen, whether that playlist is
    * playing, paused or stopped.
    */
   private boolean isPlaylistPlaying() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * Before Android 6.0 (M) write access to system settings needs no runtime grant, so this is
    * true; from M on it asks Settings.System.canWrite.
    */
   private boolean canWriteSettings() {
      boolean success = true;
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         success = Settings.System.canWrite(this);
      }

      return success;
   }

   /**
    * Stopping the timer alone could leave the label hidden mid-blink, so it is forced back to
    * visible.
    */
   private void stopBlinking() {
      if(this.blinkTask != null && this.currentTimeView != null) {
         this.blinkTask.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * A missing TelephonyManager counts as telephony being present. PHONE_TYPE_NONE
    * counts as none, which hides and blocks the ringtone option.
    */
   private boolean hasTelephony() {
      // "phone" is Context.TELEPHONY_SERVICE.
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Refresh menu item kept after the menu is built so the spinner can be expanded or collapsed
    * later; null while the menu is absent or has no refresh action.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a spinner request made before the menu existed; onCreateOptionsMenu acts on it, and
    * it is saved across recreation.
    */
   private boolean progressWhenReady;
   /**
    * Whether the refresh item belongs in the menu; onCreateOptionsMenu removes the item when it is
    * false.
    */
   private boolean needRefreshAction;
   /**
    * Expanding the action view shows the refresh item's progress. Without the menu item yet, the
    * request is deferred through progressWhenReady.
    */
   private void expandRefreshAction() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.progressWhenReady = false;
      } else {
         this.progressWhenReady = true;
      }

   }

   /**
    * Also clears the deferred flag, so a menu built later will not start a spinner for a finished
    * or failed load.
    */
   void collapseRefreshAction() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.progressWhenReady = false;
   }

   /**
    * Used when playback stops: seek bar to 0 and elapsed label to "0:00".
    */
   private void resetProgress() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTimeText("0:00");
   }

   private SeekBar seekBar;
   /**
    * Finds the seek bar every time, then enables it only when the service holds this playlist.
    * With a prepared track it sets max to the duration, fills position and duration labels (-1
    * shows "0:00") and starts the once-a-second ticks while playing; without a track it only
    * zeroes progress. User drags seek the service only while this playlist is in the service, but
    * always update the elapsed label.
    */
   private void updateSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlaylistPlaying()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is filled from the service only when the view reference was cleared,
               // for example by playTrack or onStop.
               if(this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getPosition();
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  String positionText = TimeFormatter.format(position);
                  this.setCurrentTimeText(positionText);
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTimeText("0:00");
               }

               int duration = this.audioService.getDuration();
               if(duration != -1) {
                  String durationText = TimeFormatter.format(duration);
                  this.setTotalTimeText(durationText);
               } else {
                  this.setTotalTimeText("0:00");
               }

               // A new tick chain is started only while playing; progressUpdater stops itself once
               // playing ends.
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if(fromUser && Audio305496.this.audioService != null) {
                     if(Audio305496.this.isPlaylistPlaying()) {
                        Audio305496.this.audioService.seekTo(progress);
                     }

                     Audio305496.this.setCurrentTimeText(getTimeText(progress));
                  }

               }

               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }

   }

   /**
    * The manager reads the playlist from its static slot, so the slot is filled before the SAVE
    * intent is sent.
    */
   private void savePlaylistToFile() {
      Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager.action.SAVE", null, this, Audio305496_PlaylistManager.class);
      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305496_playlist.json");
      Audio305496_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   private void startBlinking() {
      if(this.blinkTask != null) {
         this.blinkTask.start();
      }
   }

   /**
    * Both icons follow the stored modes, with the fallbacks in the load methods.
    */
   private void updateModeIndicators() {
      this.updateShuffleIndicator(this.loadShuffleMode());
      this.updateRepeatIndicator(this.loadRepeatMode());
   }

   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onItemClick(int position) {
      // Negative positions (such as a row no longer bound to data) are ignored.
      if(position >= 0) {
         this.playTrack(position);
         Audio305496.getEventKey();
         this.getActivityTitleForAnalytics();
      }

   }

   /**
    * Every entry uses its playlist position as the item id and its action as the group id (6 info,
    * 1 ringtone, 2 notification, 3 alarm, 4 share), which is how onContextItemSelected routes it.
    * Track info is offered only when the item exists, and the ringtone entry needs telephony.
    */
   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem headerItem = this.playlist.getItem(position);
         if(headerItem != null) {
            menu.setHeaderTitle(headerItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneMenuEnabled && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio305496_activity_title);
   }

   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Asks the shared checker whether the parent screen can be reached, passing the fixed key
    * "material".
    */
   protected boolean isParentReachable() {
      return Audio305496.parentChecker.isReachable(this, "material");
   }

   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the request code used when opening the write-settings screen. If access is now
      // granted and a request is pending, it continues to the storage permission step; otherwise
      // the pending request is dropped.
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
               this.requestSetAsPermission(this.pendingPermissionRequest, this.pendingTrackIndex);
            }
         } else {
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Routes transport and indicator clicks by view id. Play, pause and stop need a bound service.
    * Previous and next go to the service when it holds this playlist; otherwise they only move the
    * local playlist's cursor and redraw the rows, or toast when there is no playlist.
    */
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         int i;
         if(id == R.id.play) {
            if(this.audioService != null) {
               // Play hands the playlist over first so the service plays from this screen's list,
               // starting at the playlist's current index (0 without a playlist).
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               i = 0;
               if(this.playlist != null) {
                  i = this.playlist.getCurrentIndex();
               }

               intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", i);
               intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               Audio305496.getEventKey();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(stopIntent);
            }
         } else {
            String message;
            if(id == R.id.prev) {
               if(this.isPlaylistPlaying()) {
                  Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                  this.startService(intent);
               } else if(this.playlist != null) {
                  // Not playing this list: only the highlighted row changes, and the next play
                  // press starts from it.
                  this.playlist.previous();
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  message = this.getString(R.string.error_no_playlist);
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               }
            } else if(id == R.id.next) {
               if(this.isPlaylistPlaying()) {
                  Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                  this.startService(intent);
               } else if(this.playlist != null) {
                  this.playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  message = this.getString(R.string.error_no_playlist);
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               }
            } else {
               Playlist.ShuffleMode shuffleMode;
               String toastText;
               // The toggle reads the stored mode, not the playlist field, so it stays correct
               // even before a playlist exists.
               if(id == R.id.indicator_shuffle) {
                  shuffleMode = this.loadShuffleMode();
                  if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                     toastText = this.getString(R.string.audio_shuffle_is_on);
                     this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
                  } else {
                     int messageId = R.string.audio_shuffle_is_off;
                     toastText = this.getString(messageId);
                     this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
                  }
               } else if(id == R.id.indicator_repeat) {
                  // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                  // its own toast; for example a stored ONE_TRACK becomes ALL_TRACKS with the
                  // "repeating all songs" message.
                  Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                  switch(repeatMode) {
                  case OFF:
                     i = R.string.repeating_current_song;
                     toastText = this.getString(i);
                     this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                     break;
                  case ONE_TRACK:
                     i = R.string.repeating_all_songs;
                     toastText = this.getString(i);
                     this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                     break;
                  case ALL_TRACKS:
                     i = R.string.repeat_is_off;
                     toastText = this.getString(i);
                     this.setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                  default:
                     break;
                  }
               }
            }
         }
      }

   }

   /**
    * Routes context-menu choices by group id, with the item id carrying the playlist position.
    * Groups 1 to 3 start the "set as" flow (write-settings first if needed), 4 shares, 6 opens
    * track info, 11 to 13 and 19 manage cached copies, 14 to 18 control playback of that track.
    * Unknown groups and item id -1 go to the superclass.
    */
   public boolean onContextItemSelected(MenuItem item) {
      boolean handled = true;
      int itemId = item.getItemId();
      if(itemId == -1) {
         handled = super.onContextItemSelected(item);
      } else {
         label137:
         switch(item.getGroupId()) {
         case 1:
            // With write access already present the flow skips straight to the storage permission;
            // otherwise the write-settings request stores the same code and track for the return
            // trip.
            if(this.ringtoneMenuEnabled) {
               if(this.canWriteSettings()) {
                  this.requestSetAsPermission(1, itemId);
                  break;
               }

               this.requestWriteSettingsPermission(1, itemId);
            }
            break;
         case 2:
            if(this.notificationMenuEnabled) {
               if(this.canWriteSettings()) {
                  this.requestSetAsPermission(2, itemId);
                  break;
               }

               this.requestWriteSettingsPermission(2, itemId);
            }
            break;
         case 3:
            if(this.alarmMenuEnabled) {
               if(this.canWriteSettings()) {
                  this.requestSetAsPermission(3, itemId);
                  break;
               }

               this.requestWriteSettingsPermission(3, itemId);
            }
            break;
         case 4:
            if(this.shareMenuEnabled) {
               Intent shareIntent;
               boolean canShare;
               if(this.playlist != null) {
                  AudioItem track = this.playlist.getItem(itemId);
                  if(track != null) {
                     // Share text comes from describeItem; the extra fallback formats listening_to
                     // with the value ColorResolver returns for themeColor.
                     String text = this.describeItem(track);
                     if(text.length() == 0) {
                        int resId = R.string.listening_to;
                        String colorName = ColorResolver.resolve(this, this.themeColor);
                        Object[] formatArgs = new Object[]{colorName};
                        text = this.getString(resId, formatArgs);
                     }

                     // ACTION_SEND with a text/plain body, started without a chooser.
                     shareIntent = new Intent("android.intent.action.SEND");
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra("android.intent.extra.TEXT", text);
                     canShare = true;
                  } else {
                     shareIntent = null;
                     int messageResId = R.string.error_could_not_get_selected_item;
                     canShare = false;
                     Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                  }
               } else {
                  shareIntent = null;
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  canShare = false;
               }

               if(canShare) {
                  this.startActivity(shareIntent);
               }
            }
            break;
         case 6:
            if(this.playlist != null) {
               AudioItem track = this.playlist.getItem(itemId);
               if(track != null) {
                  track.type.isLiveStream();
                  // Only the item is recorded here; showDialog(3) opens the progress dialog, and
                  // onPrepareDialog(3) starts the matching lookup.
                  this.pendingTrackInfoItem = track;
                  this.showDialog(3);
               }
            }
            break;
         case 11:
            if(this.playlist == null) {
               break;
            }

            AudioItem trackToCache = this.playlist.getItem(itemId);
            if(trackToCache == null) {
               break;
            }

            // Live streams and items that are not cacheable cannot be downloaded, so the choice is
            // ignored for them.
            if(!trackToCache.isCacheable() || trackToCache.type.isLiveStream()) {
               break;
            }

            if(this.audioCacheService != null) {
               // Download with autoplay; the last argument is true here and false in group 12.
               // With no bound cache service, the same request goes out as a DOWNLOAD intent with
               // the AUTOPLAY extra.
               this.audioCacheService.downloadItem(trackToCache.uri, false, true);
            } else {
               Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", trackToCache.uri);
               intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
               this.startService(intent);
            }

            Audio305496.getEventKey();
            this.getActivityTitleForAnalytics();
            break;
         case 12:
            if(this.playlist == null) {
               break;
            }

            AudioItem trackToDownload = this.playlist.getItem(itemId);
            if(trackToDownload == null) {
               break;
            }

            if(!trackToDownload.isCacheable() || trackToDownload.type.isLiveStream()) {
               break;
            }

            if(this.audioCacheService != null) {
               this.audioCacheService.downloadItem(trackToDownload.uri, false, false);
            } else {
               Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", trackToDownload.uri);
               intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
               this.startService(intent);
            }
            break;
         case 13:
            if(this.playlist == null) {
               break;
            }

            // Cancelling needs the bound cache service; there is no intent fallback for it.
            if(this.audioCacheService == null) {
               break;
            }

            AudioItem trackToCancel = this.playlist.getItem(itemId);
            if(trackToCancel == null) {
               break;
            }

            this.audioCacheService.cancelDownload(trackToCancel.uri);
            break;
         case 14:
            this.playTrack(itemId);
            Audio305496.getEventKey();
            this.getActivityTitleForAnalytics();
            break;
         case 15:
            this.playTrack(itemId);
            Audio305496.getEventKey();
            this.getActivityTitleForAnalytics();
            break;
         case 16:
            if(this.audioService == null || this.playlist == null) {
               break;
            }

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds; choices on other rows are ignored.
            if(!this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
               break;
            }

            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            this.startService(pauseIntent);
            break;
         case 17:
            if(this.audioService == null || this.playlist == null) {
               break;
            }

            if(!this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
               break;
            }

            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(stopIntent);
            break;
         case 18:
            boolean refreshList;
            if(this.audioService == null || this.playlist == null) {
               break;
            }

            // Restart: the current track is seeked to 0 and its cached size reset to 0. For any
            // other row only the cached size is reset, which needs the cache service, and the list
            // is redrawn when something changed.
            if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               this.audioService.seekTo(0);
               if(this.audioCacheService != null) {
                  this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
               }

               refreshList = true;
            } else if(this.audioCacheService != null) {
               this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
               refreshList = true;
            } else {
               refreshList = false;
            }

            if(refreshList) {
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            break;
         case 19:
            if(this.playlist == null) {
               break;
            }

            AudioItem trackToDelete = this.playlist.getItem(itemId);
            if(trackToDelete == null) {
               break;
            }

            // Delete goes to the cache service directly when bound, or as a DELETE intent
            // otherwise.
            if(this.audioCacheService != null) {
               this.audioCacheService.deleteItem(trackToDelete.uri);
            } else {
               Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", trackToDelete.uri);
               this.startService(intent);
            }
            break;
         default:
            handled = super.onContextItemSelected(item);
            break label137;
         }
      }

      return handled;
   }

   /**
    * Wires the screen up: inflates the transport controls, attaches click listeners, sets up the
    * list, restores saved dialog, title and refresh state, then gets a playlist. If the playlist
    * manager is idle, an expandable playlist is requested with a LOAD intent and any other
    * playlist is built right away from resource arrays. If it is already busy, only the refresh
    * state is restored and the result comes later by broadcast.
    */
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Audio305496_activity_title);
      ViewStub transportViewStub = (ViewStub)this.findViewById(R.id.music_controls);
      if(transportViewStub != null) {
         // The stub is replaced by the music_controls layout; if inflation returns nothing, the
         // stub is hidden so no empty space remains.
         transportViewStub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated controls keep the id from their own layout instead of
         // taking an id from the stub.
         transportViewStub.setInflatedId(View.NO_ID);
         View transportView = transportViewStub.inflate();
         if(transportView == null) {
            transportViewStub.setVisibility(View.GONE);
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

      ImageButton previous = (ImageButton)this.findViewById(R.id.prev);
      if(previous != null) {
         previous.setOnClickListener(this);
      }

      ImageButton next = (ImageButton)this.findViewById(R.id.next);
      if(next != null) {
         next.setOnClickListener(this);
      }

      ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }

      ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      // setHasFixedSize lets the RecyclerView skip re-measuring itself when adapter contents
      // change.
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // Resolved only while still at the -1 marker.
      if(this.themeColor == -1) {
         this.themeColor = ColorResolver.resolve(this);
      }

      boolean trackInfoBeingLoaded = false;
      if(savedInstanceState != null) {
         // The dialog flag also counts as "loading", and a saved pending item sets it too, since
         // either means track-info work survives the recreation.
         trackInfoBeingLoaded = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingTrackInfoItem != null) {
            trackInfoBeingLoaded = true;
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
            this.setTrackTitle(this.statusText);
         }

         this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Only a fresh launch (no saved state) autoplays track 0; recreation after rotation must not
      // restart playback.
      this.needsInitialLoad = savedInstanceState == null;
      // isLoading tells whether the manager is still working for this screen, for example across a
      // rotation; a second LOAD is not sent then.
      if(!Audio305496_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305496_track_types, R.array.Audio305496_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            long maxAge = 0L;
            // The load uses a maximum age of one day. The
            // age is 0 while the track-info dialog is showing or being loaded.
            if(!this.showingTrackInfo && !trackInfoBeingLoaded) {
               maxAge = DateUtils.DAY_IN_MILLIS;
            }

            // LOAD reads Audio305496_playlist.json if it is no older than maxAge; a
            // PLAYLIST_NOT_LOADED answer makes the receiver fall back to expandPlaylist.
            Intent playlistManager = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager.action.LOAD", null, this, Audio305496_PlaylistManager.class);
            playlistManager.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305496_playlist.json");
            playlistManager.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            this.startService(playlistManager);
         } else {
            // Not expandable: the playlist is built in place from the files, titles, descriptions
            // and types arrays, with the stored modes, and shown immediately.
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.playlistId = "Audio305496/playlist_788346_504518_305496";
            playlistExpander = playlistExpander.addTracks(this, R.array.Audio305496_track_files, R.array.Audio305496_track_titles, R.array.Audio305496_track_descriptions, R.array.Audio305496_track_types);
            playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            playlistExpander.shuffleMode = this.loadShuffleMode();
            playlistExpander.repeatMode = this.loadRepeatMode();
            playlistExpander.ownerClassName = this.getClass().getName();
            this.playlist = playlistExpander.build();
            this.refreshPlaylistAdapter();
         }
      } else {
         // On a fresh launch the flags are computed here since the early branch was skipped; on
         // recreation the restored values are kept.
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305496_track_types, R.array.Audio305496_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         if(Audio305496_PlaylistManager.isExpanding(this)) {
            this.expandRefreshAction();
         }
      }

      // The hardware volume keys adjust playback volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      this.findViewById(R.id.contentAdLayout);
      AdManager.initialize();
      // "window" is Context.WINDOW_SERVICE.
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.displayRotation = display.getRotation();
      }

      // The toolbar theme tint is applied now; onToolbarSwatchReady may replace it later with a
      // swatch color.
      this.applyToolbarTint(-1);
   }

   private View trackInfoView;

   /**
    * Dialog 2 shows track info, dialog 3 is the indeterminate "getting track info" progress; other
    * ids go to the superclass. onPrepareDialog fills dialog 2 and starts the lookup behind dialog
    * 3 each time they are shown.
    */
   protected Dialog onCreateDialog(int id) {
      Object dialog;
      switch(id) {
      case 2:
         // The inflated view is kept in a field because onPrepareDialog fills it and
         // onSaveInstanceState reads its scroll position.
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
         dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int which) {
               Audio305496.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialogInterface) {
               Audio305496.this.showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling the progress dialog cancels the running lookup and removes the dialog, so a
         // late result cannot reopen info for an abandoned request. Without a running task it does
         // nothing.
         DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialogInterface) {
               if(Audio305496.this.trackInfoTask != null) {
                  Audio305496.this.trackInfoTask.cancel(true);
                  Audio305496.this.trackInfoTask = null;
                  Audio305496.this.pendingTrackInfoItem = null;
                  Audio305496.this.removeDialog(3);
               }

            }
         };
         progressDialog.setOnCancelListener(listener);
         break;
      default:
         dialog = super.onCreateDialog(id);
      }

      return (Dialog)dialog;
   }

   /**
    * Inflates the list options menu, shows share as an always-visible action with its icon, and
    * keeps or removes refresh based on needRefreshAction. A spinner requested before the menu
    * existed is started here.
    */
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      MenuItem shareItem;
      if(this.shareActionEnabled) {
         shareItem = menu.findItem(R.id.share);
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
         if(this.progressWhenReady) {
            this.expandRefreshAction();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Cancels any running lookup and stops the blink timer so neither reaches the destroyed screen;
    * the service reference is dropped too.
    */
   protected void onDestroy() {
      super.onDestroy();
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackInfoItem = null;
      this.blinkTask.stop();
      this.audioService = null;
   }

   /**
    * goto_current_track only shows the "no current track" toast. Refresh saves the list position
    * and re-expands the playlist. The repeat entries need a playlist to count as handled. The
    * shuffle entries leave handled false, so the superclass also receives them after the mode
    * changes.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         handled = true;
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         break;
      case R.id.refresh:
         handled = true;
         this.savePlaylistState();
         this.expandPlaylist();
         Audio305496.getEventKey();
         this.getActivityTitleForAnalytics();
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
      // The service's now-playing text is used only when the service is prepared and the text is
      // not the no_track placeholder. Otherwise the playlist's current item is described. As a
      // last resort, listening_to is formatted with the screen title.
      case R.id.share:
         handled = true;
         String title = "";
         // Priority order: the service's now-playing text and URL when it has a track, then the
         // playlist's current item through describeItem, then the screen title.
         if(this.audioService != null && this.audioService.hasTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               title = this.getString(R.string.listening_to, new Object[]{nowPlaying});
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.hasUrl()) {
               if(title.length() > 0) {
                  title = title + " ";
               }

               title = title + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = this.playlist.getCurrentItem();
            title = this.describeItem(currentItem);
         }

         if(title.length() == 0) {
            String screenTitle = getString(R.string.Audio305496_activity_title);
            Object[] formatArgs = new Object[]{screenTitle};
            title = this.getString(R.string.listening_to, formatArgs);
         }

         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         shareIntent.putExtra("android.intent.extra.TEXT", title);
         this.startActivity(shareIntent);
         break;
      case R.id.shuffle_mode_off:
         handled = false;
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         break;
      case R.id.shuffle_mode_on:
         handled = false;
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         break;
      case R.id.stop:
         handled = true;
         if(this.audioService != null) {
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(stopIntent);
         }
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * The list position is saved on every pause so refreshPlaylistAdapter can scroll back to it.
    */
   protected void onPause() {
      super.onPause();
      this.savePlaylistState();
      this.retainingConfig = false;
   }

   /**
    * For dialog 2, each time it is shown the title (or the "no title" text) and every optional
    * section are refreshed from the trackInfo fields. For dialog 3 it starts the lookup that suits
    * the pending item, and closes the dialog when there is no item.
    */
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         // Each optional section (artist, album, year, stream info, description) is shown only
         // when its text is non-empty. Otherwise its heading, divider and text are set to GONE.
         if(this.showingTrackInfo && this.trackInfoView != null) {
            // An empty or null title shows the track_has_no_title string instead of a blank
            // heading.
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            String title;
            if(titleText != null) {
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  title = this.trackInfoTitle;
                  titleText.setText(title);
               } else {
                  title = this.getString(R.string.track_has_no_title);
                  titleText.setText(title);
               }
            }

            View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
            View lineView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
                  // The scroll is posted so it runs after the new text is laid out; scrolling
                  // before layout would have no height to scroll into.
                  ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     final ScrollView scrollView1 = scrollView;
                     Runnable scrollRunnable = new Runnable() {
                        public final void run() {
                           scrollView1.scrollTo(0, Audio305496.this.trackInfoScrollY);
                        }
                     };
                     scrollView.post(scrollRunnable);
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
         // Live stream: fetch stream info unless this URI already gave nothing, in which case the
         // dialog opens at once with empty metadata. Asset: read tags through an asset file
         // descriptor. Anything else: remote lookup by URI. Every result path ends in
         // showTrackInfo.
         final AudioItem pendingItem1 = this.pendingTrackInfoItem;
         if(pendingItem1 != null) {
            if(pendingItem1.type.isLiveStream()) {
               if(this.isNewHtml(pendingItem1.uri)) {
                  this.pendingTrackInfoItem = pendingItem1;
                  StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio305496TrackCallback(this, pendingItem1));
                  this.trackInfoTask = task;
                  String[] uris = new String[]{pendingItem1.uri};
                  task.execute(uris);
               } else {
                  TrackMetadata metadata = TrackMetadata.empty();
                  this.showTrackInfo(pendingItem1, metadata);
               }
            } else {
               this.pendingTrackInfoItem = pendingItem1;
               TrackInfoListener listener = new Audio305496TrackInfoListener(this, pendingItem1);
               if(pendingItem1.isAsset()) {
                  AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                  this.trackInfoTask = assetTask;

                  try {
                     String path = pendingItem1.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     // Asset paths are relative to the playlist folder, for example folder "audio"
                     // and URI "001.mp3" give "audio/001.mp3"; a null or empty folder leaves the
                     // URI unchanged.
                     if(folder != null && !"".equals(folder)) {
                        path = folder + "/" + path;
                     }

                     AssetFileDescriptor afd = this.getAssets().openFd(path);
                     assetTask.execute(new AssetFileDescriptor[]{afd});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingTrackInfoItem = null;
                     if(this.handler != null) {
                        this.handler.post(new Runnable() {
                           public final void run() {
                              Audio305496.this.showTrackInfo(pendingItem1, TrackMetadata.empty());
                           }
                        });
                     }
                  }
               } else {
                  RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                  this.trackInfoTask = remoteTask;
                  remoteTask.execute(new String[]{pendingItem1.uri});
               }
            }
         } else if(this.handler != null) {
            this.handler.post(new Runnable() {
               public final void run() {
                  Audio305496.this.removeDialog(3);
               }
            });
         }
      }

   }

   /**
    * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
    * opens, so the checks follow changes made with the indicator buttons.
    */
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
      if(modeItem != null) {
         SubMenu subMenu = modeItem.getSubMenu();
         if(subMenu != null) {
            // Any stored shuffle mode other than SEQUENTIAL ticks "on".
            int defaultItemId = R.id.shuffle_mode_on;
            Playlist.ShuffleMode mode = this.loadShuffleMode();
            if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
               defaultItemId = R.id.shuffle_mode_off;
            }

            MenuItem item = subMenu.findItem(defaultItemId);
            if(item != null) {
               item.setChecked(true);
            }
         }
      }

      modeItem = menu.findItem(R.id.repeat_mode);
      if(modeItem != null) {
         SubMenu subMenu = modeItem.getSubMenu();
         if(subMenu != null) {
            int defaultItemId = R.id.repeat_mode_off;
            Playlist.RepeatMode mode = this.loadRepeatMode();
            switch(mode) {
            case OFF:
               defaultItemId = R.id.repeat_mode_off;
               break;
            case ONE_TRACK:
               defaultItemId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               defaultItemId = R.id.repeat_mode_all;
            }

            MenuItem item = subMenu.findItem(defaultItemId);
            if(item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Finishes the "set as" flow for request codes 1 to 3 when the first result is a grant, using
    * the track kept in pendingTrackIndex; other codes go to the superclass. In every case the
    * pending fields are cleared afterwards.
    */
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         // Request code 3 maps to sound type 4 (alarm), not 3.
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingPermissionRequest = -1;
      this.pendingTrackIndex = -1;
   }

   protected void onRestart() {
      super.onRestart();
      // The AdManager refresh happens only for expandable playlists.
      if(this.playlistExpandable) {
         AdManager.refresh();
      }

   }

   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   protected void onResume() {
      super.onResume();
   }

   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the activity is being recreated for a configuration change; onPause clears it.
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Keeps the pending lookup item, the last stream without metadata, the dialog flag and
    * contents, the spinner and refresh flags and the title text, so onCreate can rebuild the same
    * state.
    */
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingTrackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll position is read from the live dialog only while it is showing; otherwise the
      // last stored value is saved.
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
      outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Reads the default play mode, binds the player and cache services, registers the player,
    * ringtone and playlist-manager receivers (each only once, since onStop nulls them) and
    * refreshes the seek bar.
    */
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getDefaultPlayMode(this);
      if(!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         // The START action and player-type 0 extra travel with the bind intent.
         Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
         // The service is created if needed, but binding alone does
         // not start playback.
         this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }

      if (!this.cacheServiceBound) {
         // bindService returns whether binding was started, so the flag is true even before
         // cacheConnection reports the connection.
         this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if(this.audioServiceReceiver == null) {
         // The DEFAULT category matches the category the service's broadcasts are sent with.
         IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
         filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
         filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
         filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new Audio305496.AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new Audio305496.SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter playlistManagerFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistManagerFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistManagerFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistManagerFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistManagerFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager.broadcast.ERROR");
         playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new Audio305496.PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
         }
      }

      this.updateSeekBar();
   }

   /**
    * Saves an expandable playlist unless a save is already running, cancels the cache pass,
    * unbinds both services, unregisters all receivers and drops view references. Everything here
    * mirrors onStart so a later start can bind and register again.
    */
   protected void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio305496_PlaylistManager.isSaving(this)) {
         this.savePlaylistToFile();
      }

      if(this.cacheRefreshTask != null) {
         this.cacheRefreshTask.cancel(true);
         this.cacheRefreshTask = null;
      }

      // bindRequested covers a bind still in progress, which must also be unbound.
      if(this.serviceBound || this.bindRequested) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      if (this.cacheServiceBound) {
         this.unbindService(this.cacheConnection);
         this.cacheServiceBound = false;
         this.audioCacheService = null;
      }

      if(this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Forgetting these views makes updateSeekBar and setTrackTitle look them up again after
      // restart.
      this.trackTitleView = null;
      this.seekBar = null;
      this.collapseRefreshAction();
   }

   protected boolean isDetailActivity() {
      return false;
   }

   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * A background color of -1 means no swatch color, so the controls keep their background and
    * only the tint is applied.
    */
   protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
      if(backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(musicControls != null) {
            musicControls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarTint(textColor);
   }

   protected void onUserLeaveHint() {
   }

   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            ;
         } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action)) {
            ;
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Background pass that reconciles cache records with the files on disk and with what the player
    * is doing, for every track in the playlist. It returns whether any record changed, and
    * onPostExecute then redraws the list. It reads the activity through its activity field, which
    * has to be assigned before execute is called.
    */
   final class CacheRefreshTask extends AsyncTask {
      Audio305496 activity;

      protected final Object doInBackground(Object[] params) {
         boolean changed = false;
         // Both a playlist and a bound cache service are required; otherwise nothing changes and
         // the result is false.
         if(this.activity.playlist != null && this.activity.audioCacheService != null) {
            boolean cacheEnabled = CachePreferences.isCacheEnabled();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
            if(this.activity.audioService != null) {
               boolean isPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
               AudioItem current;
               if(isPlaying) {
                  current = this.activity.audioService.getCurrentItem();
               } else {
                  // When the service plays another list, the current item is the empty item, so no
                  // row in this playlist counts as current.
                  current = AudioItem.empty();
               }

               int max = this.activity.playlist.size();

               for(int i = 0; i < max; ++i) {
                  if(this.isCancelled()) {
                     break;
                  }

                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     boolean isCurrent = item.isSameAs(current);
                     if(this.activity.audioCacheService.containsItem(uri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                        // A complete entry whose file is gone (or caching is off) is marked incomplete
                        if(cacheItem.complete && !(cacheEnabled && this.activity.cachedFileExists(uri))) {
                           this.activity.audioCacheService.setItemComplete(uri, false);
                           changed = true;
                        }

                        CacheItem.CacheState itemState = cacheItem.state;
                        // With auto-download on, queued entries are fetched, skipping live streams
                        // and items that are not cacheable.
                        if(autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                           if(item.isCacheable() && !item.type.isLiveStream()) {
                              this.activity.audioCacheService.downloadItem(item.uri, false, false);
                           }
                        } else if((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
                           this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track's record follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused.
                     if(isPlaying && isCurrent) {
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                              changed = true;
                           } else {
                              this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        } else if(this.activity.audioService.isPaused()) {
                           this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // No player service: only the check of complete records against missing files is
               // done.
               int count = this.activity.playlist.size();

               for(int i = 0; i < count; ++i) {
                  if(this.isCancelled()) {
                     break;
                  }

                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     if(this.activity.audioCacheService.containsItem(uri) && this.activity.audioCacheService.getCacheItem(uri).complete && !(cacheEnabled && this.activity.cachedFileExists(uri))) {
                        this.activity.audioCacheService.setItemComplete(uri, false);
                        changed = true;
                     }
                  }
               }
            }
         } else if(this.activity.playlist != null) {
            AudioCacheService cacheService = this.activity.audioCacheService;
         }

         return new Boolean(changed);
      }

      protected final void onCancelled() {
      }

      /**
       * The list is redrawn only when the pass was not cancelled, something changed and the list
       * still exists.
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
   }

   /**
    * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's playlist and push it
    * through to the service and the list, NOT_LOADED falls back to expanding from resources, and
    * an ERROR with status ERROR_EXPANDING stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         boolean updateService = true;
         String action = intent.getAction();
         if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Checked before the playlist is replaced: the service is updated only if it exists
            // and has no playlist or the same one as the screen's current playlist, so a service
            // playing another list keeps it.
            if(Audio305496.this.audioService == null || Audio305496.this.audioService.getPlaylist() != null && !Audio305496.this.audioService.getPlaylist().isSameAs(Audio305496.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio305496.this.loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio305496.this.loadShuffleMode();
            // The new playlist takes the stored modes, since those override whatever the file or
            // expansion produced.
            Playlist loadedPlaylist = Audio305496_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               Audio305496.this.playlist = loadedPlaylist;
               Audio305496.this.playlist.repeatMode = repeatMode;
               Audio305496.this.playlist.shuffleMode = shuffleMode;
               Audio305496.this.syncServicePlaylist(Audio305496.this.playlist);
               Audio305496.this.refreshPlaylistAdapter();
               Audio305496.this.updateModeIndicators();
               // A loaded playlist is written back at once; after expansion the manager already
               // saves it because of SAVE_AFTER_EXPANDING.
               Audio305496.this.savePlaylistToFile();
               if(updateService) {
                  Audio305496.this.audioService.setPlaylist(Audio305496.this.playlist);
                  Audio305496.this.audioService.startIndex = 0;
               }

               Audio305496.this.updateSeekBar();
               if(Audio305496.this.audioService != null && Audio305496.this.isPlaylistPlaying() && Audio305496.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Audio305496.this.startBlinking();
               }
            }
         } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio305496.this.expandPlaylist();
         } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Audio305496.this.audioService == null || Audio305496.this.audioService.getPlaylist() != null && !Audio305496.this.audioService.getPlaylist().isSameAs(Audio305496.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio305496.this.loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio305496.this.loadShuffleMode();
            Playlist loadedPlaylist = Audio305496_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               Audio305496.this.playlist = loadedPlaylist;
               Audio305496.this.playlist.repeatMode = repeatMode;
               Audio305496.this.playlist.shuffleMode = shuffleMode;
               Audio305496.this.syncServicePlaylist(Audio305496.this.playlist);
               Audio305496.this.refreshPlaylistAdapter();
               Audio305496.this.updateModeIndicators();
               if(updateService) {
                  Audio305496.this.audioService.setPlaylist(Audio305496.this.playlist);
                  Audio305496.this.audioService.startIndex = 0;
               }
            }

            // The spinner stops whether or not the manager supplied a playlist.
            Audio305496.this.collapseRefreshAction();
         } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            ;
         } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
            if(statusName != null) {
               // PlaylistStatus.valueOf throws IllegalArgumentException for a status name that is
               // not a PlaylistStatus.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch(status) {
               case ERROR_EXPANDING:
                  Audio305496.this.collapseRefreshAction();
                  break;
               default:
                  break;
               }
            }
         }

      }
   }

   /**
    * Updates the transport area from player broadcasts, but only while the service holds this
    * screen's playlist, so broadcasts from another list's playback are ignored.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Audio305496.this.isPlaylistPlaying()) {
            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
               String playerState = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
               intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
               // The state extra must name a PlaybackState; valueOf throws on a null or unknown
               // name.
               AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
               switch(state) {
               // Preparing shows the new title and the pause button and clears the progress;
               // Playing refreshes the seek bar, which also restarts the ticks. Stopped resets
               // progress and clears the title unless it shows no_track, and Paused starts the
               // blink.
               case Preparing:
                  if(Audio305496.this.audioService != null) {
                     Audio305496.this.setTrackTitle(Audio305496.this.audioService.getNowPlayingText());
                  }

                  Audio305496.this.updatePlayPauseButtons(true);
                  Audio305496.this.stopBlinking();
                  if(Audio305496.this.seekBar != null) {
                     Audio305496.this.seekBar.setProgress(0);
                  }

                  Audio305496.this.setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  Audio305496.this.resetProgress();
                  Audio305496.this.updatePlayPauseButtons(false);
                  Audio305496.this.stopBlinking();
                  if(Audio305496.this.statusText != null && !Audio305496.this.statusText.equals(Audio305496.this.getString(R.string.no_track))) {
                     Audio305496.this.setTrackTitle("");
                  }
                  break;
               case Playing:
                  Audio305496.this.updateSeekBar();
                  Audio305496.this.updatePlayPauseButtons(true);
                  Audio305496.this.stopBlinking();
                  break;
               case Paused:
                  Audio305496.this.updatePlayPauseButtons(false);
                  Audio305496.this.startBlinking();
                  break;
               default:
                  break;
               }

               // After any state change the rows are redrawn so the current-track highlight and
               // state icons follow.
               RecyclerView.Adapter adapter = Audio305496.this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
               if(Audio305496.this.seekBar != null) {
                  int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                  Audio305496.this.seekBar.setProgress(position);
                  Audio305496.this.setCurrentTimeText(getTimeText(position));
               }
            } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
               // An empty or missing text becomes the no_track string. A non-empty text arriving
               // while the player is stopped is blanked, unless the title already shows no_track.
               if(nowPlayingText != null && nowPlayingText.length() != 0) {
                  if(Audio305496.this.audioService != null && Audio305496.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                     if(Audio305496.this.statusText != null && !Audio305496.this.statusText.equals(Audio305496.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                     }
                  }
               } else {
                  nowPlayingText = Audio305496.this.getString(R.string.no_track);
               }

               Audio305496.this.setTrackTitle(nowPlayingText);
            } else if(!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action) && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
               String errorMsg = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
               if(errorMsg != null) {
                  Audio305496.this.setTrackTitle(errorMsg);
               }
            }
         }

      }
   }
}
