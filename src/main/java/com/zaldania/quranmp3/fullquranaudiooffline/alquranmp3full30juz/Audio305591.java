/*
 * An activity that lists one fixed playlist of audio tracks in a RecyclerView and drives a bound
 * AudioService by sending it play, pause, stop, previous and next intents. The playlist is built
 * straight from resource arrays or, when it is expandable, loaded or expanded by a separate
 * playlist manager service that answers with broadcasts. The loaded playlist is then merged into
 * the audio service's playlist, keeping the service's current track. Shuffle and repeat modes are
 * persisted in shared preferences and applied to both playlists. A per-track context menu offers
 * track info dialogs filled by background tasks, ringtone, notification and alarm setting after a
 * chain of permission checks, sharing, and cache operations on a bound cache service. onStart
 * binds both services and registers three receivers, onStop undoes all of it, and the fields
 * playlist, audioService and freshStart are shared by these callbacks.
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
 * item-click and track-context-menu listener, which is why refreshList passes this three times
 * when it creates the PlaylistAdapter.
 */
public class Audio305591
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    private static final String             APP_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz";
    /**
     * Shuffle and repeat modes are kept in this named preferences file, while the list scroll
     * position, player state and current track index go to the activity-private file from
     * getPreferences, so the two sets are read and written through different calls.
     */
    private static final String             PREFS_NAME = APP_ID + ".AudioActivity";
    private static final String             PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String             PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys are written by savePlaybackState; of them, refreshList reads only
     * PREF_LIST_INDEX to restore the scroll position.
     */
    private static final String             PREF_LIST_INDEX = "listIndex";
    private static final String             PREF_PLAYER_STATE = "playerState";
    private static final String             PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Action, extra and broadcast names exchanged with the audio service; every broadcast name
     * below is added to the filter built in onStart, so a new broadcast must be added there as
     * well to reach AudioServiceReceiver.
     */
    private static final String             ACTION_AUDIO_START = APP_ID + ".audio.action.START";
    private static final String             EXTRA_TRACK_INDEX = APP_ID + ".extra.TRACK_INDEX";
    private static final String             EXTRA_PLAYER_TYPE = APP_ID + ".extra.PLAYER_TYPE";
    private static final String             EXTRA_STATE = APP_ID + ".extra.STATE";
    private static final String             EXTRA_SEEK_POSITION = APP_ID + ".extra.SEEK_POSITION";
    private static final String             EXTRA_NOW_PLAYING_TEXT = APP_ID + ".extra.NOW_PLAYING_TEXT";
    private static final String             EXTRA_ERROR_MESSAGE = APP_ID + ".extra.ERROR_MESSAGE";
    private static final String             EXTRA_FROM_URI = APP_ID + ".extra.FROM_URI";
    private static final String             EXTRA_AUTOPLAY = APP_ID + ".extra.AUTOPLAY";
    /**
     * Broadcasts arrive in AudioServiceReceiver, which handles them only while the service's
     * playlist is the same as this activity's.
     */
    private static final String             BROADCAST_STATE_CHANGED = APP_ID + ".broadcast.STATE_CHANGED";
    private static final String             BROADCAST_NOW_PLAYING_TEXT_CHANGED = APP_ID + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String             BROADCAST_POSITION_CHANGED = APP_ID + ".broadcast.POSITION_CHANGED";
    private static final String             BROADCAST_TRACK_CHANGED = APP_ID + ".broadcast.TRACK_CHANGED";
    private static final String             BROADCAST_ERROR = APP_ID + ".broadcast.ERROR";

    /**
     * Used only when no cache service is bound; with a bound service the same operations are
     * called on it directly.
     */
    private static final String             ACTION_CACHE_DOWNLOAD = APP_ID + ".AudioCache.action.DOWNLOAD";
    private static final String             ACTION_CACHE_DELETE = APP_ID + ".AudioCache.action.DELETE";
    /**
     * Selected on the cache service through switchCache as soon as the cache connection is made,
     * so every cache call from this activity works on this file.
     */
    private static final String             CACHE_FILENAME = "Audio305591_cache.dat";

    private static final String             RINGTONE_SERVICE = APP_ID + ".SetRingtoneService";
    private static final String             RINGTONE_EXTRA_AUDIO_ITEM = RINGTONE_SERVICE + ".AUDIO_ITEM";
    private static final String             RINGTONE_EXTRA_AUDIO_FOLDER = RINGTONE_SERVICE + ".AUDIO_FOLDER";
    private static final String             RINGTONE_EXTRA_RINGTONE_TYPE = RINGTONE_SERVICE + ".RINGTONE_TYPE";
    private static final String             RINGTONE_SET = RINGTONE_SERVICE + ".RINGTONE_SET";
    private static final String             RINGTONE_ERROR = RINGTONE_SERVICE + ".ERROR";

    /**
     * Actions for the playlist manager service and the broadcasts it answers with;
     * PlaylistManagerReceiver handles the answers.
     */
    private static final String             PLAYLIST_MANAGER = APP_ID + ".Audio305591.PlaylistManager";
    private static final String             ACTION_PLAYLIST_LOAD = PLAYLIST_MANAGER + ".action.LOAD";
    private static final String             ACTION_PLAYLIST_SAVE = PLAYLIST_MANAGER + ".action.SAVE";
    private static final String             ACTION_PLAYLIST_EXPAND = PLAYLIST_MANAGER + ".action.EXPAND";
    private static final String             BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED";
    private static final String             BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String             BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED";
    private static final String             BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED";
    private static final String             BROADCAST_PLAYLIST_ERROR = PLAYLIST_MANAGER + ".broadcast.ERROR";
    /**
     * The extra keys are built from APP_ID plus ".PlaylistManager.extra", so they do not carry the
     * Audio305591 segment that the action names above carry.
     */
    private static final String             PLAYLIST_EXTRA = APP_ID + ".PlaylistManager.extra";
    private static final String             EXTRA_FILES_RES_ID = PLAYLIST_EXTRA + ".FILES_RES_ID";
    private static final String             EXTRA_TITLES_RES_ID = PLAYLIST_EXTRA + ".TITLES_RES_ID";
    private static final String             EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_EXTRA + ".DESCRIPTIONS_RES_ID";
    private static final String             EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_EXTRA + ".TRACK_TYPES_RES_ID";
    private static final String             EXTRA_FILENAME = PLAYLIST_EXTRA + ".FILENAME";
    private static final String             EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_EXTRA + ".SAVE_AFTER_EXPANDING";
    private static final String             EXTRA_MAX_AGE_MILLISECS = PLAYLIST_EXTRA + ".MAX_AGE_MILLISECS";
    private static final String             EXTRA_STATUS = PLAYLIST_EXTRA + ".STATUS";
    /**
     * File name passed with both the load request in onCreate and the save requests from
     * expandPlaylist and savePlaylistToDisk.
     */
    private static final String             PLAYLIST_FILENAME = "Audio305591_playlist.json";
    /**
     * Playlist id given to every expander this activity builds, so playlists built here and
     * playlists loaded from disk can be compared with isSameAs.
     */
    private static final String             PLAYLIST_NAME = "Audio305591/playlist_788346_504518_305591";

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int                DIALOG_TRACK_INFO = 2;
    private static final int                DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound action only for this code.
     */
    private static final int                REQUEST_WRITE_SETTINGS = 50;

    /**
     * These codes serve both as permission request codes and as the selector in startSoundAction:
     * 1 ringtone, 2 notification, 3 alarm, matched in onRequestPermissionsResult.
     */
    private static final int                REQUEST_RINGTONE_PERMISSION = 1;
    private static final int                REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int                REQUEST_ALARM_PERMISSION = 3;

    /**
     * Context menu group ids; the item id of each menu entry carries the track's playlist
     * position. onCreateTrackContextMenu adds only the groups 1, 2, 3, 4 and 6, while
     * onContextItemSelected handles all of them.
     */
    private static final int                CONTEXT_MENU_RINGTONE = 1;
    private static final int                CONTEXT_MENU_NOTIFICATION = 2;
    private static final int                CONTEXT_MENU_ALARM = 3;
    private static final int                CONTEXT_MENU_SHARE = 4;
    private static final int                CONTEXT_MENU_TRACK_INFO = 6;
    private static final int                CONTEXT_MENU_START_CACHING = 11;
    private static final int                CONTEXT_MENU_PRECACHE_TRACK = 12;
    private static final int                CONTEXT_MENU_STOP_CACHING = 13;
    private static final int                CONTEXT_MENU_PLAY_TRACK_IMMEDIATELY = 14;
    private static final int                CONTEXT_MENU_PLAY_TRACK = 15;
    private static final int                CONTEXT_MENU_PLAYER_PLAY_OR_PAUSE = 16;
    private static final int                CONTEXT_MENU_PLAYER_STOP = 17;
    private static final int                CONTEXT_MENU_RESUME_TRACK = 18;
    private static final int                CONTEXT_MENU_REMOVE_FROM_CACHE = 19;

    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static ParentChecker            navigationHelper = new ParentChecker();

    /**
     * Last text set through setTrackTitle, kept even when the title view is missing; it is saved
     * in the instance state and compared with the no_track string so that a placeholder title is
     * not blanked.
     */
    private String                          statusText;
    private AudioService                    audioService;
    private AudioCacheService               cacheService;
    private SetRingtoneReceiver             ringtoneReceiver;
    private PlaylistManagerReceiver         playlistReceiver;

    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice.
     */
    private AudioServiceReceiver    audioReceiver;
    private boolean                         cacheBound;

    /**
     * Cancelled and cleared in onStop so that a background pass does not outlive the bindings it
     * reads.
     */
    private CacheSyncTask                   cacheSyncTask;
    private View                            trackInfoView;
    /**
     * The track info dialog content lives in these fields rather than in the dialog, so
     * onSaveInstanceState can save it and onPrepareDialog can refill the dialog after recreation.
     */
    int                                     trackInfoScrollY;
    String                                  trackInfoTitle;
    String                                  trackInfoAlbum;
    String                                  trackInfoArtist;
    String                                  trackInfoYear;
    String                                  trackInfoShoutcast;
    String                                  trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO),
     * read in onPrepareDialog to start the fetch, and saved as a parcelable so the fetch starts
     * again after recreation.
     */
    AudioItem                               pendingItem;
    /**
     * The running track info task; cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared once a result is shown.
     */
    TrackInfoTask                           pendingTask;
    /**
     * Last stream URI or error HTML recorded by showTrackInfo or the stream task's error callback.
     * isNewErrorHtml compares against it, so asking again for a stream whose URI equals it shows
     * empty metadata without a new fetch.
     */
    volatile String                         lastErrorHtml;
    /**
     * True when the resource arrays describe an expandable playlist; it decides between loading
     * through the manager and building directly, whether the refresh action exists, and whether
     * onStop saves the playlist.
     */
    private boolean                         playlistExpandable;
    /**
     * True only for a launch without saved state; refreshList or onServiceConnected, whichever
     * runs first with both a playlist and a service, may start track 0 and then clears it.
     */
    private boolean                         freshStart;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean                         retainingInstance;

    protected RecyclerView                  recycler;
    protected LinearLayoutManager           layoutManager;
    /**
     * Starting tint only; applyToolbarColors replaces both colors in onCreate and again when the
     * toolbar swatch is ready.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * The refresh menu item whose action view is expanded as a progress indicator; null when the
     * menu has not been built or has no refresh action.
     */
    private MenuItem                        refreshItem;
    /**
     * Records a request to show refresh progress that came before the menu existed;
     * onCreateOptionsMenu honours it and it is saved across recreation.
     */
    private boolean                         startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set only for
     * expandable playlists.
     */
    private boolean                         needRefreshAction;

    /**
     * The activity's playlist. After the service connects it may become the very same instance as
     * the service's playlist, so index and state changes then show in both.
     */
    private Playlist                        playlist;

    /**
     * True while the track info dialog should show content; cleared by its OK button or by
     * cancelling it, and saved across recreation.
     */
    boolean                                 showingTrackInfo;
    private int                             toolbarColor;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoListener cacheListener;

    /**
     * Views looked up lazily and cached. onStop nulls titleView and progressBar, and playTrack
     * nulls titleView, so that updateProgressBar looks the title up again and refreshes it from
     * the service.
     */
    private SeekBar                         progressBar;
    private TextView                        currentTimeView;
    private TextView                        totalTimeView;
    private TextView                        titleView;
    private ImageButton                     playButton;
    private ImageButton                     pauseButton;

    /**
     * The pending sound action and its track position, held while a permission dialog or the
     * write-settings screen is open; -1 in both means nothing is pending.
     */
    private int                             pendingRequestCode = -1;
    private int                             pendingTrackIndex = -1;
    /**
     * Computed once by ColorResolver.resolve in onCreate and passed back to ColorResolver.resolve
     * as the fallback for the share label of a track.
     */
    int                                     fallbackStationIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;

    /**
     * Builds the share text for a track. Example: title "A", album "B", no artist, year "2001" and
     * a URL gives "A (B, 2001) " plus the URI, wrapped in the listening_to format string.
     */
    private String describeTrack(AudioItem item)
    {
        String trackString = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                trackString = trackTitle;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The bracketed part lists album, artist and year in that order, joined by commas
                // and leaving out empty values; an artist "X" with a year "1999" and no album
                // gives " (X, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackString += " (";
                    if (hasAlbum) {
                        trackString += album;
                        if (hasArtist) {
                            trackString += ", " + artist;
                        }
                        if (hasYear) {
                            trackString += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackString += artist;
                        if (hasYear) {
                            trackString += ", " + year;
                        }
                    } else if (hasYear) {
                        trackString += year;
                    }
                    trackString += ")";
                }

                // The URI follows the bracketed part after a single space only when item.hasUrl()
                // holds.
                if (item.hasUrl()) {
                    if (trackString.length() > 0) {
                        trackString += " ";
                    }
                    trackString += item.uri;
                }
            } else {
                // Without a title the URI alone is used, if it is not empty; no album, artist or
                // year is added in this case.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackString = item.uri;
                }
            }
        }

        // The result always goes through the listening_to format string, even when the track text
        // is empty or the item is null.
        return getString(R.string.listening_to, trackString);
    }

    /**
     * trackIndex is the track's playlist position (the context-menu item id) and is
     * passed on to setAsSound as trackPlaylistIndex. requestCode 1, 2 or 3 selects ringtone,
     * notification or alarm, matching the REQUEST_ constants.
     */
    private void startSoundAction(int requestCode, final int trackIndex)
    {
        // Captured because this inside the anonymous dialog listener refers to the listener, not
        // the activity.
        Audio305591 activity = Audio305591.this;

        // Stored before any dialog or permission request so that the dialog callback and
        // onRequestPermissionsResult can find the action and track later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Storage permission is needed to set the sound; when it is already granted the action
        // runs at once below.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog comes first; OK
            // requests the permission with the stored code, Cancel or dismissing clears the
            // pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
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
                // Without a rationale the permission is requested directly; the answer arrives in
                // onRequestPermissionsResult under the same request code, which then reads
                // pendingTrackIndex.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps request codes 1, 2 and 3 to the ringtone, notification and alarm types; any
            // other code sets nothing.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after acting, so a later onActivityResult finds nothing pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Called from the stream info task's result callback; it records the metadata and opens the
     * track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Cleared at once so that a cancel of the progress dialog that arrives now has no task to
        // cancel.
        pendingTask = null;
        pendingItem = null;

        // All view work is posted to the handler, which runs on the main thread, so the callback
        // may come from any thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio305591.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Metadata counts only when it is neither null nor the TrackMetadata.empty()
                    // instance. With a song title the dialog title becomes the item title, two
                    // line breaks and the song title.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String br = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream status section is five lines: online or offline from status,
                        // then current and unique listeners, peak, maximum and bitrate, each
                        // through its string resource.
                        trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + br +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + br +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // With no metadata the item's URI is recorded as lastErrorHtml, so the next
                    // request for the same stream skips the fetch and goes straight to this empty
                    // result.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && isNewErrorHtml(item.uri)) {
                        lastErrorHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL and any
     * other mode reset the drawable and use the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                // No drawable is set here, so the icon set by the default branch or the layout is
                // kept.
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, shuffling where needed,
     * then updates the icon, persists the mode and shows the message if one is given. The menu
     * passes a null message, so no toast appears for menu changes.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The activity's own playlist is shuffled first; the check below then keeps a service
        // playlist that is this same playlist from being shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service keeps its own playlist, which may be another instance, so the mode has to be
        // set on it as well.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when it is not the one that was just shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // The enum name is stored so loadShuffleMode can turn it back with valueOf.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor preferenceEditor = prefs.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                preferenceEditor.commit();
            }
        }
        // Repeated as a check inside showToast; an empty message shows nothing.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS use the accent color with different drawables; OFF and any other
     * mode use the plain repeat drawable with the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int toolbarTextColor = ThemeUtils.resolveColor(Audio305591.this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(toolbarTextColor);
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the activity's playlist, then updates the icon
     * and persists the enum name for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service keeps its own repeat mode through setRepeatMode, so it changes even when its
        // playlist is another instance.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor preferenceEditor = prefs.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
                preferenceEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both OK and Cancel, so it must tell them apart by which ==
     * BUTTON_POSITIVE; back or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(Audio305591.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only when isPlaying is true and the service plays this playlist. For example, a
     * service playing some other playlist leaves the play button visible here.
     */
    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        boolean playPlaylist = (isPlaying && isPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null value never counts as new; any other string counts as new when it differs from
     * lastErrorHtml.
     */
    private boolean isNewErrorHtml(String html)
    {
        boolean isNew = (html != null && !html.equals(lastErrorHtml));
        return isNew;
    }

    /**
     * Opens the system write-settings screen for this package after confirmation; the answer comes
     * back in onActivityResult with REQUEST_WRITE_SETTINGS, which resumes startSoundAction from
     * the pending fields.
     */
    private void requestWriteSettingsAction(int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The package URI makes the settings screen open on this app's own entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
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
     * Hands a freshly loaded or expanded playlist to the service and carries over the service's
     * current track and playback state so playback continues where it was.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing happens. When the service has no playlist
        // the new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is the activity's current instance, its index is not
                // remapped; only the player state is copied below.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing a different playlist is left alone; the method returns
                    // without handing the new playlist over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it points at the service's
                    // current item. Otherwise the item is looked up in the new playlist, first as
                    // the same item and then by URI. Example: service index 4 is stale and the
                    // current item now sits at 6, so indexOf returns 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // With no current item the index becomes -1, and the check below then
                            // leaves the new playlist's index as it is.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is copied, so a track that is missing from the new
                    // playlist keeps the new playlist's own position.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new playlist reports the same playing,
                // paused or stopped state as the service.
                newPlaylist.playbackState = audioService.getState();
            }
            // startIndex is reset every time the service gets a playlist from this activity, here
            // as in playTrack and onClick.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages show nothing; the Toast is created on first use and reused
     * afterwards.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means the accent color is taken from the toolbar theme's primary color;
     * any other value is used as it is. If the theme attribute resolves to 0 as well, the previous
     * accent color stays.
     */
    private void applyToolbarColors(int toolbarTextColor)
    {
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(Audio305591.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = toolbarTextColor;
        }
        // The inactive color defaults to the accent color and is replaced by the theme's secondary
        // color when a toolbar theme exists, with the accent passed as the fallback.
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(Audio305591.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // Playback buttons, title and times get the accent color; the shuffle and repeat icons get
        // the inactive color, and their update methods later tint them again by mode.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, an existing playlist, a valid index, that the
     * track is not a live stream and, for ringtones, that the device has phone service, showing a
     * long toast for the first failure. Only then does it start SetRingtoneService with the item,
     * the playlist folder and the sound type.
     */
    private void setAsSound(int trackPlaylistIndex, int soundType)
    {
        // Shared storage must be mounted; otherwise the toast names the sound type through
        // getSoundTypeName.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackPlaylistIndex)) {
                    audioItem = playlist.getItem(trackPlaylistIndex);
                }
                if (audioItem != null) {
                    // A live stream cannot become a sound, so it is refused with a message naming
                    // the type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio305591.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Reached only for ringtones on a device without phone service;
                        // notification and alarm sounds are still allowed there.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The folder goes with the item so the service can find asset tracks that
                        // are stored under a folder.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, audioItem);
                        ringtoneIntent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                        ringtoneIntent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, soundType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(Audio305591.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio305591.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio305591.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is found on first use and cached; a layout without the view makes the call do
     * nothing.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays the track at a list position through the service. The playlist's index is set first so
     * the service receives the right current index. Without a connected service nothing is sent.
     */
    private void playTrack(int position)
    {
        // Set even when no service is connected, so the list shows the chosen row as current.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem nextItem = null;
        // The item is looked up through the adapter; an out-of-range position that yields no item
        // stops here.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
            nextItem = adapter.getItem(position);
        }
        if (nextItem != null) {
            // The whole playlist is handed over with startIndex 0 and autoplay off before the play
            // action, and the chosen position travels in EXTRA_TRACK_INDEX.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, position);
                startService(intent);
                // Nulling the cached title view makes updateProgressBar fetch the now-playing text
                // again for the new track.
                titleView = null;
                // When the service is not bound, starting it is followed by a bind, and
                // onServiceConnected then updates the progress bar; when bound, the bar is updated
                // at once.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateProgressBar();
                }
            }
        }
    }

    /**
     * Yields "audio_event" from the lower-cased type name.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager sound type into its display name for the messages in setAsSound.
     */
    private String getSoundTypeName(int type)
    {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            // Any type other than ringtone, alarm or notification throws; every caller in this
            // class passes one of those three.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the text is saved in the instance
     * state even while the view is missing.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards; the reply is a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Audio305591_PlaylistManager.class);

        // An empty playlist carrying the id, the persisted modes and this class name is placed
        // with the manager first, so the tracks it expands belong to a playlist with the right
        // settings.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = PLAYLIST_NAME;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio305591_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager gets resource ids rather than the arrays themselves and reads the four
        // arrays on its own.
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio305591_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio305591_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio305591_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio305591_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);
        // Shows refresh progress now, or later once the menu exists; hideRefreshAction ends it
        // when the expansion succeeds or fails.
        showRefreshAction();
    }

    /**
     * Puts the playlist into the list, creating the adapter only on the first call and swapping
     * the playlist afterwards, then restores the saved scroll position.
     */
    private void refreshList()
    {
        if (recycler != null) {
            // The same adapter instance is kept so the list does not lose its state when a new
            // playlist arrives.
            if (recycler.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305591);
                recycler.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The saved index is the first fully visible row from savePlaybackState, defaulting to
            // 0 on the first run.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // On a fresh launch, track 0 starts when the service is stopped, or when it is paused
            // on another playlist. A service that is playing, or paused on this same playlist, is
            // left alone.
            if (freshStart && playlist != null && audioService != null) {
                boolean playingplaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean wasStopped = audioService.isStopped();
                if (wasStopped || (audioService.isPaused() && !playingplaylist)) {
                    playTrack(0);
                }
                // Cleared after the check whether or not playback started, so the start is tried
                // at most once per launch.
                freshStart = false;
            }
        }
    }

    /**
     * Reads the stored enum name, defaulting to OFF when none is stored. Enum.valueOf never
     * returns null, so the fallbacks below apply only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException for a stored name that matches no
            // constant, so the key must only hold names written by setRepeatMode.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Mirror of loadRepeatMode for the shuffle mode, defaulting to SEQUENTIAL; a stored name must
     * match a ShuffleMode constant or valueOf throws.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the scroll position and the playlist's playback state and index into the
     * activity-private preferences; nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            // Uses the first fully visible row; when no row is fully visible, NO_POSITION is
            // replaced by 0.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisibleIndex);
                    // The playback state and index are written only when a playlist exists; the
                    // scroll index is written either way.
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is the same as this activity's, whether or not audio is
     * actually playing.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Receives the bound audio service and brings the activity and the service onto one playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder holds a reference to the service, which is read once here and kept in
            // audioService.
            ServiceBinder playerBinder = (ServiceBinder) binder;
            audioService = (AudioService) playerBinder.serviceReference.get();
            serviceBound = true;
            updateProgressBar();
            // A service connected while paused makes the current time start blinking at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // A non-empty service playlist that is the same as this one replaces the activity's
            // instance, so both share index and state and the adapter shows the service's
            // instance.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no tracks gets this activity's playlist, with autoplay off,
                    // so nothing starts playing on its own here.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // freshStart is shared with refreshList; whichever of the two first has both a
                // playlist and a service starts track 0 and clears the flag, so playback starts at
                // most once per fresh launch. As there, a service playing or paused on this same playlist is
                // left alone.
                if (freshStart) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    freshStart = false;
                }
            }

            // The icons are refreshed from the persisted modes, which win over whatever the
            // service's playlist held.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Cleared so that the next playTrack or onStart binds again.
            serviceBound = false;
        }
    };
    /**
     * Binds the cache service used by the context menu's cache actions and the background sync
     * task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) cacheBinder.serviceReference.get();
            cacheBound = true;
            // Chooses this activity's cache file before any other cache call is made.
            cacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The service reference is dropped so the cache actions fall back to starting
            // AudioCacheService with intents.
            cacheBound = false;
            cacheListener = null;
            cacheService = null;
        }
    };
    /**
     * serviceStarting is set before bindService so that onStart does not bind a second time before
     * the connection arrives; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * All five enable flags start true and nothing in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;

    /**
     * Visibility phase of the blinking current time; the time view is shown on a tick where this
     * is true and hidden otherwise.
     */
    private boolean blinkOn = false;
    /**
     * While paused, each tick toggles the current time view. The code that stops the blinker also
     * makes the view visible again, so it never stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The phase flips only when the view exists, so a missing view does not change the
                // pattern.
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Moves the seek bar and the current time once per second. It posts itself again only while
     * the service is playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (progressBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means no position; the bar gets -1 and the time shows
                    // "0:00".
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Posted through the seek bar, so the next run needs the bar to still be
                    // attached.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * The display rotation seen in onCreate; -1 until then.
     */
    private int					lastRotation = -1;

    /**
     * Sets up the layout, restores saved state and then either asks the playlist manager to load
     * the playlist or builds it from resources. Connecting to services happens later, in onStart.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305591_activity_title);

        // The transport controls are inflated into the stub; if inflation returns nothing the stub
        // is hidden.
        ViewStub musicLayout = (ViewStub) findViewById(R.id.music_controls);
        if (musicLayout != null) {
            musicLayout.setLayoutResource(R.layout.music_controls);
            musicLayout.setInflatedId(View.NO_ID);
            if (musicLayout.inflate() == null) {
                musicLayout.setVisibility(View.GONE);
            }
        }

        // Every control that exists is wired to onClick; missing controls are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio305591.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio305591.this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(Audio305591.this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(Audio305591.this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(Audio305591.this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(Audio305591.this);
        }

        // The list must exist in the layout; unlike the controls it is used without a null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Computed only while the field still holds -1, so an already computed value is kept.
        if (fallbackStationIndex == -1) {
            fallbackStationIndex = ColorResolver.resolve(this);
        }

        boolean gettingTrackInfo;
        // Saved keys must match those written in onSaveInstanceState. A pending item or an open
        // info dialog counts as getting track info, which changes the maximum age passed with the
        // load request below.
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null ? true : wasShowingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away so the controls are not blank before the
            // service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        // A launch without saved state counts as fresh; refreshList or onServiceConnected then
        // starts track 0.
        freshStart = (savedInstanceState == null);

        // When the manager is already loading, for example after a rotation, the activity waits
        // for its broadcast instead of sending a second request.
        if (!Audio305591_PlaylistManager.isLoading(this)) {
            // An expandable playlist is loaded from the saved file by the manager; the answer is a
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one triggers
            // expandPlaylist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305591_track_types, R.array.Audio305591_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old is accepted unless track info is being shown.
                long expandTaskAge = (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                Intent playlistIntent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audio305591_PlaylistManager.class);
                playlistIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
                playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, expandTaskAge);
                startService(playlistIntent);
            } else {
                // A playlist that cannot be expanded is built right here from the four resource
                // arrays with the persisted modes, and the list is filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = PLAYLIST_NAME;
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio305591_track_files,
                        R.array.Audio305591_track_titles,
                        R.array.Audio305591_track_descriptions,
                        R.array.Audio305591_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = loadShuffleMode();
                tracks.repeatMode = loadRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // Without saved state the expandable flags are worked out here, since the restore
            // above did not set them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio305591_track_types, R.array.Audio305591_track_files);
            }
            // If the manager is in the middle of an expansion, its progress is shown again.
            if (Audio305591_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        // The window manager's default display gives the rotation stored in lastRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colors are applied first; onToolbarSwatchReady may replace them later with swatch
        // colors.
        applyToolbarColors(-1);
    }

    /**
     * After the write-settings screen, the pending sound action continues only when the permission
     * is now held and both pending values are set; otherwise the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // startSoundAction now goes on to the storage permission check.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    startSoundAction(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // A refused write-settings permission drops the pending action so a later result
                // cannot run it.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels a running info task, stops the blinker and drops the service reference; unbinding
     * has already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Interrupting the task stops its callbacks from opening dialogs on a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
    }

    /**
     * Builds the options menu, pins the share action, and keeps the refresh item only when the
     * playlist is expandable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown in the toolbar with its icon while sharing is enabled.
        if (shareButtonEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept as the progress anchor; a progress request that came before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Clearing refreshItem makes showRefreshAction defer through startProgressWhenReady
            // instead.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the persisted modes each time the menu is about to
     * show, so they stay in step with changes from the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                // Anything other than SEQUENTIAL checks the shuffle-on entry.
                Playlist.ShuffleMode currentMode = loadShuffleMode();
                MenuItem modeItem = submenu.findItem(
                        (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                // ONE_TRACK and ALL_TRACKS check their own entries; OFF and any other mode check
                // the off entry.
                Playlist.RepeatMode currentMode = loadRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                }
                MenuItem modeItem = submenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; items not handled here go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean success = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                // The scroll position and state are saved before the playlist is rebuilt, so
                // refreshList can scroll back to the same row when the expansion arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
            // Shares a plain-text description of what is playing through an ACTION_SEND intent.
            case R.id.share: {
                String currentTrackLabel = "";

                // The now-playing text from a prepared service takes precedence, except for the
                // no-track placeholder. Otherwise the playlist's current item is described. The
                // activity title is used when nothing else is found.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            currentTrackLabel = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (currentTrackLabel.length() > 0) {
                            currentTrackLabel += " ";
                        }
                        currentTrackLabel += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentTrackLabel = describeTrack(playlist.getCurrentItem());
                }
                // The activity title stands in when neither the service nor the playlist gave any
                // text.
                if (currentTrackLabel.length() == 0) {
                    currentTrackLabel = getString(R.string.listening_to, getString(R.string.Audio305591_activity_title));
                }

                // ACTION_SEND with plain text lets the user choose the receiving app.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrackLabel);
                startActivity(intent);
                success = true;
                break;
            }
            // Shows a fixed toast; no scrolling to the current row happens here.
            case R.id.goto_current_track:
                Toast.makeText(Audio305591.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            // Asks the service to stop; no state changes here, the STATE_CHANGED broadcast updates
            // the controls.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                success = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat changes need a playlist; without one the item is passed on to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
        }

        // The base class is asked only when this method did not handle the item.
        return (success || super.onOptionsItemSelected(item));
    }

    /**
     * Runs the context menu action chosen for a track. The group id selects the action and the
     * item id is the track's playlist position, as set in onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean success;
        Intent intent;
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        // An item id of -1 carries no track position, so such items go straight to the base class.
        if (itemId != -1) {
            switch (groupId) {
                // Sound actions check the write-settings permission first; when it is missing, the
                // system screen is shown and onActivityResult continues the action, after which
                // startSoundAction checks storage permission.
                case CONTEXT_MENU_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            startSoundAction(REQUEST_RINGTONE_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsAction(REQUEST_RINGTONE_PERMISSION, itemId);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            startSoundAction(REQUEST_NOTIFICATION_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsAction(REQUEST_NOTIFICATION_PERMISSION, itemId);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            startSoundAction(REQUEST_ALARM_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsAction(REQUEST_ALARM_PERMISSION, itemId);
                        }
                    }
                    break;
                }
                // Shares the description of the chosen track. If the description is empty, the
                // label falls back to a text from ColorResolver.
                case CONTEXT_MENU_SHARE: {
                    if (shareMenuEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String currentTrackLabel = describeTrack(audioItem);
                                if (currentTrackLabel.length() == 0) {
                                    currentTrackLabel = getString(R.string.listening_to, ColorResolver.resolve(this, fallbackStationIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrackLabel);
                            } else {
                                Toast.makeText(Audio305591.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio305591.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Only stores the item and opens the progress dialog; onPrepareDialog starts the
                // fetch for pendingItem.
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Starts caching with autoplay true; only cacheable items that are not live
                // streams qualify. A bound service is called directly, otherwise the cache service
                // is started with a download intent.
                case CONTEXT_MENU_START_CACHING: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                Intent i = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                i.putExtra(EXTRA_AUTOPLAY, true);
                                startService(i);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Like the start-caching case but with autoplay false, so the track is only
                // downloaded ahead.
                case CONTEXT_MENU_PRECACHE_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                Intent i = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                i.putExtra(EXTRA_AUTOPLAY, false);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                // Stopping a download needs a bound cache service; without one nothing happens.
                case CONTEXT_MENU_STOP_CACHING: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both play cases start the track the same way through playTrack.
                case CONTEXT_MENU_PLAY_TRACK_IMMEDIATELY: {
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_PLAY_TRACK: {
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pauses only when the chosen row is the current track of the playlist the service
                // plays; for any other row nothing is sent.
                case CONTEXT_MENU_PLAYER_PLAY_OR_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean alreadyActive = (playingPlaylist && playlist.isCurrentIndex(itemId));
                        if (alreadyActive) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Same check as pause; stop is sent only for the active row.
                case CONTEXT_MENU_PLAYER_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean alreadyActive = (playingPlaylist && playlist.isCurrentIndex(itemId));
                        if (alreadyActive) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Resets the chosen track to its start. The active track is sought to 0, and the
                // cache item's stored size is set to 0 whenever the cache service is bound. Rows
                // are redrawn when something changed.
                case CONTEXT_MENU_RESUME_TRACK: {
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean alreadyActive = (playingPlaylist && playlist.isCurrentIndex(itemId));
                        if (alreadyActive) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Seeking applies only to the track being played; other rows just get
                            // their cache size reset.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String url = playlist.getUri(itemId);
                                cacheService.setItemSize(url, 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            String url = playlist.getUri(itemId);
                            cacheService.setItemSize(url, 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the track from the cache directly when bound, otherwise through a delete
                // intent to the cache service.
                case CONTEXT_MENU_REMOVE_FROM_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent i = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                // Groups not listed here return the base class result directly, skipping the
                // success flag below.
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group handled above counts as handled, even when a check inside it skipped the
            // action.
            success = true;
        } else {
            success = super.onContextItemSelected(item);
        }

        return success;
    }

    /**
     * Tapping a row plays that track; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Binds the audio and cache services and registers the three receivers. onStop undoes each
     * step, so these checks keep repeated starts from binding or registering twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The default play mode is read on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The bind uses BIND_AUTO_CREATE, so the service is created if needed, and
        // onServiceConnected arrives later.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes the result of bindService, so a failed bind is tried again on the next
        // start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio305591.AudioServiceReceiver();
            if (audioReceiver != null) {
                this.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(RINGTONE_SET);
            intentFilter.addAction(RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Called before the service connects, it finds no service and disables the seek bar;
        // onServiceConnected calls it again.
        updateProgressBar();
    }

    /**
     * Saves an expandable playlist, cancels background work, unbinds both services and unregisters
     * all receivers, so nothing from this activity stays attached while it is stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // A save already under way in the manager is not started twice.
        if (playlistExpandable && !Audio305591_PlaylistManager.isSaving(this)) {
            savePlaylistToDisk();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also happens while a bind is still pending, so the connection does not deliver
        // to a stopped activity.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // The cached views are dropped so the next start looks them up again and updateProgressBar
        // refreshes the title.
        titleView = null;
        progressBar = null;
        // Collapses refresh progress; a still-running expansion shows it again in onCreate through
        // isExpanding.
        hideRefreshAction();
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks it to write
     * PLAYLIST_FILENAME; the intent carries only the file name.
     */
    private void savePlaylistToDisk()
    {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Audio305591_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio305591_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ads are refreshed on restart only for expandable playlists.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * The scroll position and playback state are saved on every pause, so refreshList can restore
     * them.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Result of the storage permission request. A grant continues with the stored track position.
     * The pending values are cleared afterwards in every case, including denial and codes handled
     * by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                // An empty result array, which happens when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves the track info dialog contents, the pending info item, the refresh flags and the title
     * under the same keys that onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when set; onCreate then reads null and treats the fetch
        // as finished.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // earlier value is not written.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Creates the managed dialogs; each is created once per id, and onPrepareDialog runs before
     * every showing to fill it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(Audio305591.this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(Audio305591.this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag keeps a later recreation from showing the
                                // dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // An indeterminate progress dialog shown while track info is fetched.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(Audio305591.this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running task and removes the dialog, so the next
                        // showDialog builds a new one; with no task, cancelling does only the
                        // default dismiss.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Audio305591.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Fills the track info dialog from the fields, or starts the fetch when the progress dialog
     * opens. Each info section's heading, line and text are shown only when its value is not
     * empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to show content, for example after
                // OK cleared the flag.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleView.setText(trackInfoTitle);
                            } else {
                                titleView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        // Artist, album, year, stream status and description all follow this
                        // pattern: a non-empty value shows heading, divider and text, and an empty
                        // or null value hides all three.
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);

                                // The saved scroll offset is applied in a posted runnable because
                                // the scroll view has no laid-out content yet while the dialog is
                                // being prepared.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Starts the fetch for pendingItem and picks a task by item type: stream metadata for
            // live streams, asset tags for assets, remote tags for anything else.
            case DIALOG_GETTING_TRACK_INFO: {
                // The item is captured in a final local because pendingItem may be cleared before
                // a callback runs.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried for their metadata through the stream task.
                    if (item.type.isLiveStream()) {
                        // A stream whose URI equals lastErrorHtml is not fetched again; the dialog
                        // opens with empty metadata.
                        if (isNewErrorHtml(item.uri)) {
                            pendingItem = item;
                            StreamTrackInfoTask task = new StreamTrackInfoTask(new RemoteTrackInfoTask.Listener()
                            {
                                @Override
                                public final void onResult(TrackMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public final void onError(String html, int code)
                                {
                                    // Only codes -1 and -3 keep the returned HTML.
                                    if (code == -1 || code == -3) {
                                        // Other error codes leave lastErrorHtml unchanged, so that
                                        // stream is fetched again next time.
                                        lastErrorHtml = html;
                                    }
                                }
                            });
                            // Kept so onDestroy and a cancel of the progress dialog can stop the
                            // task.
                            pendingTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            // Shows the dialog with the empty metadata instance, which leaves the
                            // stream status section empty.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // Files that are not live streams get tag info such as artist, album and
                        // year through a TrackInfoListener.
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public final void onTrackInfo(final TrackInfo info)
                            {
                                // The pending fields are cleared at once; the view work is posted
                                // to the main thread.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio305591.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            // A null info gives empty artist, album and year, and
                                            // those sections are hidden.
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoYear = info != null ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset tracks are opened through the asset manager; everything else is
                        // read remotely by its URI.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            pendingTask = task;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder when it is set,
                                // so folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException when the asset cannot be opened, for
                                // example when it is stored compressed or is missing.
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException ioe) {
                                // On failure the pending state is cleared and a toast replaces the
                                // progress dialog.
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            Audio305591.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio305591.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is read remotely from its URI.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // Without a pending item, such as after a recreation that had none, the
                    // progress dialog is removed straight away.
                    if (handler != null) {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                Audio305591.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Marks that the instance is being retained; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Background pass that reconciles cache records with the playlist and the player. Complete
     * records are checked against their files, queued items are downloaded again, and playing
     * states are corrected. It returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; every step reads the playlist and services through it.
         */
        Audio305591 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Any change sets this flag, which tells onPostExecute to redraw the list.
            boolean wasItemChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Whether the cache is enabled decides if complete records are checked against
                // their files; auto-download decides whether queued records are downloaded again.
                boolean clearDifferentETag = CachePreferences.isCacheEnabled();
                boolean fixCachedIfNotInList = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    Playlist audioServicePlaylist = activity.audioService.getPlaylist();
                    // Only when the service plays this playlist is its current item used.
                    // Otherwise a placeholder item stands in, so the player-state steps below are
                    // skipped for every row.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(audioServicePlaylist);
                    AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int numItems = activity.playlist.size();
                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            // Only items that already have a cache record are checked against that
                            // record.
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A complete record counts as backed by data only when caching is
                                // enabled and its file exists. With caching disabled the file
                                // check is skipped and itemHasData stays false, so every complete
                                // record is marked incomplete.
                                if (cacheItem.complete) {
                                    boolean itemHasData = false;
                                    if (clearDifferentETag && activity.cacheService != null && url != null && url.length() > 0) {
                                        String fileName = activity.cacheService.getFilePath(url);
                                        File cacheFile = new File(fileName);
                                        itemHasData = cacheFile.exists();
                                    }
                                    if (!itemHasData) {
                                        activity.cacheService.setItemComplete(url, false);
                                        wasItemChanged = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued record is downloaded again, without autoplay, only when
                                // auto-download is on and the item is cacheable and not a live
                                // stream.
                                if (fixCachedIfNotInList && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record left in PLAYING or STREAMING state is set to
                                    // STOPPED unless it is the service's current track in this
                                    // playlist.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        wasItemChanged = true;
                                    }
                                }
                            }
                            // The current track's record takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service
                            // changes nothing here.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        wasItemChanged = true;
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        wasItemChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    wasItemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the completeness check runs; playing states are left
                    // unchanged.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.complete) {
                                    boolean itemHasData = false;
                                    if (clearDifferentETag && activity.cacheService != null && url != null && url.length() > 0) {
                                        String fileName = activity.cacheService.getFilePath(url);
                                        File cacheFile = new File(fileName);
                                        itemHasData = cacheFile.exists();
                                    }
                                    if (!itemHasData) {
                                        activity.cacheService.setItemComplete(url, false);
                                        wasItemChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // The result is boxed, matching the raw AsyncTask's Object result type.
            return new Boolean(wasItemChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the pass finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean wasItemFixed = (Boolean) result;
            if (!isCancelled() && wasItemFixed) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds the long-press menu for a row, with the row position as every entry's item id so
     * onContextItemSelected can find the track.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Invalid positions get no menu entries at all.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Track info is offered only when the row has an item; without one only the
                    // generic header title is set.
                    menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs phone service; notification and alarm entries need
                // only their enable flags.
                if (ringtoneMenuEnabled) {
                    if (hasPhoneService()) {
                        menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio305591_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The helper is asked with the string "material"; it is the shared static instance.
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }


    /**
     * Called with the toolbar swatch; a muted color of -1 leaves the controls' background
     * unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int textColor)
    {
        // Any other muted color becomes the background of the transport controls.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout transportControls = (LinearLayout) findViewById(R.id.music_controls);
            if (transportControls != null) {
                transportControls.setBackgroundColor(toolbarColor);
            }
        }
        // A text color of -1 makes applyToolbarColors fall back to the theme colors.
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. It enables seeking
     * only while the service plays this playlist, and disables the bar otherwise.
     */
    private void updateProgressBar()
    {
        // Looked up again on every call, since onStop drops the cached bar.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            // A service playing another playlist leaves the bar disabled, so it cannot seek that
            // playlist from here.
            if (audioService != null && isPlaylistPlaying()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values are in the same
                    // unit as the service's positions.
                    int duration = audioService.getDuration();
                    progressBar.setMax(duration);
                    // A null title view, set to null by playTrack and onStop, means the title must
                    // be fetched again from the service.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows as 0 and "0:00".
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows "0:00" as the total.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-per-second updater while playing; progressUpdater keeps
                    // posting itself until playback ends.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                // A new listener replaces any earlier one on every call.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                });

                // The buttons follow the service's playing state.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // Disabled while no service is connected or the service plays another playlist.
                progressBar.setEnabled(false);
            }
        }
    }

    /**
     * Before Android M no special permission is needed to write system settings, so the result is
     * true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        return canWrite;
    }

    /**
     * Only a phone type of NONE counts as no phone service; a missing TelephonyManager counts as
     * having phone service.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles the transport buttons, shuffle and repeat icons by view id; clicks on unknown ids or
     * a null view do nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and starts the playlist's current index;
            // without a playlist index 0 is sent.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index goes in EXTRA_TRACK_INDEX, together with player type 0.
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    startIntent.putExtra(EXTRA_TRACK_INDEX, currentIndex);
                    startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(startIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the playlist's current index moves and the rows are redrawn,
                // without starting playback.
                if (isPlaylistPlaying()) {
                    Intent skipBackIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(skipBackIntent);
                } else {
                    // Without a playlist a long toast reports it and nothing moves.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio305591.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent skipAheadIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(skipAheadIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio305591.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The icon toggles between SEQUENTIAL and SHUFFLE, starting from the persisted
                // mode, and shows a toast.
                Playlist.ShuffleMode currentMode = loadShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode currentMode = loadRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as progress; without the item, the request is held in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress and clears any deferred request.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reflects the audio service's broadcasts in the controls, but only while the service plays
     * this playlist; broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Checked per broadcast, so a playlist swap takes effect for the next broadcast.
            if (isPlaylistPlaying()) {
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    String stateStr = intent.getStringExtra(EXTRA_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // The state extra must name a PlaybackState constant; Enum.valueOf throws for
                    // null or an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Paused starts the blinking time, and the play button comes back.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Stopped resets the bar and time, stops the blinker with the time left
                        // visible, and blanks the title unless it already shows the no_track text.
                        case Stopped:
                            if (progressBar == null) {
                                progressBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        // Preparing shows the service's now-playing text and the pause button, and
                        // resets progress to 0.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing updates the bar, which also starts the once-per-second updater.
                        case Playing:
                            updateProgressBar();
                            updatePlayPauseVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the list can show the current
                    // track's state.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    // The position extra defaults to 0; it is applied only when the bar exists.
                    if (progressBar != null) {
                        int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    // Empty or missing text becomes the no_track text. While the service is
                    // stopped and the title is not that placeholder, incoming text is replaced
                    // with "", so a stopped player shows a blank title.
                    String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                    // Track-changed broadcasts fall through without action; an error's message,
                    // when present, becomes the title.
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded playlist replaces the
     * activity's, "not loaded" triggers an expansion, and expansion errors end the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Shadows isPlaylistPlaying(); it is worked out before the playlist is replaced. It is
            // false when there is no service or the service plays a different playlist, and true
            // when the service has no playlist or the same one.
            boolean isPlaylistPlaying = true;
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // A service with no playlist counts as playing this one, so it receives the loaded
                // playlist below.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isPlaylistPlaying = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The loaded playlist is taken from the manager's static slot and gets the
                // persisted modes, which win over whatever was saved with it.
                Playlist loadedPlaylist = Audio305591_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Merging keeps the service's current track and state before the list is
                    // refreshed.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The playlist is saved straight back after loading.
                    savePlaylistToDisk();
                    // Only a service that was free or already on this playlist gets the new
                    // instance.
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateProgressBar();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same steps as for LOADED, except no save here, because the expansion request
                // already asked the manager to save.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isPlaylistPlaying = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio305591_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress ends after an expansion whether or not a playlist was found.
                hideRefreshAction();
            } else if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // Only ERROR_EXPANDING changes anything here; the status must name a
                // PlaylistStatus constant or valueOf throws.
                String status = intent.getStringExtra(EXTRA_STATUS);
                if (status != null) {
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch (managerStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!RINGTONE_SET.equals(action)) {
                RINGTONE_ERROR.equals(action);
            }
        }
    }

}
