/*
 * Runs an audio player screen that lists a playlist in a RecyclerView and drives playback through
 * a bound AudioService, with an AudioCacheService bound alongside for per-track download and cache
 * state. onStart binds both services and registers three broadcast receivers, and onStop unbinds
 * and unregisters them after saving the playlist when it is expandable. The playlist is either
 * built at once from resource arrays in onCreate, or loaded and expanded by
 * Audio305582_PlaylistManager, whose broadcasts swap in the new list and hand it to the service.
 * Shuffle and repeat modes persist in shared preferences, and a per-track context menu chains the
 * settings and storage permission requests before starting SetRingtoneService.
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
 * Audio player activity.
 */
public class Audio305582 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.OnTrackContextMenuListener
{
   /**
    * Key in the activity's own preferences (getPreferences) holding the first fully visible list
    * row. saveScrollState writes it on pause and before a refresh, and refreshList reads it back
    * to scroll the list.
    */
   private static final String LIST_INDEX_PREF = "listIndex";

   /**
    * Cache index file name handed to audioCacheService.switchCache each time the cache service
    * connects, so this screen's cache records are kept apart from other screens.
    */
   private static final String LOAD_CACHE_FILENAME = "Audio305582_cache.dat";
   /**
    * Named preferences file holding the shuffle and repeat modes. It is separate from the file
    * that getPreferences returns, which holds the scroll position and the saved player state.
    */
   private static final String SAVE_PREFERENCES_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity";
   /**
    * The stored value is an enum constant name, and getShuffleMode parses it with valueOf, so
    * renaming a ShuffleMode constant would make an old stored value throw
    * IllegalArgumentException.
    */
   private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
   /**
    * Same storage scheme as the shuffle key: the RepeatMode name is written by setRepeatMode and
    * parsed with valueOf in getRepeatMode.
    */
   private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

   /**
    * -1 marks the color as not yet resolved; onCreate replaces it with
    * ColorResolver.resolve(this), and the share fallback text passes it to ColorResolver.resolve.
    */
   int themeColor = -1;

   /**
    * Bundle key under which onSaveInstanceState stores the item whose track info is still being
    * fetched; onCreate treats a restored item as a track-info dialog in progress.
    */
   private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
   /**
    * Bundle key for lastBad7Html, so the remembered stream URI survives recreation and the same
    * stream is not queried again.
    */
   private static final String LAST_BAD7_HTML = "LastBad7Html";
   /**
    * Bundle key for showingTrackInfo; together with the restored fetch item it decides whether
    * onCreate asks for a fresh playlist load.
    */
   private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
   /**
    * The title, album, artist, year, stream-status and description keys that follow let an open
    * track-info dialog be refilled by onPrepareDialog after recreation.
    */
   private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   /**
    * Key for statusText; onCreate passes a restored value straight to setTrackTitle so the title
    * line reappears before the service reconnects.
    */
   private static final String STATUS_TEXT = "StatusText";
   /**
    * Key for startProgressWhenReady, which defers the refresh progress until the options menu
    * exists.
    */
   private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
   /**
    * Key for needRefreshAction, read by onCreateOptionsMenu to keep or remove the refresh item.
    */
   private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
   /**
    * Key for playlistExpandable; when the manager is already loading at recreation, onCreate keeps
    * this saved value instead of recomputing it.
    */
   private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

   /**
    * Dialog id for the track-info dialog, used with showDialog, removeDialog, onCreateDialog and
    * onPrepareDialog; it must differ from GETTING_TRACK_INFO_DIALOG because both go through the
    * same switch.
    */
   static final int TRACK_INFO_DIALOG = 2;

   /**
    * The indeterminate progress shown while track info is fetched.
    */
   private static final int GETTING_TRACK_INFO_DIALOG = 3;

   /**
    * Serves as the analytics activity type and as the prefix of getEventName, which lowercases it
    * to "audio" and returns "audio_event".
    */
   private static final String TOOLBAR_TITLE = "Audio";

   // Ringtone types passed to SetRingtoneService
   private static final int PICK_TARGET_RINGTONE = 1;
   /**
    * getTypeLabel accepts only these three values and throws IllegalArgumentException for any
    * other, so a new target type needs a label case there.
    */
   private static final int PICK_TARGET_NOTIFICATION = 2;
   private static final int PICK_TARGET_ALARM = 4;
   // Context menu groups
   private static final int MENU_GROUP_RINGTONE = 1;
   /**
    * Context menu group ids. onContextItemSelected dispatches on the group id, while the item id
    * carries the playlist position of the long-pressed row.
    */
   private static final int MENU_GROUP_NOTIFICATION = 2;
   private static final int MENU_GROUP_ALARM = 3;
   private static final int MENU_GROUP_SHARE = 4;
   /**
    * The track-info entry is added with this value as its group id, so it takes part in the same
    * group switch as the numbered groups 11 to 19.
    */
   private static final int TRACK_INFO = 6;
   /**
    * Runtime permission request codes passed to requestPermissions and matched in
    * onRequestPermissionsResult. They are not the pick-target values (the alarm code is 3 but its
    * target is 4), so each is mapped to its target explicitly.
    */
   private static final int WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
   private static final int WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
   private static final int WRITE_STORAGE_PERMISSION_REQUEST_ALARM = 3;
   /**
    * Request code for the system write-settings screen; onActivityResult matches it before
    * continuing to the storage permission step.
    */
   private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

   private static boolean firstLaunch = true;

   /**
    * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
    * with the key "material".
    */
   private static ParentChecker parentChecker = new ParentChecker();

   /**
    * Root view of the track-info dialog, inflated once in onCreateDialog; onPrepareDialog fills
    * its fields and onSaveInstanceState reads the scroll offset of its scroll view.
    */
   private View trackInfoView;
   /**
    * Vertical scroll offset of the track-info dialog, restored from the bundle, applied after
    * layout by onPrepareDialog and reset to 0 by showTrackInfo for a new result.
    */
   int trackInfoScrollY;
   /**
    * Text for each dialog section; onPrepareDialog hides a section's heading, divider and text
    * whenever its field is null or empty.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Non-null while a track-info fetch is pending: set before the progress dialog opens, cleared
    * when a result arrives, on cancel or in onDestroy, and saved in the bundle.
    */
   AudioItem trackInfoItem;
   /**
    * The running fetch task; the progress dialog's cancel listener and onDestroy cancel it with
    * interruption and drop the reference.
    */
   TrackInfoTask trackInfoTask;
   /**
    * URI of the last track whose fetch returned no metadata. isNewTrackUri compares against it so
    * onPrepareDialog shows the empty result for that stream instead of querying it again.
    */
   volatile String lastBad7Html;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is not found, so
    * onSaveInstanceState can restore it.
    */
   private String statusText;
   private Playlist playlist;
   /**
    * True when tracks are loaded and expanded by the playlist manager service rather than built
    * directly from resource arrays; it also controls saving in onStop and the ad refresh in
    * onRestart.
    */
   private boolean playlistExpandable;
   private int toolbarColor;
   /**
    * Together with pendingTrackIndex this carries a ringtone request across the settings screen,
    * the rationale dialog and the system prompt; -1 in either means no flow is in progress.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   /**
    * Refreshed from the default play mode on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * Both colors are replaced by applyTheme; activeColor tints the controls and enabled
    * indicators, inactiveColor the indicators whose mode is off.
    */
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;
   /**
    * serviceBinding turns true as soon as bindService is called and serviceBound only once the
    * connection arrives; onStop unbinds when either is set, so a bind still in progress is also
    * released.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * True only for a fresh start with no saved state. Whichever of refreshList and
    * onServiceConnected first sees both a playlist and the service may start track 0, and then
    * clears it so it happens once.
    */
   private boolean initialLoad;
   /**
    * Feature switches for the context menu; a disabled feature is neither added to the menu nor
    * acted upon if its group arrives.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;
   /**
    * Set when a configuration change retains the instance and cleared again in onPause.
    */
   private boolean retainingInstance;
   /**
    * Cached views, looked up lazily by the setters; onStop drops trackTitleView and seekBar so
    * they are looked up again after the next start.
    */
   private SeekBar seekBar;
   private TextView trackTitleView;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private CacheLoader cacheLoader;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   /**
    * A non-null receiver means it is registered; onStart registers each only when null, and onStop
    * unregisters it and sets it back to null, keeping the pair balanced.
    */
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Holds the boolean returned by bindService, so unbindService is called in onStop only when the
    * bind was accepted.
    */
   private boolean cacheBound;
   /**
    * Background cache pass; onStop cancels it so it never touches the services after they are
    * unbound.
    */
   private CacheUpdateTask cacheUpdateTask;
   /**
    * Phase of the paused-time blink, flipped on each blinker tick.
    */
   private boolean blinkVisible = false;
   /**
    * A Handler created without a looper argument uses the constructing thread, here the main
    * thread, so runnables posted to it can touch views and dialogs.
    */
   private final Handler handler = new Handler();
   /**
    * Refresh menu item, null until onCreateOptionsMenu runs or when the refresh action was
    * removed; showRefreshing falls back to a deferred flag while it is null.
    */
   private MenuItem refreshItem;
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
    * playlists.
    */
   private boolean needRefreshAction;
   /**
    * True while the track-info dialog is open; its OK button and its cancel listener both clear
    * it.
    */
   boolean showingTrackInfo;
   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;
   /**
    * Display rotation recorded when the screen is created.
    */
   private int lastRotation = -1;

   // String describing track and radio station name for "listening to" statement
   private String describeTrack(AudioItem item) {
      // Builds the share text "title (artist, album, year) URL". When the title is empty the URI
      // alone is used and the metadata and URL steps are skipped; a null item leaves the
      // description empty. The result is always passed through the listening_to format string.
      String description = "";

      if (item != null) {
         description = item.title;
         if (description == null || description.length() <= 0) {
            description = item.uri;
            if (description == null || description.length() <= 0) {
               description = "";
            }
         } else {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            StringBuilder sb = new StringBuilder();

            // Parentheses are added only when at least one of artist, album or year is present.
            // Example: title "A", artist "B", no album, year "2001" gives "A (B, 2001)"; with only
            // an album "C" it gives "A (C)".
            if (hasArtist || hasAlbum || hasYear) {
               sb.append(description);
               sb.append(" (");
               if (hasArtist) {
                  sb.append(artist);
                  if (hasAlbum) {
                     sb.append(", ");
                     sb.append(album);
                  }
                  if (hasYear) {
                     sb.append(", ");
                     sb.append(year);
                  }
               } else if (hasAlbum) {
                  sb.append(album);
                  if (hasYear) {
                     sb.append(", ");
                     sb.append(year);
                  }
               } else if (hasYear) {
                  sb.append(year);
               }
               sb.append(")");
               description = sb.toString();

            }

            if (item.hasUrl()) {
               sb = new StringBuilder();
               sb.append(description);
               if (description.length() > 0) {
                  sb.append(" ");
               }
               sb.append(item.uri);
               description = sb.toString();
            }
         }
      }

      return getString(R.string.listening_to, description);
   }

   /**
    * Reconciles the cache service's per-item records with the cache preferences and the player's
    * state, one playlist item at a time, off the main thread. It reads activity fields without a
    * null check, so the activity field must be assigned before execute.
    */
   final class CacheUpdateTask extends AsyncTask<Object, Integer, Boolean> {
      Audio305582 activity;

      @Override
      protected final Boolean doInBackground(Object... params) {
         // Becomes true whenever any record is changed, and onPostExecute redraws the list only in
         // that case.
         boolean result = false;

         if (activity.playlist != null && activity.audioCacheService != null) {
            boolean keepContentCache = CachePreferences.isCacheEnabled();
            boolean autoDownloadQueued = CachePreferences.isAutoDownloadEnabled();
            // With the player bound, completion, queued downloads and playing state are all
            // synced; without it only stale completion flags are cleared.
            if (activity.audioService != null) {
               boolean currentPlaylist =
                     activity.playlist.isSameAs(activity.audioService.getPlaylist());

               // For a playlist the service is not playing, the empty item stands in as the
               // current one, so isSameAs fails for every row and no row is treated as current.
               AudioItem currentItem = (currentPlaylist ? activity.audioService.getCurrentItem() :
                                        AudioItem.empty());

               int n = activity.playlist.size();
               for (int i = 0; i < n; ++i) {
                  // Checked on every item so onStop's cancel ends the loop promptly, leaving the
                  // remaining items untouched.
                  if (isCancelled())
                     break;

                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     boolean isCurrentItem = item.isSameAs(currentItem);

                     // Delete from cache if not keeping item in cache
                     if (activity.audioCacheService.containsItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        // A record marked complete is reset to incomplete when caching is turned
                        // off or when its file no longer exists on disk, as checked by
                        // isCachedFile.
                        if (cacheItem.complete && (!keepContentCache || !activity.isCachedFile(uri))) {
                           activity.audioCacheService.setItemComplete(uri, false);
                           result = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With auto-download on, queued items start downloading, except
                        // non-cacheable items and live streams; a queued item is never also reset
                        // to STOPPED, because the branches are exclusive.
                        if (autoDownloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                           if (item.isCacheable()) {
                              if (!item.type.isLiveStream())
                                 activity.audioCacheService.downloadItem(item.uri, false, false);
                           }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                   (!currentPlaylist || !isCurrentItem)) {
                           // A PLAYING or STREAMING record on any item that is not the player's
                           // current track is left over from earlier playback, so it is set to
                           // STOPPED.
                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           result = true;
                        }

                     }

                     // Set playing state if current item
                     if (currentPlaylist && isCurrentItem) {
                        // The current track's record mirrors the player: STREAMING or PLAYING
                        // while playing, PAUSED when paused; a stopped player leaves the record as
                        // it was.
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                              result = true;
                           } else {
                              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                              result = true;
                           }
                        } else if (activity.audioService.isPaused()) {
                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                           result = true;
                        }
                     }
                  }
               }
            } else {
               // No player bound: only the completion check runs, with the same rule as the branch
               // above.
               int n = activity.playlist.size();
               for (int i = 0; i < n; ++i) {
                  if (isCancelled())
                     break;

                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     if (activity.audioCacheService.containsItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.complete && (!keepContentCache || !activity.isCachedFile(uri))) {
                           activity.audioCacheService.setItemComplete(uri, false);
                           result = true;
                        }
                     }
                  }
               }
            }
         }

         return result;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Boolean result) {
         // Runs on the main thread; a cancelled pass or one that changed nothing leaves the list
         // as it is.
         if (!isCancelled() && result) {
            if (activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   /**
    * True only when the cache service is bound, the URI is non-empty and a file exists at the path
    * the service maps the URI to; after onStop clears the service this returns false for every
    * URI.
    */
   private boolean isCachedFile(String uri) {
      boolean result = false;

      if (audioCacheService != null && uri != null && uri.length() > 0) {
         File file = new File(audioCacheService.getFilePath(uri));
         result = file.exists();
      }

      return result;
   }

   /**
    * The request code and track index are kept in fields because the rationale dialog and
    * onRequestPermissionsResult read them later; the track index does not travel with the system
    * request. Both return to -1 when the flow ends.
    */
   private void requestStoragePermission(int requestCode, int trackIndex) {
      // Saved before any branch, because the dialog callback and onRequestPermissionsResult read
      // these fields later.
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      // Only WRITE_EXTERNAL_STORAGE is checked here; the write-settings grant was already checked
      // by the caller or by onActivityResult.
      if (ContextCompat.checkSelfPermission(this,
                                            "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         // No permission prompt yet, or previously denied
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                 "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // Explain why the permission is needed before asking again.

            showConfirmDialog(getString(R.string.file_save_permission_request),
                              new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // Reads pendingRequestCode at click time rather than the argument, so the
                        // code that onRequestPermissionsResult receives is the one still pending.
                        ActivityCompat
                              .requestPermissions(Audio305582.this,
                                                  new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                  pendingRequestCode);
                        break;
                     // The negative button shares this listener (see showConfirmDialog), so
                     // declining lands here and ends the flow by resetting both fields.
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            });

         } else {
            // No explanation needed, we can request the permission.

            ActivityCompat.requestPermissions(this,
                                              new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                              requestCode);
         }

      } else {
         // Permission already granted.
         switch (requestCode) {
            // Maps each request code to its ringtone target: ringtone code 1 to target 1,
            // notification 2 to 2, alarm 3 to 4. An unknown code does nothing and only resets the
            // pending fields.
            case WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE:
               setRingtoneFromItem(trackIndex, PICK_TARGET_RINGTONE);
               break;
            case WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION:
               setRingtoneFromItem(trackIndex, PICK_TARGET_NOTIFICATION);
               break;
            case WRITE_STORAGE_PERMISSION_REQUEST_ALARM:
               setRingtoneFromItem(trackIndex, PICK_TARGET_ALARM);
               break;
            default:
               break;
         }

         // The grant was already present, so the flow ended synchronously and the pending fields
         // are cleared here rather than in onRequestPermissionsResult.
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Receives a fetch result and builds the dialog text on the main thread through handler. The
    * task and item references are cleared at once, so a state save made after this point records
    * no pending fetch.
    */
   void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
      trackInfoTask = null;
      trackInfoItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               // Removes the progress dialog instead of dismissing it, so the next showDialog
               // builds a fresh one and onPrepareDialog starts a new fetch.
               removeDialog(GETTING_TRACK_INFO_DIALOG);

               String lineBreak = System.getProperty("line.separator");
               // Without metadata only the item title is shown and the stream-status text is
               // emptied, which hides that section.
               if (metadata == null || metadata == TrackMetadata.empty()) {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               } else {
                  // A non-empty song title is appended after a blank line, e.g. "Station" + two
                  // line separators + "Song".
                  if (metadata.getSongTitle().length() > 0)
                     trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getSongTitle();
                  else
                     trackInfoTitle = item.title;
                  StringBuilder shoutcastInfo = new StringBuilder();
                  // Stream status reads online when status is non-zero, then one line each for
                  // current and unique listeners, peak, maximum and bitrate, all separated by the
                  // platform line separator.
                  shoutcastInfo.append(metadata.status != 0 ?
                                       getString(R.string.metadata_status_online) :
                                       getString(R.string.metadata_status_offline))
                        .append(lineBreak)
                        .append(getString(R.string.metadata_current_listeners,
                                          metadata.currentListeners, metadata.uniqueListeners))
                        .append(lineBreak)
                        .append(getString(R.string.metadata_peak_listeners,
                                          metadata.peakListeners)).append(lineBreak)
                        .append(getString(R.string.metadata_max_listeners,
                                          metadata.maxListeners)).append(lineBreak)
                        .append(getString(R.string.metadata_bitrate,
                                          metadata.bitrate));
                  trackInfoShoutcast = shoutcastInfo.toString();
               }
               // Artist, album and year are always cleared here, so their sections stay hidden
               // whatever the metadata contains.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;

               // A new result starts at the top of the dialog; only a recreated dialog restores an
               // earlier offset.
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG);

               // Remembers a URI that yielded no metadata, so isNewTrackUri returns false for it
               // and a later request for the same live stream skips the network fetch.
               if ((metadata == null || metadata == TrackMetadata.empty()) && isNewTrackUri(item.uri)) {
                   lastBad7Html = item.uri;
               }
            }
         });
      }
   }

   /**
    * SHUFFLE only recolors the button and keeps whatever drawable it has; the other cases reset
    * the drawable and use the inactive color.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies the mode to the activity's playlist and to the service's playlist, which may be the
    * same object after onServiceConnected adopts the service's copy.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String overlayText) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         // The service list is shuffled only when its order differs from the activity list. If
         // both are the same object, the shuffle above already changed it, the orders match and it
         // is not shuffled a second time.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
             (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            servicePlaylist.shuffle();
      }

      updateShuffleIndicator(shuffleMode);

      // commit writes synchronously, so the next getShuffleMode call sees the new value at once.
      SharedPreferences prefs = getSharedPreferences(SAVE_PREFERENCES_NAME, MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
            editor.commit();
         }
      }

      // Options-menu callers pass null, so they change the mode without a toast.
      if (overlayText != null && overlayText.length() > 0) {
         showToast(overlayText);
      }
   }

   /**
    * The default case falls through to OFF, so any mode other than ONE_TRACK and ALL_TRACKS is
    * drawn as off.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         switch (repeatMode) {
            case ONE_TRACK:
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               // This tint with the mode replaces the filter set on the line before, so the
               // enabled indicator ends up in activeColor.
               repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
            case OFF:
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;

         }
      }
   }

   /**
    * Sets the mode on the service first, then on the activity playlist, then redraws the indicator
    * and persists the name with a synchronous commit; null or empty text skips the toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String overlayText) {
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);
      if (playlist != null)
         playlist.repeatMode = repeatMode;

      updateRepeatIndicator(repeatMode);

      SharedPreferences prefs = getSharedPreferences(SAVE_PREFERENCES_NAME, MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(REPEAT_MODE_PREF, repeatMode.name());
            editor.commit();
         }
      }

      if (overlayText != null && overlayText.length() > 0) {
         showToast(overlayText);
      }
   }

   /**
    * Shows an explanation and, on OK, opens the system screen where the user grants this app
    * permission to change system settings. The result returns to onActivityResult under
    * REQUEST_WRITE_SETTINGS_PERMISSION, which continues with the saved request code and track
    * index.
    */
   private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      // Show information dialog
      showConfirmDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  // This action string opens the system's per-app write-settings page; the package
                  // URI selects this app's entry.
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                  startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                  break;

               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   /**
    * Both buttons use the same click listener, which tells them apart by the which argument; the
    * cancel listener covers back presses and touches outside the dialog.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkListener,
                                  DialogInterface.OnCancelListener onCancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOkListener).setNegativeButton(android.R.string.cancel, onOkListener)
            .setOnCancelListener(onCancelListener).create().show();
   }

   private void updateControls(boolean isPlaying) {
      // The pause button is shown only while playing a list that isSameAs this screen's playlist;
      // playback of another screen's list shows the play button here.
      boolean isCurrent = (isPlaying && isPlayingCurrentPlaylist());

      // Show or hide "play" button
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) {
         if (isCurrent)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      // Show or hide "pause" button
      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) {
         if (isCurrent)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * False for a null URI; otherwise true unless it equals lastBad7Html, so with nothing
    * remembered yet every URI counts as new.
    */
   private boolean isNewTrackUri(String uri) {
      if (uri != null) {
         if (!uri.equals(lastBad7Html)) {
            return true;
         }
      }

      return false;
   }

   /**
    * One Toast is created lazily with empty text and reused, its text replaced before each show;
    * null or empty text shows nothing.
    */
   private void showToast(String text) {
      if (text != null && text.length() > 0) {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

   /**
    * A color of -1 means none supplied: the active color is then taken from the toolbar theme's
    * primary color, and keeps its previous value when the theme attribute is absent.
    */
   private void applyTheme(int fgColor) {
      if (fgColor == -1) {
         int toolbarThemeID =
               ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarThemeID != 0) {
            activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeID));
         }
      } else {
         activeColor = fgColor;
      }

      // The inactive color starts equal to the active one and becomes the toolbar theme's
      // secondary color derived from it when that theme exists.
      inactiveColor = activeColor;
      int toolbarThemeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeID != 0) {
         inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeID), activeColor);
      }

      ImageView play = (ImageView) findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pause = (ImageView) findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView title = (TextView) findViewById(R.id.track_title);
      if (title != null)
         title.setTextColor(activeColor);

      TextView current = (TextView) findViewById(R.id.time_current);
      if (current != null)
         current.setTextColor(activeColor);

      ImageView prev = (ImageView) findViewById(R.id.prev);
      if (prev != null)
         prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      ImageView next = (ImageView) findViewById(R.id.next);
      if (next != null)
         next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      // Both indicators are tinted inactive here whatever their mode; updateShuffleIndicator and
      // updateRepeatIndicator apply the active color for enabled modes.
      ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffle != null)
         shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

      ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeat != null)
         repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

      TextView end = (TextView) findViewById(R.id.time_total);
      if (end != null)
         end.setTextColor(activeColor);
   }

   /**
    * Checks in order: external storage is mounted, a playlist exists, the position is valid, the
    * track is not a live stream, and, for the ringtone target only, the device has telephony. Each
    * failure shows its own toast, and only a track passing all of them reaches SetRingtoneService.
    */
   private void setRingtoneFromItem(int pos, int type) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         AudioItem item = null;

         if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
               item = playlist.getItem(pos);
            }
            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                 getTypeLabel(type)), Toast.LENGTH_LONG).show();
               } else if (!hasTelephony() && type == PICK_TARGET_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                 Toast.LENGTH_LONG).show();
               } else {
                  // The ringtone is set by a service, off the main thread
                  Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                  // The service receives the item, the playlist folder it lives under and the
                  // target type, and reports back through the broadcasts SetRingtoneReceiver
                  // listens for.
                  setRingtoneIntent
                        .putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM",
                                  item);
                  setRingtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER",
                                             playlist.folder);
                  setRingtoneIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE",
                                             type);
                  startService(setRingtoneIntent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         // No external storage
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                        getTypeLabel(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Looks the view up once and caches it; calls made before the layout contains the view do
    * nothing.
    */
   private void setTotalTime(String text) {
      if (timeTotalView == null)
         timeTotalView = (TextView) findViewById(R.id.time_total);
      if (timeTotalView != null)
         timeTotalView.setText(text);
   }

   /**
    * Moves the playlist cursor first, so a tap registers even when the service is not yet bound;
    * playback starts only when the adapter has an item at pos and the service is bound.
    * recyclerView is used without a null check, so onCreate must have set it.
    */
   private void playTrack(int pos) {
      if (playlist != null)
         playlist.setCurrentIndex(pos);

      // If the selected item is in the playlist, start playing it
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = (adapter != null ? adapter.getItem(pos) : null);
      if (item != null && audioService != null) {
         // The service gets this screen's playlist before the play intent, so the track index in
         // the intent refers to it.
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(),
                                    null, this, audioService.getClass());
         intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", pos);
         startService(intent);

         // Clearing the cached title view makes updateSeekBar treat the title as unset and fill it
         // with the service's now-playing text for the new track.
         trackTitleView = null;

         // While unbound the same play intent is used to bind, and onServiceConnected refreshes
         // the seek bar; when already bound the seek bar is refreshed at once.
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
         } else
            updateSeekBar();
      }

   }

   private void setCurrentTime(String text) {
      if (timeCurrentView == null)
         timeCurrentView = (TextView) findViewById(R.id.time_current);
      if (timeCurrentView != null)
         timeCurrentView.setText(text);
   }

   /**
    * TOOLBAR_TITLE "Audio" lowercased and suffixed gives "audio_event".
    */
   private static String getEventName() {
      return TOOLBAR_TITLE.toLowerCase() + "_event";
   }

   /**
    * Maps a pick target to its localized label; only 1, 2 and 4 are accepted.
    */
   private String getTypeLabel(int target) {
      switch (target) {
         case PICK_TARGET_RINGTONE:
            return getString(R.string.ringtone);

         case PICK_TARGET_NOTIFICATION:
            return getString(R.string.notification_sound);

         case PICK_TARGET_ALARM:
            return getString(R.string.alarm_sound);

      }
      throw new IllegalArgumentException("Invalid type: " + target);
   }

   /**
    * Polls the player position once a second while playing. It reschedules itself only when
    * isPlaying is true, so pausing or stopping ends the loop, and it stops early when the service
    * or seek bar is gone.
    */
   private final Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               // -1 means the player has no position. ProgressBar clamps out-of-range progress, so
               // the bar shows 0, and the time text is reset to "0:00".
               if (position != -1) {
                  seekBar.setProgress(position);
                  String formatted =
                        TimeFormatter.format(position);
                  setCurrentTime(formatted);
               } else {
                  seekBar.setProgress(position);
                  // If we have no position info, clear counts
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Expands the playlist resources to the JSON file.
    */
   private void expandPlaylist() {
      // Asks the manager service to rebuild the playlist from the resource arrays, save it under
      // the same file name afterwards, and broadcast PLAYLIST_EXPANDED or an ERROR with status
      // ERROR_EXPANDING.
      Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305582.PlaylistManager.action.EXPAND",
                                 null, getApplicationContext(), Audio305582_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.playlistId = "Audio305582/playlist_788346_504518_305582";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();
      // A playlist with no tracks but the same id, current modes and owner is published to the
      // manager before the intent is sent.
      Playlist emptyPlaylist = builder.build();
      Audio305582_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

      // Resource array ids for track files, titles, descriptions and types are passed, rather than
      // the arrays' contents.
      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
                      R.array.Audio305582_track_files);
      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
                      R.array.Audio305582_track_titles);
      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                      R.array.Audio305582_track_descriptions);
      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                      R.array.Audio305582_track_types);

      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                      "Audio305582_playlist.json");
      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                      true);

      startService(intent);

      // The progress started here is hidden by hideRefreshing on PLAYLIST_EXPANDED, on
      // ERROR_EXPANDING or in onStop.
      showRefreshing();
   }

   /**
    * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
    * the saved scroll position and, on a fresh start, may begin playback.
    */
   private void refreshList() {
      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio305582));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
               adapter.setPlaylist(playlist);
         }

         // The scroll index lives in getPreferences, the activity's own file, not in the file
         // named by SAVE_PREFERENCES_NAME.
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null)
               layoutManager.scrollToPosition(listIndex);
         }

         // Needs both the playlist and a bound service; if the service connects later,
         // onServiceConnected makes the same initial-load decision.
         if (initialLoad && playlist != null && audioService != null) {
            boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

            // Start from the first track if nothing is playing, or if another
            // playlist was paused.
            if (audioService.isStopped() ||
                (audioService.isPaused() && !playingThisPlaylist)) {
               playTrack(0);
            }

            // Cleared whether or not playback was started, so the decision is made only once per
            // fresh start.
            initialLoad = false;
         }
      }
   }

   /**
    * The stored preference wins and defaults to OFF when absent; the playlist and service
    * fallbacks apply only when the value is still null after that read.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;

      SharedPreferences prefs = getSharedPreferences(SAVE_PREFERENCES_NAME, MODE_PRIVATE);
      if (prefs != null)
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF,
                                                                  Playlist.RepeatMode.OFF.name()));
      if (repeatMode == null) {
         if (playlist != null)
            repeatMode = playlist.repeatMode;
         else if (audioService != null)
            repeatMode = audioService.getRepeatMode();
         else
            repeatMode = Playlist.RepeatMode.OFF;
      }

      return repeatMode;
   }

   /**
    * Same lookup as getRepeatMode: stored value first with SEQUENTIAL as default, then the
    * playlist, the service and finally SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;

      SharedPreferences prefs = getSharedPreferences(SAVE_PREFERENCES_NAME, MODE_PRIVATE);
      if (prefs != null)
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF,
                                                                    Playlist.ShuffleMode.SEQUENTIAL
                                                                          .name()));
      if (shuffleMode == null) {
         if (playlist != null)
            shuffleMode = playlist.shuffleMode;
         else if (audioService != null)
            shuffleMode = audioService.getShuffleMode();
         else
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   /**
    * Save scroll state of list.
    */
   private void saveScrollState() {
      // Nothing is saved before onCreate has created the layout manager.
      if (layoutManager != null) {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         // NO_POSITION is returned when no row is fully visible, for example with an empty list,
         // and is stored as 0 so refreshList scrolls to the top.
         if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt(LIST_INDEX_PREF, listIndex);

               // Save the playlist state as well
               if (playlist != null) {
                  // The playback state name and current index are written in the same commit as
                  // the scroll index.
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
      // Only the write-settings result is handled here; every result still reaches the superclass
      // afterwards.
      if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
         // The grant is read back with canWriteSettings rather than taken from resultCode. When
         // granted, the flow continues to the storage permission with the saved track index.
         if (canWriteSettings()) {
            // WRITE_SETTINGS permission has been granted
            if (pendingRequestCode != -1 && pendingTrackIndex != -1)
               requestStoragePermission(pendingRequestCode, pendingTrackIndex);
         } else {
            // The user left the settings screen without granting, so the ringtone flow ends.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, resultData);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return TOOLBAR_TITLE;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio305582_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Handles the control bar. Play, pause and stop are sent to the service as intents; previous
    * and next go to the service only while it plays this playlist; the two indicators toggle their
    * modes.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();

         if (id == R.id.play) {
            if (audioService != null) {
               // Play always hands this screen's playlist to the service and resumes at its
               // current index, or 0 when there is no playlist.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;

               Intent intent = new Intent(audioService.getPlayAction(),
                                          null, this, audioService.getClass());
               intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                               (playlist != null ? playlist.getCurrentIndex() : 0));
               intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
               startService(intent);

               // Track the playing of item
               getEventName();
               getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(),
                                          null, this, audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(),
                                          null, this, audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.prev) {
            // Only when the service plays this playlist, which also guarantees audioService is
            // non-null, are previous and next sent to it; otherwise the local cursor moves and all
            // rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getPreviousAction(),
                                          null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(),
                                          null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Toggles between the two modes using the stored value, not the indicator's look.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                              getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                              getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            switch (repeatMode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                  break;

               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                  break;

               default:
                  break;
            }
         }
      }
   }

   /**
    * The item id is the playlist position set in onCreateTrackContextMenu, and the group id
    * selects the action. An id of -1 and any unknown group go to the superclass; every handled
    * group returns true even when nothing was done.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean result;

      int pos = item.getItemId();
      if (pos != -1) {
         int groupId = item.getGroupId();

         switch (groupId) {
            case MENU_GROUP_RINGTONE:
               // The write-settings grant is needed first; when it is present the flow moves
               // straight to the storage permission, otherwise the settings screen is requested
               // and onActivityResult continues it.
               if (ringtoneEnabled) {
                  boolean permissionGranted = canWriteSettings();
                  if (permissionGranted) {
                     requestStoragePermission(WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE,
                                              pos);
                  } else {
                     requestWriteSettingsPermission(WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE, pos);
                  }
               }
               result = true;
               break;

            case MENU_GROUP_NOTIFICATION:
               if (notificationEnabled) {
                  boolean permissionGranted = canWriteSettings();
                  if (permissionGranted) {
                     requestStoragePermission(WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION,
                                              pos);
                  } else {
                     requestWriteSettingsPermission(WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION, pos);
                  }
               }
               result = true;
               break;

            case MENU_GROUP_ALARM:
               if (alarmEnabled) {
                  boolean permissionGranted = canWriteSettings();
                  if (permissionGranted) {
                     requestStoragePermission(WRITE_STORAGE_PERMISSION_REQUEST_ALARM,
                                              pos);
                  } else {
                     requestWriteSettingsPermission(WRITE_STORAGE_PERMISSION_REQUEST_ALARM, pos);
                  }
               }
               result = true;
               break;

            case MENU_GROUP_SHARE: {
               if (shareEnabled) {
                  Intent intent;

                  // Share the content
                  if (playlist != null) {
                     AudioItem selectedItem = playlist.getItem(pos);
                     if (selectedItem != null) {
                        // The share text comes from describeTrack, which wraps the title, metadata
                        // and URL in the listening_to string.
                        String shareText = describeTrack(selectedItem);
                        if (shareText.length() == 0)
                           shareText =
                                 getString(R.string.listening_to,
                                           ColorResolver.resolve(this, themeColor));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                        intent = null;
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     intent = null;
                  }

                  if (intent != null)
                     startActivity(intent);
               }
               result = true;
               break;
            }

            case TRACK_INFO: {
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(pos);
                  if (selectedItem != null) {
                     // The item is stored and the progress dialog shown; onPrepareDialog sees the
                     // stored item and starts the matching fetch task.
                     selectedItem.type.isLiveStream();
                     trackInfoItem = selectedItem;
                     showDialog(GETTING_TRACK_INFO_DIALOG);
                  }
               }
               result = true;
               break;
            }

            // Group 11 downloads and then plays. With the cache service bound it is called
            // directly; otherwise the service is started with a DOWNLOAD intent carrying the URI
            // and AUTOPLAY true. Non-cacheable items and live streams are skipped.
            case 11: {
               // Download, then play
               if (playlist != null) {
                  AudioItem cacheItem = playlist.getItem(pos);
                  if (cacheItem != null) {
                     if (cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                           audioCacheService.downloadItem(cacheItem.uri, false, true);
                        } else {
                           Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                                      null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                           cacheItem.uri);
                           intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
                                           true);
                           startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                     }
                  }
               }
               result = true;
               break;
            }

            // Group 12 is the same as group 11 but with autoplay off.
            case 12: {
               // Download without playing
               if (playlist != null) {
                  AudioItem cacheItem = playlist.getItem(pos);
                  if (cacheItem != null) {
                     if (cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                           audioCacheService.downloadItem(cacheItem.uri, false, false);
                        } else {
                           Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                                      null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                           cacheItem.uri);
                           intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
                                           false);
                           startService(intent);
                        }
                     }
                  }
               }
               result = true;
               break;
            }

            // Group 13 cancels a download only through a bound cache service; there is no intent
            // fallback.
            case 13:
               // Cancel download
               if (playlist != null) {
                  if (audioCacheService != null) {
                     AudioItem cacheItem = playlist.getItem(pos);
                     if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.uri);
                     }
                  }
               }
               result = true;
               break;

            // Groups 14 and 15 both play the row, exactly like a tap.
            case 14:
            case 15:
               // Play this track
               playTrack(pos);

               // Track the playing of item
               getEventName();
               getActivityTitleForAnalytics();

               result = true;
               break;

            // Group 16 pauses only when the service is playing this playlist and the row is its
            // current track; on any other row nothing happens.
            case 16:
               // Pause
               if (audioService != null && playlist != null && isPlayingCurrentPlaylist() &&
                   playlist.isCurrentIndex(pos)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  Intent intent = new Intent(audioService.getPauseAction(),
                                             null, this, audioService.getClass());
                  startService(intent);
               }
               result = true;
               break;

            case 17:
               // Stop
               if (audioService != null && playlist != null && isPlayingCurrentPlaylist() &&
                   playlist.isCurrentIndex(pos)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  Intent intent = new Intent(audioService.getStopAction(),
                                             null, this, audioService.getClass());
                  startService(intent);
               }
               result = true;
               break;

            // Group 18: on the current track of this playlist the player seeks to 0 and the cached
            // size is reset; on any other row only the cached size is reset. Rows are redrawn only
            // when one of these happened.
            case 18:
               // Stop and rewind
               if (audioService != null && playlist != null) {
                  boolean rewound;

                  if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(pos)) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);

                     audioService.seekTo(0);

                     if (audioCacheService != null) {
                        String fromUri = playlist.getUri(pos);
                        audioCacheService.setItemSize(fromUri, 0);
                     }

                     rewound = true;
                  } else if (audioCacheService != null) {
                     String fromUri = playlist.getUri(pos);
                     audioCacheService.setItemSize(fromUri, 0);
                     rewound = true;
                  } else {
                     rewound = false;
                  }

                  if (rewound) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               result = true;
               break;

            // Group 19 deletes the cached file through the bound service or, when unbound, through
            // a DELETE intent to the cache service.
            case 19:
               // Delete the cached file
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(pos);
                  if (selectedItem != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteItem(selectedItem.uri);
                     } else {
                        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                                   null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                        selectedItem.uri);
                        startService(intent);
                     }
                  }
               }
               result = true;
               break;

            default:
               result = super.onContextItemSelected(item);
               break;
         }
      } else {
         result = super.onContextItemSelected(item);
      }

      return result;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The superclass runs first; findViewById below relies on the layout set by the
      // setContentView hook.
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio305582_activity_title);

      // The control bar comes from a ViewStub. NO_ID keeps the id from the inflated layout, and
      // the stub is hidden if nothing was inflated.
      ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
      if (controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.music_controls);
         controlsStub.setInflatedId(View.NO_ID);
         if (controlsStub.inflate() == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      // All six controls route to onClick, which tells them apart by view id.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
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

      // No null check: the layout must contain this view, and several methods use recyclerView
      // unchecked.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);

      recyclerView.setLayoutManager(layoutManager);

      if (themeColor == -1)
         themeColor = ColorResolver.resolve(this);

      // Becomes true when the restored state shows a pending fetch or an open track-info dialog;
      // it sets the playlist load's maximum age to 0 below.
      boolean creatingTrackInfoDialog = false;

      // Restore the saved state
      boolean savedInstanceStateSet = (savedInstanceState != null);
      // Restores the track-info fields, the status text and the menu flags saved by
      // onSaveInstanceState.
      if (savedInstanceStateSet) {
         showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
         lastBad7Html = savedInstanceState.getString(LAST_BAD7_HTML);

         trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
         creatingTrackInfoDialog = (trackInfoItem != null || showingTrackInfo);

         trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString(STATUS_TEXT);
         if (statusText != null)
            setTrackTitle(statusText);

         startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
      }

      // A fresh start, and only a fresh start, may auto-play track 0 later.
      initialLoad = (savedInstanceState == null);

      // When the manager is idle a load or a direct build starts here; when it is already busy,
      // its broadcast will deliver the playlist.
      if (!Audio305582_PlaylistManager.isLoading(this)) {
         playlistExpandable =
               Playlist.isExpandable(this, R.array.Audio305582_track_types, R.array.Audio305582_track_files);

         if (playlistExpandable) {
            needRefreshAction = true;

            // Load the playlist JSON file, reloading it if it is more than a day
            // old, unless track info is being shown
            long maxAge = (!showingTrackInfo && !creatingTrackInfoDialog ? DateUtils.DAY_IN_MILLIS : 0L);

            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305582.PlaylistManager.action.LOAD",
                                       null, this, Audio305582_PlaylistManager.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                            "Audio305582_playlist.json");
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            maxAge);
            startService(intent);
         } else {
            // A non-expandable playlist is built synchronously from the four resource arrays with
            // the stored modes and shown at once, with no manager round trip.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.playlistId = "Audio305582/playlist_788346_504518_305582";
            Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                             R.array.Audio305582_track_files,
                             R.array.Audio305582_track_titles,
                             R.array.Audio305582_track_descriptions,
                             R.array.Audio305582_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.ownerClassName = getClass().getName();
            playlist = resourceBuilder.build();

            refreshList();
         }

      } else {
         // On a fresh start the flags are recomputed; on recreation the saved values are kept.
         if (!savedInstanceStateSet) {
            playlistExpandable =
                  Playlist.isExpandable(this, R.array.Audio305582_track_types, R.array.Audio305582_track_files);
            needRefreshAction = playlistExpandable;
         }

         // Shows refresh progress while an expansion is in flight; onCreateOptionsMenu starts it
         // later if the menu is not built yet.
         if (Audio305582_PlaylistManager.isExpanding(this))
            showRefreshing();
      }

      // Volume keys on this screen adjust the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      findViewById(R.id.contentAdLayout);
      AdManager.initialize();

      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         lastRotation = display.getRotation();

      // -1 lets applyTheme take the colors from the toolbar theme; onToolbarSwatchReady may call
      // it again with a specific color.
      applyTheme(-1);
   }

   @Override
   protected void onUserLeaveHint() {
      // Intentionally does not call the superclass implementation.
   }

   /**
    * Called once per dialog id until removeDialog; onPrepareDialog fills the content each time the
    * dialog is shown.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      switch (id) {
         case TRACK_INFO_DIALOG: {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            // Both the OK button and a cancel clear showingTrackInfo, so a later state save does
            // not reopen the dialog.
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
               }
            }).create();
            break;
         }

         case GETTING_TRACK_INFO_DIALOG: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling aborts the fetch and removes the dialog only when a task exists; when a
            // result already arrived, showTrackInfo has already removed it.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(GETTING_TRACK_INFO_DIALOG);
                  }
               }
            });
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

      // When sharing is enabled the share item is always shown as an action with the share icon;
      // otherwise it is removed from the menu.
      if (shareMenuEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only when needRefreshAction is set; a progress request that came
      // before the menu existed is carried out now that refreshItem is set.
      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
            showRefreshing();
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Only the fetch task, the blinker and the service reference are released here; unbinding and
    * unregistering happen in onStop.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();

      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;

      if (blinker != null) {
         blinker.stop();
      }

      audioService = null;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result = false;

      switch (item.getItemId()) {
         // Always answers with the no-current-track toast.
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                  .show();
            result = true;
            break;
         }

         // The scroll position is saved first, so refreshList can restore it when the expanded
         // playlist arrives.
         case R.id.refresh:
            // Force refresh the list of files, rebuilding the playlist.

            saveScrollState();

            // Rebuild the playlist in the background
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;

         // The three repeat entries act only when a playlist exists; null text means no toast.
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               result = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               result = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               result = true;
            }
            break;

         // Prefers the service's now-playing text, except for the no_track placeholder, then adds
         // the current item's URL. Example: now playing "X" with URL "u" gives the listening_to
         // text for "X" followed by " u".
         case R.id.share: {
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0) {
                  if (!title.equals(getString(R.string.no_track))) {
                     shareText = getString(R.string.listening_to, title);
                  }
               }

               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.hasUrl()) {
                  if (shareText.length() > 0)
                     shareText = shareText + " ";
                  shareText = shareText + audioItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               AudioItem currentItem = playlist.getCurrentItem();
               shareText = describeTrack(currentItem);
            }
            if (shareText.length() == 0)
               shareText = getString(R.string.listening_to, getString(R.string.Audio305582_activity_title));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            result = true;
            break;
         }

         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(),
                                          null, this, audioService.getClass());
               startService(intent);
            }
            result = true;
            break;

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
      }

      return result || super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPause() {
      // The scroll position is saved on every pause so a later refreshList can restore it.
      super.onPause();

      saveScrollState();
      retainingInstance = false;
   }

   /**
    * For the track-info dialog each section is shown only when its text is non-empty. For the
    * progress dialog the fetch starts here, chosen by item kind: live stream, packaged asset or
    * remote URI.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      if (id == TRACK_INFO_DIALOG) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView txtView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (txtView != null) {
               // An empty title falls back to the track_has_no_title string rather than hiding the
               // row.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                  txtView.setText(trackInfoTitle);
               else
                  txtView.setText(getString(R.string.track_has_no_title));
            }
            View infoLine = trackInfoView.findViewById(R.id.artist_heading);
            View infoLine2 = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
               if (infoLine2 != null) infoLine2.setVisibility(View.VISIBLE);
               if (artist != null) {
                  artist.setText(trackInfoArtist);
                  artist.setVisibility(View.VISIBLE);
               }
            } else {
               if (infoLine != null) infoLine.setVisibility(View.GONE);
               if (infoLine2 != null) infoLine2.setVisibility(View.GONE);
               if (artist != null) artist.setVisibility(View.GONE);
            }
            infoLine = trackInfoView.findViewById(R.id.album_heading);
            infoLine2 = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
               if (infoLine2 != null) infoLine2.setVisibility(View.VISIBLE);
               if (album != null) {
                  album.setText(trackInfoAlbum);
                  album.setVisibility(View.VISIBLE);
               }
            } else {
               if (infoLine != null) infoLine.setVisibility(View.GONE);
               if (infoLine2 != null) infoLine2.setVisibility(View.GONE);
               if (album != null) album.setVisibility(View.GONE);
            }
            infoLine = trackInfoView.findViewById(R.id.year_heading);
            infoLine2 = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
               if (infoLine2 != null) infoLine2.setVisibility(View.VISIBLE);
               if (year != null) {
                  year.setText(trackInfoYear);
                  year.setVisibility(View.VISIBLE);
               }
            } else {
               if (infoLine != null) infoLine.setVisibility(View.GONE);
               if (infoLine2 != null) infoLine2.setVisibility(View.GONE);
               if (year != null) year.setVisibility(View.GONE);
            }
            infoLine = trackInfoView.findViewById(R.id.shoutcast_heading);
            infoLine2 = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
               if (infoLine2 != null) infoLine2.setVisibility(View.VISIBLE);
               if (shoutcast != null) {
                  shoutcast.setText(trackInfoShoutcast);
                  shoutcast.setVisibility(View.VISIBLE);
               }
            } else {
               if (infoLine != null) infoLine.setVisibility(View.GONE);
               if (infoLine2 != null) infoLine2.setVisibility(View.GONE);
               if (shoutcast != null) shoutcast.setVisibility(View.GONE);
            }
            infoLine = trackInfoView.findViewById(R.id.description_heading);
            infoLine2 = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
               if (infoLine2 != null) infoLine2.setVisibility(View.VISIBLE);
               if (description != null) {
                  description.setText(trackInfoDescription);
                  description.setVisibility(View.VISIBLE);
                  final ScrollView scrollView =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Posted so the scroll is applied after the dialog lays out; scrolling before
                     // layout would have no effect.
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (infoLine != null) infoLine.setVisibility(View.GONE);
               if (infoLine2 != null) infoLine2.setVisibility(View.GONE);
               if (description != null) description.setVisibility(View.GONE);
            }
         }
      } else if (id == GETTING_TRACK_INFO_DIALOG) {
         final AudioItem item = trackInfoItem;
         if (item != null) {
            // A live stream is queried only when its URI differs from lastBad7Html; a stream that
            // already returned nothing goes straight to showTrackInfo with empty metadata.
            if (item.type.isLiveStream()) {
               if (isNewTrackUri(item.uri)) {
                  trackInfoItem = item;
                  StreamTrackInfoTask streamTask = new StreamTrackInfoTask(new Audio305582TrackCallback(this, item));
                  trackInfoTask = streamTask;
                  streamTask.execute(item.uri);
               } else {
                  showTrackInfo(item, TrackMetadata.empty());
               }
            } else {
               trackInfoItem = item;
               TrackInfoListener listener = new Audio305582TrackInfoListener(this, item);
               if (item.isAsset()) {
                  AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                  trackInfoTask = assetTask;
                  try {
                     String assetFileName = item.uri;
                     String dirPath = playlist != null ? playlist.folder : null;
                     // Assets are opened relative to the playlist folder when it is set, e.g.
                     // folder "music" and URI "a.mp3" open "music/a.mp3".
                     if (dirPath != null && !"".equals(dirPath)) {
                        assetFileName = dirPath + '/' + assetFileName;
                     }
                     AssetFileDescriptor fd = getAssets().openFd(assetFileName);

                     assetTask.execute(fd);
                  } catch (IOException e) {
                     e.printStackTrace();
                     trackInfoTask = null;
                     trackInfoItem = null;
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
                  RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                  trackInfoTask = fileTask;
                  fileTask.execute(item.uri);
               }
            }
         } else {
            // No item to fetch, so the progress dialog is removed through the handler.
            if (handler != null) {
               handler.post(new Runnable() {
                  @Override
                  public final void run() {
                     removeDialog(GETTING_TRACK_INFO_DIALOG);
                  }
               });
            }
         }
      }
   }

   /**
    * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    * is about to show; any repeat mode other than the two named ones is checked as off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenu != null) {
         SubMenu subMenu = shuffleMenu.getSubMenu();
         if (subMenu != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            MenuItem mode;

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
               mode = subMenu.findItem(R.id.shuffle_mode_off);
            else
               mode = subMenu.findItem(R.id.shuffle_mode_on);
            if (mode != null)
               mode.setChecked(true);
         }
      }

      MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
      if (repeatMenu != null) {
         SubMenu subMenu = repeatMenu.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int repeatModeID;

            switch (repeatMode) {
               default:
               case OFF:
                  repeatModeID = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  repeatModeID = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  repeatModeID = R.id.repeat_mode_all;
                  break;
            }
            MenuItem item = subMenu.findItem(repeatModeID);
            if (item != null)
               item.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE:
            // An empty grantResults array means the request was interrupted, and it counts as a
            // refusal. pendingTrackIndex holds the playlist position saved earlier.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromItem(pendingTrackIndex, PICK_TARGET_RINGTONE);
            }
            break;
         case WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromItem(pendingTrackIndex, PICK_TARGET_NOTIFICATION);
            }
            break;
         case WRITE_STORAGE_PERMISSION_REQUEST_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromItem(pendingTrackIndex, PICK_TARGET_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // Cleared for every request code, including ones handled by the superclass.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // Ads are refreshed on restart only for screens with an expandable playlist.
      if (playlistExpandable)
         AdManager.refresh();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks a configuration-change retain; onPause clears it.
      retainingInstance = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      // A pending fetch item is saved only when non-null; onCreate then treats the dialog as being
      // recreated.
      if (trackInfoItem != null) {
         savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
      }

      savedInstanceState.putString(LAST_BAD7_HTML, lastBad7Html);

      savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
      // The scroll offset is read live from the dialog and only while it is showing; otherwise the
      // bundle gets no offset and onCreate defaults it to 0.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
      savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
      savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
      savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
      savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

      savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
      savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
      savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

      savedInstanceState.putString(STATUS_TEXT, statusText);
   }

   @Override
   protected void onStart() {
      // Binding happens here and unbinding in onStop, so the services stay bound only while the
      // screen is visible.
      super.onStart();

      playerType = PodcastPreferences.getDefaultPlayMode(this);

      // The binding flag prevents a second bind when playTrack or an earlier start already asked
      // for one.
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;

         Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START",
                                    null, this, AudioService.class);
         intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheBound) {
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered only when its field is null, matching the unregister in
      // onStop.
      if (audioServiceReceiver == null) {
         IntentFilter audioServiceFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
         audioServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
         audioServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
         audioServiceFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
         audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, audioServiceFilter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter setRingtoneFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
         setRingtoneFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
         setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            registerReceiver(setRingtoneReceiver, setRingtoneFilter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter playlistManagerFilter =
               new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305582.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistManagerFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistManagerFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305582.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistManagerFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistManagerFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305582.PlaylistManager.broadcast.ERROR");
         playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            registerReceiver(playlistManagerReceiver, playlistManagerFilter);
         }
      }

      // audioService is null on the first start, which leaves the seek bar disabled until
      // onServiceConnected calls this again.
      updateSeekBar();
   }

   @Override
   protected void onStop() {
      super.onStop();

      // An expandable playlist is saved on every stop unless the manager is already saving.
      if (playlistExpandable) {
         if (!Audio305582_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
         }
      }

      if (cacheUpdateTask != null) {
         cacheUpdateTask.cancel(true);
         cacheUpdateTask = null;
      }

      // Unbinds when bound or still binding; audioService itself is kept until onDestroy.
      if (serviceBound || serviceBinding) {
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
         audioCacheService = null;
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

      // The views are dropped so the next start looks them up again.
      trackTitleView = null;
      seekBar = null;

      hideRefreshing();
   }

   @Override
   protected void onToolbarSwatchReady(int swatch, int color) {
      // A swatch of -1 means none, so the control bar background is left as it was; the theme
      // colors are applied either way.
      if (swatch != -1) {
         toolbarColor = swatch;

         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(toolbarColor);
         }
      }
      applyTheme(color);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Saves the playlist to JSON file.
    */
   private void savePlaylistToFile() {
      // The playlist is handed to the manager through its static current-playlist slot, set just
      // before the intent starts it; only the file name travels in the intent.
      Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305582.PlaylistManager.action.SAVE",
                                 null, this, Audio305582_PlaylistManager.class);
      intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                      "Audio305582_playlist.json");
      Audio305582_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   @Override
   public final void onItemClick(int pos) {
      // Negative positions are ignored.
      if (pos >= 0) {
         // Play this track
         playTrack(pos);

         // Track the playing of item
         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
      // Each entry uses its action as the group id and the row position as the item id, which
      // onContextItemSelected decodes. The ringtone entry needs telephony, and track info needs a
      // non-null item.
      if (playlist != null && playlist.isValidIndex(pos)) {
         AudioItem item = playlist.getItem(pos);

         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO, pos, 0,
                     R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, pos, 0,
                     R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, pos, 0,
                     R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM, pos, 0,
                     R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, pos, 0,
                     R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Handles the manager's broadcasts: a loaded or expanded playlist replaces this screen's list
    * and is handed to the service, a failed load triggers an expansion, and an expansion error
    * hides the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305582.PlaylistManager.broadcast.PLAYLIST_LOADED"
               .equals(action)) {

            // Computed before the playlist is replaced: true when the service exists and either
            // has no playlist or isSameAs the old list; e.g. a service playing another screen's
            // list gives false.
            boolean currentPlaying =
                  !(audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

            // Modes are read from preferences before the swap, so the new list gets the stored
            // shuffle and repeat modes.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Use the playlist that the manager loaded in the background.
            Playlist loadedPlaylist = Audio305582_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Carries the service's current track and playback state over to the new list
               // before the list is drawn.
               applyPlaylistState(playlist);

               refreshList();

               updateIndicators();

               // A freshly loaded playlist is saved again at once.
               savePlaylistToFile();

               // If we had been playing the previous playlist, hand the new one to the service
               if (currentPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               updateSeekBar();

               // The blink starts when the service is paused on this playlist, as
               // onServiceConnected does.
               if (audioService != null && isPlayingCurrentPlaylist() &&
                   audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
         } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
               .equals(action)) {
            // The playlist was not loaded, so we try to expand it in the
            // background.
            expandPlaylist();
         } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305582.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
               .equals(action)) {
            // Same steps as the loaded case, except the list is not saved here because the
            // expansion intent asked the manager to save, and the refresh progress is hidden
            // afterwards.
            boolean currentPlaying =
                  !(audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist expandedPlaylist = Audio305582_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               applyPlaylistState(playlist);

               refreshList();

               updateIndicators();

               // If we had been playing the previous playlist, hand the new one to the service
               if (currentPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            hideRefreshing();
         } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305582.PlaylistManager.broadcast.PLAYLIST_SAVED"
               .equals(action)) {
            // Nothing to do
         } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305582.PlaylistManager.broadcast.ERROR"
               .equals(action)) {
            // The status name is parsed with valueOf; only ERROR_EXPANDING has an effect, hiding
            // the refresh progress.
            String statusValue = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
            if (statusValue != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
               switch (status) {
                  case ERROR_EXPANDING:
                     hideRefreshing();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Registered in onStart for the ringtone service's result and error broadcasts.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET"
               .equals(action)) {
         } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR"
               .equals(action)) {
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Broadcasts are acted on only while the service plays this screen's playlist, so events from
    * another screen's list leave this screen unchanged.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (isPlayingCurrentPlaylist()) {
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED"
                  .equals(action)) {
               String state = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
               intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

               // Preparing shows the title and pause button and resets the time; Stopped resets
               // the bar and clears a real title; Playing restarts progress polling; Paused shows
               // play and blinks the time. Every state change redraws all rows.
               switch (AudioService.PlaybackState.valueOf(state)) {
                  case Preparing:
                     if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                     updateControls(true);
                     stopBlinking();
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setCurrentTime("0:00");
                     break;

                  case Stopped:
                     resetSeekBar();
                     updateControls(false);
                     stopBlinking();
                     if (statusText != null &&
                         !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                     break;

                  case Playing:
                     updateSeekBar();
                     updateControls(true);
                     stopBlinking();
                     break;

                  case Paused:
                     updateControls(false);
                     startBlinking();
                     break;

                  default:
                     break;
               }

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED"
                  .equals(action)) {
               if (seekBar != null) {
                  int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION",
                                                     0);
                  seekBar.setProgress(position);
                  String formatted =
                        TimeFormatter.format(position);
                  setCurrentTime(formatted);
               }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED"
                  .equals(action)) {
               // An empty title becomes the no_track string. While the player is stopped, an
               // incoming title is replaced by empty text unless the current status is already the
               // placeholder or null.
               String title = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
               if (title == null || title.length() == 0) {
                  title =
                        getString(R.string.no_track);
               } else if (audioService != null &&
                          audioService.getState() == AudioService.PlaybackState.Stopped) {
                  if (statusText != null &&
                      !statusText.equals(getString(R.string.no_track)))
                     title = "";
               }

               setTrackTitle(title);
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED"
                  .equals(action)) {
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR"
                  .equals(action)) {
               // A non-null error message takes the place of the track title.
               String message = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
               if (message != null)
                  setTrackTitle(message);
            }
         }
      }
   }

   /**
    * Connection for AudioService. On connect the activity and service settle on one playlist
    * object, the seek bar and blink reflect the service state, and a fresh start may play track 0.
    * Disconnect only clears the bound flag.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className,
                                           IBinder service) {
         // The service object is read from the binder's serviceReference.
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;
         updateSeekBar();

         if (audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }

         if (playlist != null && audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            // When the service holds the same non-empty list, its copy is adopted so both share
            // one cursor and state; an empty or absent service list is replaced by ours; a
            // different non-empty list is left alone here.
            if (serviceList != null && serviceList.size() != 0) {
               if (playlist.isSameAs(serviceList)) {
                  // Use the service's copy of the playlist
                  playlist = serviceList;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(serviceList);
                  }
               }
            } else {
               // The service has no list yet, so give it ours.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // Fresh start only: track 0 is played here. As in refreshList, a service playing or paused on
            // this same list is left alone. Whichever runs first clears initialLoad.
            if (initialLoad) {
               // A fresh start plays track 0 when the service is stopped or holds another list, so
               // here a service playing another screen's list is switched, which refreshList would
               // leave alone.
               if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                  playTrack(0);
               }
               initialLoad = false;
            }
         }

         updateIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         serviceBound = false;
      }

   };

   /**
    * Connection for AudioCacheService; on connect it switches the service to this screen's cache
    * file, and on disconnect the references are dropped.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className,
                                           IBinder service) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheBound = true;
         audioCacheService.switchCache(LOAD_CACHE_FILENAME);
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         cacheLoader = null;
         audioCacheService = null;
      }
   };

   // Blinks the current time while playback is paused
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         // Does nothing until timeCurrentView has been looked up; each tick flips visibility, so
         // the time shows on every second tick.
         if (timeCurrentView != null) {
            if (blinkVisible)
               timeCurrentView.setVisibility(View.VISIBLE);
            else
               timeCurrentView.setVisibility(View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Idempotence depends on BlinkTimer.start; callers here start it on each Paused state or paused
    * connection.
    */
   private void startBlinking() {
      if (blinker != null) {
         blinker.start();
      }
   }

   /**
    * The blinker is stopped only once the time view exists, and the time is then forced visible in
    * case it was stopped in its hidden phase.
    */
   private void stopBlinking() {
      if (blinker != null && timeCurrentView != null) {
         blinker.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Both indicators are drawn from the stored modes, not from the playlist fields.
    */
   private void updateIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   private void resetSeekBar() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   /**
    * statusText is updated even when the view is absent, so the title still survives a state save.
    */
   private void setTrackTitle(String title) {
      statusText = title;

      if (trackTitleView == null)
         trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   /**
    * When the menu item exists its action view is expanded to show progress; before the menu
    * exists the request is remembered and carried out in onCreateOptionsMenu.
    */
   private void showRefreshing() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }

   /**
    * The deferred request is always cleared, so a menu created later shows no progress.
    */
   void hideRefreshing() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      startProgressWhenReady = false;
   }

   // Carries the service's current track and player state over to the new playlist
   private void applyPlaylistState(Playlist newPlaylist) {
      // Does nothing without a service or a new list, and returns early when the service's list
      // matches neither the old nor the new one, leaving the service untouched.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               // The service's index is trusted only when it points at the service's current item;
               // otherwise the new list is searched by item, then by URI. Example: index 3 holding
               // a different item after a reorder leads to a search, and a miss leaves the cursor
               // alone.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 ||
                   !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The service state is copied onto the new list whenever the service holds a list,
            // including the matching case that skips the index search.
            newPlaylist.playbackState = audioService.getState();
         }
         // The service always ends up with the new list and a start index of 0.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Re-reads the seek bar on each call and enables it only while the service plays this playlist.
    * With a track loaded it sets the maximum from the duration, shows position and total, fills an
    * unset title, and starts polling while playing.
    */
   private void updateSeekBar() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());

               if (trackTitleView == null) {
                  String title = audioService.getNowPlayingText();
                  setTrackTitle(title);
               }
               int position = audioService.getPosition();
               // -1 from the player means unknown, shown as 0 and "0:00"; an unknown duration
               // likewise shows "0:00".
               if (position != -1) {
                  seekBar.setProgress(position);
                  String formatted =
                        TimeFormatter.format(position);
                  setCurrentTime(formatted);
               } else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int duration = audioService.getDuration();
               if (duration != -1) {
                  String formatted =
                        TimeFormatter.format(duration);
                  setTotalTime(formatted);
               } else {
                  setTotalTime("0:00");
               }
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000L);
            } else {
               seekBar.setProgress(0);
            }

            // The listener is replaced on each call. Only user drags seek, and only while this
            // playlist is playing; the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress,
                                                   boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);

                     String time = TimeFormatter.format(progress);
                     setCurrentTime(time);
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });

            updateControls(audioService.isPlaying());

         } else {
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * True only when the service exists, this screen has a playlist and isSameAs says they are the
    * same list.
    */
   private boolean isPlayingCurrentPlaylist() {
      return audioService != null && playlist != null &&
             playlist.isSameAs(audioService.getPlaylist());
   }

   private boolean canWriteSettings() {
      // The per-app write-settings grant exists from API 23 (M); on earlier versions the check
      // always passes.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   private boolean hasTelephony() {
      TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      // True when the service is unavailable or the phone type is not NONE; a Wi-Fi-only device
      // reports NONE, which hides the ringtone entry and makes setRingtoneFromItem refuse the
      // ringtone target.
      return telephonyManager == null ||
             telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }
}
