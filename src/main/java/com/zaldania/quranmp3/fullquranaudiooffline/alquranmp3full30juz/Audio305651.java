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

/**
 * Acts as its own click listener for the control bar, as the adapter's row-click target through
 * onItemClick, and as the builder of each row's context menu through onCreateTrackContextMenu;
 * refreshList creates the adapter with this activity passed for all three roles.
 */
public class Audio305651 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Ids for the two managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * GET_TRACK_INFO_DIALOG_ID is the indeterminate progress shown while a metadata task runs;
     * showTrackInfo removes it and shows TRACK_INFO_DIALOG_ID with the result.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;
    /**
     * PLAYLIST_KEY becomes the playlistId of every expander built here, and PLAYLIST_FILE_NAME is
     * the file name handed to the playlist manager for the load, save and expand requests, so all
     * three act on the same stored playlist.
     */
    private static final String PLAYLIST_KEY = "Audio305651/playlist_788346_504518_305651";
    private static final String PLAYLIST_FILE_NAME = "Audio305651_playlist.json";
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. Each
     * REQUEST_SET_* code below has two uses: it is the runtime permission request code and the
     * value parked in pendingPermissionCode, so onRequestPermissionsResult can tell which sound
     * slot to set.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    // permission request codes
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    // ringtone types
    private static final int SET_RINGTONE = 1;
    /**
     * SET_RINGTONE, SET_NOTIFICATION and SET_ALARM are the values sent as the RINGTONE_TYPE extra
     * to SetRingtoneService. getTypeLabel accepts only these three and throws
     * IllegalArgumentException for any other value, so adding a type also needs a label case
     * there.
     */
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 4;
    // context menu groups
    private static final int SET_RINGTONE_MENU_ID = 1;
    /**
     * Context menu group ids. The item id of each entry is the playlist row index, so
     * onContextItemSelected dispatches on the group and reads the row from the id. Only groups 1,
     * 2, 3, 4 and 6 are added by onCreateTrackContextMenu.
     */
    private static final int SET_NOTIFICATION_MENU_ID = 2;
    private static final int SET_ALARM_MENU_ID = 3;
    private static final int SHARE_MENU_ID = 4;
    private static final int GET_TRACK_INFO_MENU_ID = 6;
    /**
     * Groups 11 to 19 also have cases in onContextItemSelected. As with the groups above, their
     * item id carries the playlist row index rather than a fixed id.
     */
    private static final int CACHE_PLAY_MENU_ID = 11;
    private static final int CACHE_DOWNLOAD_MENU_ID = 12;
    private static final int CACHE_CANCEL_MENU_ID = 13;
    private static final int SELECT_ITEM_MENU_ID = 14;
    private static final int PLAY_NOW_MENU_ID = 15;
    private static final int PAUSE_MENU_ID = 16;
    private static final int STOP_MENU_ID = 17;
    private static final int START_OVER_MENU_ID = 18;
    private static final int DELETE_FROM_CACHE_MENU_ID = 19;
    /**
     * Shared across instances. isParentReachable asks it whether the parent screen can be reached
     * for this activity under the "material" key.
     */
    private static final ParentChecker parentNavigationHelper = new ParentChecker();
    private static boolean sDefaultFlag = true;
    /**
     * Created on the thread that constructs the activity, which is the main thread. Runnables
     * posted from metadata callbacks and from onPrepareDialog therefore run where dialogs may be
     * shown and removed.
     */
    private final Handler handler = new Handler();
    // control views and variables
    private int toolbarColor;
    /**
     * Holds the last text given to setTrackTitleText. It survives rotation through the saved
     * bundle and is compared with the no_track string when the service reports Stopped or sends
     * new now-playing text.
     */
    private String statusText;
    /**
     * Starts at -1, which marks it as unresolved. onCreate resolves it once through ColorResolver,
     * and the share menu action passes it back to ColorResolver when a row yields empty text.
     */
    int fallbackIndex = -1;
    // screen rotation
    private int lastRotation = -1;
    /**
     * Request code and playlist row waiting on a permission dialog or the write-settings screen;
     * -1 in both means nothing is pending. Every outcome path (grant, denial, cancel, activity
     * result) resets both to -1, so a stale row is never reused by a later grant.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionValue = -1;
    // playback service
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onStop or an unexpected disconnect.
     * serviceStarted records that a bind was already issued, so onStart and playTrackAt do not
     * bind a second time while the connection is still pending. onStop unbinds when either flag is
     * set.
     */
    private boolean serviceBound = false;
    /**
     * Non-null only between onStart and onStop. The null check in onStart keeps it from being
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean serviceStarted = false;
    // cache service
    private AudioCacheService audioCacheService;
    /**
     * Assigned from bindService's return value in onStart, so it can be true before
     * onServiceConnected fires. onStop uses it to decide whether an unbind is owed.
     */
    private boolean cacheServiceBound;
    private CacheLoader pendingOperation;
    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // set ringtone service
    private SetRingtoneReceiver setRingtoneReceiver;
    // playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;
    // toast
    private Toast toast = null;
    // colors
    private int activeColor = -536870913; // 0xdfffffff
    private int inactiveColor = -536870913; // 0xdfffffff
    // track info data
    private View trackInfoView;
    /**
     * The item whose metadata is being fetched; non-null means a fetch is in flight. It is saved
     * as a parcelable so that after rotation onCreate knows a fetch was under way. The trackInfo*
     * strings below are the dialog contents, kept in fields so they survive rotation through the
     * bundle.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the most recent item whose lookup returned no metadata. isDifferentFromLastBad
     * compares against it, so a live stream that just failed is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track arrays need expansion by the playlist manager. It decides
     * whether onCreate loads through the manager or builds the playlist directly, and whether
     * onStop saves the playlist and onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * Cancelled and cleared in onStop if present.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set by onRetainCustomNonConfigurationInstance before a configuration change, and reset in
     * onPause.
     */
    private boolean configRetained;
    // playlist UI
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the toolbar refresh item, present only while refreshActionPending is true.
     * progressPending records a request to show refresh progress made before the menu existed, and
     * onCreateOptionsMenu replays it.
     */
    private MenuItem refreshItem;
    private boolean refreshActionPending;
    private boolean progressPending;
    /**
     * True while the track info dialog is up. The dialog's OK and cancel listeners clear it, and
     * it is saved so a rotation restores the dialog contents.
     */
    boolean showingTrackInfo;
    /**
     * These views are looked up lazily by their setters. onStop and playTrackAt reset some of them
     * to null to force a fresh lookup.
     */
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    /**
     * The running metadata task. It is cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The playlist shown in the list. When it matches the service's playlist, the activity may
     * adopt the service's instance, so both then point to the same object.
     */
    private Playlist playlist;
    /**
     * True only on a fresh create, with no saved state. Whichever of refreshList and
     * onServiceConnected first has both a playlist and a connected service uses it to decide on
     * starting track 0, and then clears it.
     */
    private boolean pendingInitialRefresh;
    /**
     * Feature switches for the context menu entries. Each switch is checked both when an entry is
     * added and when it is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu pins the share item to the toolbar or removes it.
     */
    private boolean shareInMenu = true;
    // whether the next blink shows the current time
    private boolean blinkVisible = false;
    /**
     * Seek bar ticker. It posts itself again every 1000 ms only while the service reports playing,
     * so the loop ends on its own after pause or stop; updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    // -1 marks an unknown position; the time label then reads 0:00 instead of a
                    // formatted value.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling only while playing ends the loop once playback pauses or stops.
                    // A paused track gets updates again through updatePlaybackUi when a Playing
                    // broadcast arrives.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Connection for the playback service. On connect it syncs the control bar, resumes the paused
     * blink, reconciles the activity's playlist with the service's, and may start the first track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit
            // service we have intercepted our intent to get at the
            // service object directly:
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // update the UI
            updatePlaybackUi();

            // A service that is already paused when the activity binds gets the blinking time
            // restarted here, because onStop stopped it.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciliation of the two playlists. If the service already has a non-empty playlist
            // that isSameAs this one, the activity adopts the service's instance so indexes and
            // playback state agree. If the service has none or an empty one, it receives the
            // activity's. A different non-empty service playlist is left in place. Both writing
            // cases reset startIndex to 0 and turn autoplay off.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // pendingInitialRefresh is set only on a fresh create. Whichever of this
                    // callback and refreshList first sees both a playlist and a connected service
                    // consumes it. A service playing or paused on this same playlist is left alone.
                    if (pendingInitialRefresh) {
                        if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                            // Example: on a fresh start with the service stopped, or with the
                            // service holding some other playlist, track 0 of this list is played.
                            // With the service playing or paused on this same list, nothing
                            // restarts.
                            playTrackAt(0);
                        }
                        pendingInitialRefresh = false;
                    }
                }
            }

            // The icons follow the stored preferences, not the service, so they show this screen's
            // modes even when the service holds another playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it points the service at this screen's own
     * cache file, so cache records are kept per audio screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit
            // service we have intercepted our intent to get at the
            // service object directly:
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio305651_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A pending operation cannot outlive the service it targets, so it is dropped together
            // with the reference.
            pendingOperation = null;
            audioCacheService = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible, which makes the time
     * blink while paused. Callers that stop it also force the label visible, so it never stays
     * hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for an item: the title, then any non-empty artist, album and year in
     * parentheses joined by commas, then the URI when the item has one, all wrapped in the
     * listening_to string. Example: title "A", empty artist, album "B", year "2001" gives "A (B,
     * 2001)"; with a URL it becomes "A (B, 2001) " followed by the URI. A null item passes an
     * empty string to the format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            nowPlayingText = item.title;

            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean validArtist = false;
                boolean validAlbum = false;
                boolean validYear = false;

                if (artist != null && artist.length() > 0) {
                    validArtist = true;
                }

                if (album != null && album.length() > 0) {
                    validAlbum = true;
                }

                if (year != null && year.length() > 0) {
                    validYear = true;
                }

                // Parentheses are added only when at least one field is non-empty, so a bare title
                // never gets an empty "()".
                if (validArtist || validAlbum || validYear) {
                    nowPlayingText += " (";

                    if (validArtist) {
                        nowPlayingText += artist;

                        if (validAlbum) {
                            nowPlayingText += ", " + album;
                        }

                        if (validYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (validAlbum) {
                        nowPlayingText += album;

                        if (validYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (validYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                if (item.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Parks the request code and row in the pending fields first, because a grant arrives later in
     * onRequestPermissionsResult, which reads the row from pendingPermissionValue rather than from
     * these arguments.
     */
    private void requestStoragePermission(final int code, final int value) {
        pendingPermissionCode = code;
        pendingPermissionValue = value;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for an explanation, a dialog is shown first. It requests the
            // permission only on OK, and clears the pending pair on Cancel, on any other button,
            // or on a back-press cancel.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio305651.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingPermissionValue = -1;
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionValue = -1;
                    }
                });
            } else {
                // No explanation needed: the permission is requested directly, and the outcome
                // arrives in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        } else {
            // Permission already held: the request code is mapped to its ringtone type and acted
            // on at once. An unknown code does nothing, and the pending pair is cleared either
            // way.
            switch (code) {
                case REQUEST_SET_RINGTONE:
                    startSetRingtoneService(value, SET_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    startSetRingtoneService(value, SET_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    startSetRingtoneService(value, SET_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionCode = -1;
            pendingPermissionValue = -1;
        }
    }

    /**
     * Entry point for the metadata task listeners. It clears the in-flight markers at once, then
     * on the main thread swaps the progress dialog for the info dialog. A null or empty metadata
     * result still shows the dialog, with the item's own title and description, and records the
     * URI in lastBadHtml when it differs from the previous one.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackMetadata metadata) {
        // Clearing these first means onSaveInstanceState no longer saves a fetch in progress, so a
        // rotation after this point does not start another lookup.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);

                    // The != test against TrackMetadata.empty() compares references, not contents.
                    // Artist, album and year are cleared below on both branches, because this path
                    // fills only the title, the listener-status text and the description.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // With a song title, the dialog title becomes the item title, a blank
                        // line, then the song title; otherwise it is the item title alone.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline and any other value as online. The five
                        // lines are joined with the system line separator.
                        trackInfoShoutcast = (metadata.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + newLine +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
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
                    showDialog(TRACK_INFO_DIALOG_ID);
                    // Only failed lookups are recorded, and only when the URI is non-null and new.
                    // For a live stream with that URI, onPrepareDialog then skips the network
                    // query and shows empty metadata directly.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && isDifferentFromLastBad(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * icon, persists the mode under PLAYLIST_MODE, and shows the message if it is non-empty.
     * Switching to SHUFFLE reshuffles the activity playlist at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;

                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's playlist is reshuffled only when there is no activity
                    // playlist, or when its order differs from the activity playlist that was just
                    // shuffled.
                    if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        // update indicator
        updateShuffleIcon(mode);

        // update preference
        SharedPreferences preferences = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit, unlike apply, writes synchronously and returns only once the write is
                // done. getShuffleMode reads the value back from this same preferences file.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the shuffle button: the active color for SHUFFLE, and the inactive color with the
     * plain shuffle drawable for any other mode. The SHUFFLE case keeps whatever drawable is
     * already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat icon: OFF uses the plain drawable in the inactive color, ONE_TRACK the repeat-one
     * drawable in the active color, and ALL_TRACKS the plain drawable in the active color. Any
     * other value is drawn like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first and then to the activity playlist, so both repeat the
     * same way even when they hold different Playlist objects. It then updates the icon and
     * persists the mode under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // update indicator
        updateRepeatIcon(mode);

        // update preference
        SharedPreferences preferences = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which switches on the button id. cancelListener
     * covers dismissal by back press or by a touch outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only when the caller reports
     * playing and the service holds this activity's playlist, so playback of another screen's list
     * leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = false;

        if (playing && isPlayingCurrentPlaylist()) {
            isPlaying = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null never counts as different. A live stream with no URI therefore goes straight to empty
     * metadata, and its null URI is never recorded.
     */
    private boolean isDifferentFromLastBad(String bad) {
        return bad != null && !bad.equals(lastBadHtml);
    }

    /**
     * One Toast instance is created lazily and reused, so a new message replaces the one on screen
     * instead of queueing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Used when the app cannot write system settings. After OK it opens the platform's
     * manage-write-settings screen for this package and waits for onActivityResult, which
     * continues with the storage permission step using the parked pair.
     */
    private void requestWriteSettingsPermission(final int code,
                                                final int position) {
        pendingPermissionCode = code;
        pendingPermissionValue = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingPermissionValue = -1;
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionValue = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's place.
     * Both callers set the activity playlist to newPlaylist before calling. If the service's
     * playlist fails matches against it, the new list is used only when it isSameAs the service's.
     * Its current index is then taken from the service, or, when that index is -1 or points at an
     * item other than the one playing, from the playing item found in the new list. Unrelated
     * lists make the method return, and the service keeps its own.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        if (audioService != null) {
            if (newPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null) {
                    Playlist.prepare();

                    // Try to pick the right track index for the new playlist
                    if (!servicePlaylist.matches(playlist)) {
                        if (servicePlaylist.isSameAs(newPlaylist)) {
                            int index = servicePlaylist.getCurrentIndex();
                            AudioItem currentItem = null;

                            // Example: the service's index is 3, but its item 3 differs from the
                            // item actually playing. The playing item is then searched in the new
                            // list, first with indexOf and then by URI, and a valid result becomes
                            // the new current index. A -1 result leaves the new list's index
                            // untouched.
                            if (index == -1 ||
                                    !AudioItem.areSame(servicePlaylist.getItem(index),
                                            audioService.getCurrentItem())) {
                                currentItem = audioService.getCurrentItem();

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
                        } else {
                            return;
                        }
                    }

                    // The new list inherits the service's playback state, so rows can show playing
                    // or paused correctly.
                    newPlaylist.playbackState = audioService.getState();
                }

                // Also reached when the service has no playlist at all; the new list is then
                // installed without any index reconciliation.
                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
            }
        }
    }

    /**
     * Checks the request before delegating to SetRingtoneService: external storage must be
     * mounted, a playlist and a valid row must exist, and the item must not be a live stream. Each
     * failed check shows a long toast instead. On a device without a phone radio, only the
     * ringtone type is refused.
     */
    private void startSetRingtoneService(int itemIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem item = null;

            if (playlist != null) {
                // An out-of-range row leaves item null, which leads to the could-not-get-item
                // toast rather than an exception.
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (!(item.type.isLiveStream())) {
                        if (hasTelephony()) {
                            Intent setRingtoneIntent = new Intent(this,
                                    SetRingtoneService.class);

                            setRingtoneIntent.putExtra(
                                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                            // The playlist folder is sent along with the item; item URIs can be
                            // relative to it, as the asset path built in onPrepareDialog shows.
                            setRingtoneIntent.putExtra(
                                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra(
                                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setRingtoneIntent);
                        } else {
                            // Without a phone radio the ringtone type gets the
                            // unable_to_set_ringtone_on_wifi toast, while notification and alarm
                            // sounds take the same service path as above.
                            if (ringtoneType == SET_RINGTONE) {
                                Toast.makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Intent setRingtoneIntent = new Intent(this,
                                        SetRingtoneService.class);

                                setRingtoneIntent.putExtra(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                                setRingtoneIntent.putExtra(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                                setRingtoneIntent.putExtra(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE",
                                        ringtoneType);
                                startService(setRingtoneIntent);
                            }
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and caches it. A missing view makes the call a no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A keyColor of -1 means there is no swatch color: activeColor then comes from the toolbar
     * theme's primary color, and stays as it is if the theme attribute is missing. inactiveColor
     * starts equal to activeColor and becomes the theme's secondary color derived from it when the
     * theme exists. Finally each control is tinted: buttons and texts with activeColor, the
     * shuffle and repeat indicators with inactiveColor.
     */
    private void applyThemeColors(int keyColor) {
        if (keyColor == -1) {
            int index = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);

            if (index != 0) {
                activeColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, index));
            }
        } else {
            activeColor = keyColor;
        }

        inactiveColor = activeColor;

        int index = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);

        if (index != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, index),
                    activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);

        if (trackTitleText != null) {
            trackTitleText.setTextColor(activeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator =
                (ImageView) findViewById(R.id.indicator_shuffle);

        // The indicators are reset to the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon repaint them in the active color when their modes are on.
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Selects a row in the activity playlist, installs that playlist in the service with autoplay
     * off, and sends the play action with the TRACK_INDEX extra. Nothing is sent when the adapter
     * has no item at that index or when no service is connected. If the service is not bound yet,
     * the same intent is used to bind; otherwise the control bar is refreshed at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is set early in onCreate, before any caller of this method can run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                intent.putExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes updatePlaybackUi look it up again and
                // rewrite the title for the new track.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Maps a ringtone type to its display string for the error toasts. Any value other than the
     * three SET_* constants throws.
     */
    private String getTypeLabel(int type) {
        String label = null;

        switch (type) {
            case SET_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case SET_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case SET_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }

        return label;
    }

    /**
     * Records the text in statusText before touching the view, so the saved state and the no_track
     * checks see it even when the view is missing.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to expand the resource track lists. The starting Playlist travels
     * through the manager's static current-playlist slot, not the intent; the intent carries the
     * four resource array ids, the file name and a save-after-expanding flag. The refresh action
     * shows progress until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305651.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio305651_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistId = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio305651_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio305651_track_files);
        intent.putExtra(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio305651_track_titles);
        intent.putExtra(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio305651_track_descriptions);
        intent.putExtra(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio305651_track_types);
        intent.putExtra(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        intent.putExtra(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
     * row, then handles the first-start autoplay. It must run after onCreate has set recyclerView
     * and layoutManager.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio305651));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                        .getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // restore the saved list position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            // listIndex defaults to 0, so the first run scrolls to the top.
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Example: service stopped, play track 0; service paused on another screen's list,
            // play track 0; service playing any list, or paused on this one, leave it alone. If
            // the service is not bound yet, the flag stays set for onServiceConnected.
            if (pendingInitialRefresh && playlist != null) {
                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSameAs(
                            audioService.getPlaylist());

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(0);
                    }

                    pendingInitialRefresh = false;
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the same preferences file that setRepeatMode writes, defaulting to
     * OFF. valueOf throws IllegalArgumentException when the stored name matches no constant. The
     * playlist, service and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same
     * valueOf rule and fallback order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the first fully visible row as listIndex (0 when no row is fully visible), plus the
     * playlist's state name and current index, into this activity's own preferences, which
     * refreshList reads back. Nothing is saved before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (lastIndex == RecyclerView.NO_POSITION) {
                lastIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", lastIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and isSameAs reports a match. The UI
     * uses it to ignore or disable controls while the service plays a list from elsewhere.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean canPlay = false;

        if (audioService != null) {
            if (playlist != null) {
                canPlay = playlist.isSameAs(audioService.getPlaylist());
            }
        }

        return canPlay;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the method reports true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Assumes telephony when the manager is unavailable; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = true;

        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu has not been
     * created yet, progressPending lets onCreateOptionsMenu do it later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Always clears progressPending, so a hide that happens before the menu exists cancels a
     * pending show.
     */
    void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Refreshes the control bar from the service. With a service holding this playlist, it enables
     * the seek bar, sets its max to the track duration, writes the title and times, starts the
     * one-second ticker while playing, and installs a listener that seeks on user drags. Otherwise
     * it only disables the bar.
     */
    private void updatePlaybackUi() {
        // Looked up on each call, because onStop sets it to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's max is the track duration, so progress, getPosition and seekTo all
                    // share the same units.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.
                                format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = audioService.getDuration();

                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts progressUpdater, which keeps rescheduling itself while playback
                    // continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(
                            SeekBar seekBar, int newPosition, boolean fromUser) {
                        // Only user drags seek; the setProgress calls from the ticker and the
                        // broadcasts report fromUser as false, so they never feed back into the
                        // service. The time label follows the drag even when the service is on
                        // another playlist, where no seek is sent.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(newPosition);
                            }

                            setCurrentTimeText(TimeFormatter.format(newPosition));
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
     * Saves through the manager, passing the playlist through the static current-playlist slot and
     * the file name in the intent; a PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305651.PlaylistManager.action.SAVE",
                null, this, Audio305651_PlaylistManager.class);
        intent.putExtra(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        Audio305651_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Row menus: the header is the item title plus a track info entry, or a generic title when the
     * item is null; then come the enabled sound and share entries. Each entry's item id is the row
     * index. The ringtone entry also requires telephony, and an invalid row or missing playlist
     * yields an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(GET_TRACK_INFO_MENU_ID, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(SET_RINGTONE_MENU_ID, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(SET_NOTIFICATION_MENU_ID, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(SET_ALARM_MENU_ID, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(SHARE_MENU_ID, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305651_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        return parentNavigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen. If the grant now holds and a request is parked, the
     * flow continues with the storage permission step for it; otherwise the parked request is
     * dropped. Other request codes pass straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 &&
                        pendingPermissionValue != -1) {
                    requestStoragePermission(pendingPermissionCode,
                            pendingPermissionValue);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar clicks. Play, pause and stop go to the service as intents whenever a service is
     * connected; play first installs this playlist and asks for its current index, or 0 with no
     * playlist. Prev and next drive the service only when it is playing this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    intent.putExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Without the service on this list, prev and next only move the activity
                        // playlist's own selection, and the rows are redrawn so the adapter
                        // reflects the new current index.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL switches to SHUFFLE, and any other mode switches to
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, announcing each
                // step with a toast.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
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
     * Dispatches on the menu group and takes the playlist row from the item id. Items whose id is
     * -1, and groups without a case, go to the superclass. Every handled group returns true, even
     * when its guards skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int index = item.getItemId();

        if (index != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Sound slots: without write-settings access the settings screen comes first, then
                // the storage permission, then SetRingtoneService. With access already granted,
                // the flow starts at the storage step.
                case SET_RINGTONE_MENU_ID:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                        }
                    }

                    break;
                case SET_NOTIFICATION_MENU_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                        }
                    }

                    break;
                case SET_ALARM_MENU_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                        }
                    }

                    break;
                // Share sends the row's now-playing text as plain text through ACTION_SEND. A
                // missing playlist or item shows an error toast, and nothing is sent.
                case SHARE_MENU_ID:
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);

                            if (selectedItem != null) {
                                String text = buildNowPlayingText(selectedItem);

                                if (text.length() == 0) {
                                    text = getString(
                                            R.string.listening_to,
                                            ColorResolver.resolve(
                                                    this, fallbackIndex));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }

                    break;
                // Stores the item and opens the progress dialog. The fetch itself starts in
                // onPrepareDialog, which runs when the dialog is shown.
                case GET_TRACK_INFO_MENU_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            trackInfoItem = selectedItem;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }

                    break;
                // Cache play and cache download differ in one flag: the third downloadItem
                // argument is true here and false for download, matching the AUTOPLAY extra of the
                // fallback DOWNLOAD intent used when the cache service is not bound. Non-cacheable
                // items and live streams are skipped.
                case CACHE_PLAY_MENU_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            if (selectedItem.isCacheable()) {
                                if (!(selectedItem.type.isLiveStream())) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadItem(
                                                selectedItem.uri, false, true);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);

                                        cacheIntent.putExtra(
                                                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                                selectedItem.uri);
                                        cacheIntent.putExtra(
                                                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                        startService(cacheIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }

                    break;
                case CACHE_DOWNLOAD_MENU_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            if (selectedItem.isCacheable()) {
                                if (!(selectedItem.type.isLiveStream())) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadItem(
                                                selectedItem.uri, false, false);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);

                                        cacheIntent.putExtra(
                                                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                                selectedItem.uri);
                                        cacheIntent.putExtra(
                                                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }

                    break;
                // Cancelling needs the bound cache service; without a connection nothing happens.
                case CACHE_CANCEL_MENU_ID:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem selectedItem = playlist.getItem(index);

                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }

                    break;
                case SELECT_ITEM_MENU_ID:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PLAY_NOW_MENU_ID:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current index of the very playlist
                // the service holds; any other row is ignored.
                case PAUSE_MENU_ID:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isAtCurrentIndex =
                                    playlist.isSameAs(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(index);

                            if (isAtCurrentIndex) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());

                                startService(pauseIntent);
                            }
                        }
                    }

                    break;
                case STOP_MENU_ID:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isAtCurrentIndex =
                                    playlist.isSameAs(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(index);

                            if (isAtCurrentIndex) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());

                                startService(stopIntent);
                            }
                        }
                    }

                    break;
                // Start over: for the current row of the service's playlist it seeks to 0 and,
                // with the cache service bound, resets that URI's cached size to 0. For any other
                // row it only resets the cached size, which needs the cache service. The rows are
                // redrawn whenever a reset or seek happened.
                case START_OVER_MENU_ID:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isAtCurrentIndex =
                                    playlist.isSameAs(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(index);

                            if (isAtCurrentIndex) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(index), 0);
                                }

                                isAtCurrentIndex = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(index), 0);
                                    isAtCurrentIndex = true;
                                } else {
                                    isAtCurrentIndex = false;
                                }
                            }

                            if (isAtCurrentIndex) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    break;
                // Deletes through the bound cache service directly, or with a DELETE intent when
                // it is not bound.
                case DELETE_FROM_CACHE_MENU_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            if(audioCacheService != null)
                            {
                                audioCacheService.deleteItem(selectedItem.uri);

                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }

                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    return handled;
            }

            handled = true;
            return handled;
        } else {
            handled = super.onContextItemSelected(item);
            return handled;
        }
    }

    /**
     * Builds the control bar and the list, restores dialog and status state from the bundle, then
     * obtains the playlist. It goes through the playlist manager when the track lists are
     * expandable and is built from the resource arrays otherwise. While a manager load is already
     * running nothing is built, and the loaded broadcast delivers the playlist later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305651_activity_title);

        // inflate the music controls
        ViewStub controlsStub =
                (ViewStub) findViewById(R.id.music_controls);

        // The stub is replaced by the music_controls layout. With NO_ID, the inflated root keeps
        // the id from its own layout instead of taking one from the stub.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            View controls = controlsStub.inflate();

            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(
                R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(
                R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip relaying itself out when item contents change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // initialize the fallback index for this instance
        if (fallbackIndex == -1) {
            fallbackIndex = ColorResolver.resolve(this);
        }

        // restore instance state
        boolean gettingTrackInfo = false;

        // Restores the dialog contents and flags saved in onSaveInstanceState. gettingTrackInfo is
        // true when a fetch was in flight or the info dialog was showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                // The title view exists by now, because the controls were inflated above.
                setTrackTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh create may auto-start playback; a rotation keeps whatever the service is
        // doing.
        pendingInitialRefresh = (savedInstanceState == null);

        // load the playlist if it hasn't been loaded already
        if (!Audio305651_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio305651_track_types,
                    R.array.Audio305651_track_files);

            if (playlistExpandable) {
                // refreshActionPending makes onCreateOptionsMenu keep the refresh item.
                refreshActionPending = true;

                long maxAgeMillisecs = 0;

                // A stored playlist file up to one day old (24 × 60 × 60 × 1000 = 86,400,000 ms)
                // is allowed. While a track info dialog was open or being fetched, the limit
                // passed is 0.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAgeMillisecs = 24 * 60 * 60 * 1000;  // 1 day
                }

                Intent intent = new Intent(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305651.PlaylistManager.action.LOAD",
                        null, this, Audio305651_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
                startService(intent);
            } else {
                // create the playlist outside of the service and keep a reference
                // to it in this activity
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.playlistId = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio305651_track_files,
                        R.array.Audio305651_track_titles, R.array.Audio305651_track_descriptions,
                        R.array.Audio305651_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                // Built synchronously here, so the list fills at once; the service receives this
                // playlist later, in onServiceConnected.
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // we have a load operation in progress; just make sure we have a refresh action pending
            if (savedInstanceState == null) {
                // A fresh activity that joins a running load recomputes expandability itself;
                // after a rotation the restored values are kept.
                refreshActionPending = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio305651_track_types,
                                R.array.Audio305651_track_files);
            }

            // force refresh to be shown
            if (Audio305651_PlaylistManager.isExpanding(this)) {
                // An expansion already in progress gets its progress indicator back.
                showRefreshAction();
            }
        }

        // we want the media volume keys to control the volume of the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Find the main content layout
        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        // screen rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme-derived colors until onToolbarSwatchReady supplies a key color.
        applyThemeColors(-1);
    }

    /**
     * Managed dialog factory. The info dialog's button and cancel only clear showingTrackInfo; its
     * contents are filled in onPrepareDialog. The progress dialog's cancel stops a running
     * metadata task and removes the dialog, so it is rebuilt fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {  // must match the dialog ID in onPrepareDialog
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }
            case GET_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a task there is nothing to cancel, and the dialog is not removed
                        // here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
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
     * Inflates the options menu, then pins or removes share. It keeps the refresh item only when a
     * refresh action is needed, replaying any progress request that came before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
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

        if (refreshActionPending) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running metadata task so it does not report to a destroyed activity, and drops the
     * service reference; the unbind already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Toolbar actions. refresh saves the list position, then expands the playlist again. share
     * builds its text from the service's current track when the service has one, otherwise from
     * the playlist's current row, otherwise from the activity title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null) {
                        if (title.length() > 0) {
                            // The service's text is skipped when it equals no_track, so the
                            // placeholder is never shared.
                            if (!title.equals(getString(R.string.no_track))) {
                                text = getString(R.string.listening_to, title);
                            }
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.hasUrl()) {
                            if (text.length() > 0) {
                                text += " ";
                            }

                            text += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        text = buildNowPlayingText(currentItem);
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            getString(R.string.Audio305651_activity_title));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            // goto_current_track only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
                break;
            // Each repeat item requires a playlist; without one, handled stays false and the
            // superclass receives the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            // The shuffle items set the mode without a toast. handled stays false here, so the
            // superclass also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            default:
                break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position every time the activity leaves the foreground, so refreshList can
     * restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save playlist position
        savePlaybackState();
        configRetained = false;
    }

    /**
     * Fills a managed dialog each time it is shown. In the info dialog each section (artist,
     * album, year, listener status, description) appears with its heading and divider only when
     * its text is non-empty. For the progress dialog, this starts the right metadata task for the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after layout, once the view
                            // has content to scroll; the offset comes from onSaveInstanceState.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG_ID) {
            if (trackInfoItem != null) {
                final AudioItem itemCopy = trackInfoItem;

                // Live streams are queried remotely, unless this URI was the last one that
                // returned nothing; in that case empty metadata is shown at once.
                if (itemCopy.type.isLiveStream()) {
                    if (isDifferentFromLastBad(itemCopy.uri)) {
                        trackInfoItem = itemCopy;
                        final RemoteTrackInfoTask.Listener listener = new Audio305651TrackCallback(this, itemCopy);

                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(itemCopy.uri);
                    } else {
                        showTrackInfo(itemCopy, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = itemCopy;
                    final TrackInfoListener listener = new Audio305651TrackInfoListener(this, itemCopy);

                    // Bundled assets are opened from the app's assets, with the playlist folder as
                    // a path prefix when it is set: folder "audio" and uri "1.mp3" give
                    // "audio/1.mp3". Any other item is passed by URI to RemoteTrackInfoTask.
                    if (itemCopy.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String fullPath = itemCopy.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                fullPath = folder + "/" + fullPath;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fullPath);

                            assetTask.execute(afd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(itemCopy, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(itemCopy.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so removal of the progress
                // dialog is posted to run after the current show completes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu is shown, checks the submenu items that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();

            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                int menuItemId;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // shuffle off
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    // shuffle on
                    menuItemId = R.id.shuffle_mode_on;
                }

                MenuItem subItem = shuffleModeMenu.findItem(menuItemId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();

            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int menuItemId = R.id.repeat_mode_off;

                switch (mode) {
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

                MenuItem subItem = repeatModeMenu.findItem(menuItemId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the storage permission results. grantResults is empty when the request was
     * interrupted, which counts as denied. On a grant the parked row is used, and the pending pair
     * is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionValue, SET_RINGTONE);
                }

                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionValue, SET_NOTIFICATION);
                }

                break;
            }
            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionValue, SET_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingPermissionValue = -1;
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
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the in-flight item, the last failed URI, the dialog texts and the info dialog's scroll
     * offset, plus the refresh, expandability and status values, for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved, and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Starts the connection cycle: reads the player type, binds the playback service once
     * (BIND_AUTO_CREATE creates it if needed), binds the cache service, registers the three
     * receivers, and refreshes the control bar. onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // get default player setting from preferences
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // make sure the service is started
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            Intent intent = new Intent(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only here and removed in onStop, so broadcasts are handled only
        // while the activity is started.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");

            filter.addAction(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305651.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305651.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305651.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // update the UI
        updatePlaybackUi();
    }

    /**
     * Tears down what onStart set up. It saves an expandable playlist unless a save is already
     * running, cancels the cache sync task, unbinds both services, unregisters the receivers,
     * drops cached views, stops the blinking with the time label left visible, and hides refresh
     * progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // save the playlist
            if (!Audio305651_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }

        // cancel the cache sync task if it is still running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Either flag means bindService was called, so an unbind is owed even if the connection
        // never arrived.
        if (serviceBound || serviceStarted) {

            // Detach our existing connection.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // Cached views are released so that the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // onServiceConnected starts the blinking again after the restart when playback is paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        hideRefreshAction();
    }

    /**
     * Swatch colors from the toolbar: a real title color becomes the control bar background, and
     * the key color (or -1) re-tints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int keyColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(keyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the playlist manager's broadcasts. LOADED and EXPANDED replace the activity
     * playlist with the manager's current one, keep the stored repeat and shuffle modes, reconcile
     * it with the service and refresh the list; LOADED also saves the playlist and restores the
     * paused blink. NOT_LOADED starts expansion, and an ERROR_EXPANDING status hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305651.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean forceNewPlaylist = false;

                if (audioService != null) {
                    Playlist bindPlaylist = audioService.getPlaylist();

                    // Checked before the activity playlist is replaced: the service is forced onto
                    // the new list when it has no playlist, or when it holds the list this
                    // activity was showing.
                    if (bindPlaylist == null || bindPlaylist.isSameAs(playlist)) {
                        forceNewPlaylist = true;
                    }
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // The loaded playlist comes through the manager's static slot; a null result
                // leaves everything as it is.
                Playlist info = Audio305651_PlaylistManager.getCurrentPlaylist();

                if (info != null) {
                    playlist = info;
                    // The stored preferences win over whatever modes the loaded playlist carried.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    attachPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistToFile();

                    if (forceNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { // begin expansion
                // NOT_LOADED starts expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305651.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { // completed expansion
                boolean forceNewPlaylist = false;

                if (audioService != null) {
                    Playlist bindPlaylist = audioService.getPlaylist();

                    if (bindPlaylist == null || bindPlaylist.isSameAs(playlist)) {
                        forceNewPlaylist = true;
                    }
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist info = Audio305651_PlaylistManager.getCurrentPlaylist();

                if (info != null) {
                    playlist = info;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    attachPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (forceNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305651.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305651.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");

                if (error != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);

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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives playback broadcasts and applies them only while the service plays this activity's
     * playlist, so playback of another screen's list leaves this UI alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

                    // The STATE extra is a PlaybackState name; a null or unknown name makes
                    // valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing: shows the new title, switches to the pause button, stops the
                        // blinking, and resets the bar and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        // Stopped: resets progress and shows play. The title is blanked unless it
                        // currently reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitleText("");
                                }
                            }

                            break;
                        // Playing: a full refresh, which also restarts the ticker, then stops the
                        // blinking.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);

                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                        // Paused: shows play and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }

                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows, so each row's state follows playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Other broadcasts: a position change moves the bar, new now-playing text
                    // updates the title, and an error replaces the title with its message.
                    if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            int seekPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }
                    } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlayingText =
                                intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");

                        // Empty text becomes no_track. While the service is Stopped, non-empty
                        // text is blanked unless the title already reads no_track.
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.no_track);
                        } else if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        nowPlayingText = "";
                                    }
                                }
                            }
                        }

                        setTrackTitleText(nowPlayingText);

                    } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                        String error = intent.getStringExtra(
                                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");

                        if (error != null) {
                            setTrackTitleText(error);
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist and with
     * playback. For each row it marks complete downloads as incomplete when their file cannot be
     * confirmed, starts queued downloads when auto-download is on, moves PLAYING or STREAMING
     * records that are not the current item to STOPPED, and marks the current item STREAMING,
     * PLAYING or PAUSED. It returns whether any record changed, so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio305651 activity;

        // main thread
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean refreshList = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoDelete = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // While the service plays another playlist, isCurrent is false and currentItem
                    // is AudioItem.empty(), so no row is treated as current.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // check for completed downloads that have been deleted
                                if (cacheItem.complete) {
                                    // A complete record is kept only when autoDelete is on and its
                                    // file exists at the cache path. In any other case it is
                                    // marked incomplete and the list is flagged for redraw.
                                    boolean validFile = false;

                                    if (autoDelete) {
                                        if (activity.audioCacheService != null) {
                                            if (url != null && url.length() > 0) {
                                                File file = new File(activity.audioCacheService.getFilePath(url));
                                                if (file.exists()) {
                                                    validFile = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!validFile) {
                                        activity.audioCacheService.setItemComplete(url, false);
                                        refreshList = true;
                                    }
                                }

                                // check for caching files that are not currently active
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // check for queued downloads that should be started
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Queued items start downloading only when they are cacheable
                                    // and not live, with the same flags as the cache download menu
                                    // action.
                                    if (item.isCacheable()) {
                                        if (!(item.type.isLiveStream())) {
                                            activity.audioCacheService.downloadItem(item.uri, false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record left PLAYING or STREAMING for an item that is not
                                    // the one now playing from this playlist is reset to STOPPED.
                                    if (!isCurrent || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }

                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. A stopped service leaves the
                            // record unchanged.
                            if (isCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        refreshList = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        refreshList = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service connected, only the completed-file check runs.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            // check for completed downloads that have been deleted
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.complete) {
                                    boolean validFile = false;

                                    if (autoDelete) {
                                        if (activity.audioCacheService != null) {
                                            if (url != null && url.length() > 0) {
                                                File file = new File(activity.audioCacheService.getFilePath(url));
                                                if (file.exists()) {
                                                    validFile = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!validFile) {
                                        activity.audioCacheService.setItemComplete(url, false);
                                        refreshList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed because this AsyncTask is used raw, with Object as its result
            // type.
            return new Boolean(refreshList);
        }

        // main thread
        @Override
        protected final void onPostExecute(Object result) {
            boolean refreshList = ((Boolean) result).booleanValue();

            // A cancelled task does not redraw.
            if (!isCancelled()) {
                if (refreshList) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
