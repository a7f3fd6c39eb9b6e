/*
 * Shows a fixed list of audio tracks, drives a bound playback service from its buttons and list,
 * and mirrors that service's broadcasts in the seek bar, title line and play/pause buttons. On
 * creation it either asks a playlist manager service to load a saved playlist file, when the track
 * list is expandable, or builds the playlist straight from resource arrays. The manager answers
 * with broadcasts that PlaylistManagerReceiver turns into the local playlist and hands on to the
 * playback service. onStart binds the playback and cache services and registers three receivers,
 * and onStop saves, unbinds and unregisters them, so code running outside that window must expect
 * unbound services. Shuffle and repeat modes live in a private preferences file and are read back
 * on demand. A per-track context menu offers ringtone, notification, alarm, share and track-info
 * actions; the first three pass through a write-settings then storage permission chain before a
 * ringtone service is started.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.Manifest;
import android.annotation.TargetApi;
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
 * The activity is its own click listener for the player buttons and its own row-click and
 * row-context-menu listener for PlaylistAdapter, which is why refreshPlaylistAdapter passes this
 * three times when it builds the adapter.
 */
public class Audio305443 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Used as the analytics activity type and, lower-cased, as the prefix of the analytics event
     * name, giving "audio_event".
     */
    private static final String OWNER_NAME = "Audio";
    /**
     * The shuffle and repeat keys store enum names in the PREFERENCES_FILE_NAME file;
     * loadPlaylistMode and loadRepeatMode parse them back with valueOf.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * The list position, player state and current track keys are written to the activity's default
     * getPreferences file, not to PREFERENCES_FILE_NAME, and refreshPlaylistAdapter reads the list
     * position back from that same default file.
     */
    private static final String TOP_ITEM_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String PLAYLIST_TRACK_KEY = "currentTrack";
    /**
     * Shared preferences file that holds only the shuffle and repeat modes, read and written
     * through getSharedPreferences in this class.
     */
    private static final String PREFERENCES_FILE_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity";

    private static boolean firstRun = true;

    /**
     * The TRACK_INFO_* keys carry the track info dialog's text fields and scroll offset through
     * onSaveInstanceState so onCreate can restore them after recreation.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Carries lastBadHtml across recreation so a stream already known to return no metadata is not
     * queried again.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    /**
     * Stores the pending track info item as a parcelable; onCreate treats its presence as a fetch
     * in progress.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Vertical scroll offset of the track info dialog; captured in onSaveInstanceState and applied
     * by onPrepareDialog after the description is shown. showTrackInfo resets it to 0 for each new
     * item.
     */
    int trackInfoScrollY;

    @SuppressWarnings("unused")
    private int displayRotation = -1;

    /**
     * True from showTrackInfo until the track info dialog is confirmed or cancelled;
     * onPrepareDialog fills the dialog only while it is set, and onCreate uses it to choose a zero
     * playlist age.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched; set by the context menu, read by
     * onPrepareDialog, and cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch for track info; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last item whose info came back without metadata; a later request for the same
     * live stream skips the fetch and shows the item's own fields.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Whether the track list goes through the playlist manager service; it decides whether onStop
     * saves the playlist and whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate and cleared once the first track has been started or deliberately left
     * alone.
     */
    private boolean expandPlaylistPending;
    private boolean retainingInstance;

    /**
     * Background colour given to the player controls when the toolbar reports a custom colour.
     */
    private int toolbarColor;
    private String statusText;
    /**
     * Set when the playback service connects; it is not cleared on unbind, only in onDestroy, so a
     * non-null value does not prove the service is still bound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set to true at bindService time in onStart, before the connection arrives, so onStop unbinds
     * even a connection that never completed.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Connection to the playback service. On connect it adopts or hands over the playlist and
     * applies the stored shuffle and repeat modes to the indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only holds a reference to the service; get() returns the instance whose
            // methods the activity then calls directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The seek bar is set up before the playlist is reconciled, so it is enabled only if
            // the service already held this playlist; the later broadcasts refresh it.
            setupSeekBar();

            // A paused service keeps the current time steady instead of blinking.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            // Both the local playlist and a live service are needed; otherwise only the indicators
            // below are refreshed.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays an equal playlist, the activity adopts the
                    // service's instance so both share one current index and playback state, and
                    // the adapter shows that instance.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // As at each hand-over in this class, the service's start index is reset
                        // to 0 and auto-play is turned off.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // expandPlaylistPending is true only when onCreate had no saved state. A fresh
                // launch therefore starts the first track once, and a rotation does not. Whichever
                // of this callback and refreshPlaylistAdapter sees the flag first, with both
                // playlist and service present, clears it.
                // As in refreshPlaylistAdapter, a service playing or paused on this playlist is left alone.
                if (expandPlaylistPending) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    expandPlaylistPending = false;
                }
            }
            // Indicators follow the stored modes, not the service's playlist, so they match what
            // the options menu shows.
            updateShuffleIndicator(loadPlaylistMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; on connect it points the service at this screen's cache
     * file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Each screen keeps its own cache index file; switching here makes later cache lookups
            // refer to this list's entries.
            audioCacheService.switchCache("Audio305443_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
            // Dropping the listener together with the service means no stale cache callbacks reach
            // this activity.
            cacheListener = null;
        }
    };
    /**
     * Each tick toggles the current-time label; the receiver starts the timer on Preparing and
     * Stopped and stops it on Playing and Paused, always leaving the label visible afterwards.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // With blinkOn starting false, the first tick hides the label, the next shows it,
                // and so on.
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar and current-time label once a second; it reschedules itself only
     * while the service reports playing, so the chain ends after a pause or stop and setupSeekBar
     * starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seconds = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the label then shows 0:00
                    // while -1 is handed to setProgress as it stands.
                    if (seconds != -1) {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText(TimeFormatter.format(seconds));
                    } else {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the next update to that view's message
                        // queue.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu expands the action when it finds the flag set.
     */
    private boolean showProgress;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * Cache callback holder; cleared when the cache service disconnects.
     */
    private CacheLoader cacheListener;
    /**
     * Refreshed from the stored default play mode on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The four *MenuEnabled flags gate both the creation of context menu items and the handling of
     * their selection.
     */
    private boolean alarmMenuEnabled = true;
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyThemeColors, which onCreate calls before any indicator
     * is tinted.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * -1 means not yet resolved; onCreate resolves it once.
     */
    private int themeColor = -1;
    /**
     * A pending request code and track index carry a ringtone, notification or alarm request
     * across the permission dialogs; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * serviceBound is set by the connection callback, while serviceStartRequested is set when
     * bindService is called, so onStop unbinds even before the callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    private static final String STATUS_TEXT_KEY = "StatusText";

    private static final String START_PROGRESS_WHEN_ACTON_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Lower-cases OWNER_NAME with the default locale and appends "_event", so "Audio" becomes
     * "audio_event".
     */
    private static String getAnalyticsEventName() {
        return OWNER_NAME.toLowerCase() + "_event";
    }

    /**
     * Builds the share text for an item. With a title, any of artist, album and year present are
     * added in brackets, comma-separated, in that order; for title "T", artist "A" and year "Y"
     * this gives "T (A, Y)". Items with a URL get their URI appended after a space. Without a
     * title, the URI alone is used. A null item yields the listening_to string around an empty
     * name.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String trackName = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                trackName = audioItem.title;

                // The bracket is opened only if at least one of the three parts is present, so a
                // title alone gets no empty "()".
                if (haveArtist || haveAlbum || haveYear) {
                    trackName += " (";
                    if (haveArtist) {
                        trackName += artist;
                        if (haveAlbum) {
                            trackName += ", " + album;
                        }
                        if (haveYear) {
                            trackName += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackName += album;
                        if (haveYear) {
                            trackName += ", " + year;
                        }
                    } else if (haveYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                if (audioItem.hasUrl()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackName = audioItem.uri;
            }
        }
        // The assembled name is placed into the listening_to format string.
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Records the request so later callbacks know which action and track to finish. Without
     * permission it either shows a rationale dialog or asks the system directly, and the answer
     * arrives in onRequestPermissionsResult; with permission already granted it acts at once.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system reports that an explanation should be shown first; the request only
            // follows a positive answer, using the stored pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio305443.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // Cancel, or any other button, drops the pending request so a later
                            // grant does not replay it.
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
                // No rationale needed: ask straight away with the caller's request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: map the request code to the ringtone type and set it now,
            // then clear the pending request.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Clears the task and pending item at once, then does the dialog work on the handler, which
     * was created on the activity's thread. Metadata that is null or the empty instance leaves
     * only the item's own title and description; otherwise the song title and listener statistics
     * are added.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so both
                    // never appear together.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String newline = System.getProperty("line.separator");
                        // The song title follows a blank line; for title "Radio" and song "Song"
                        // the heading reads "Radio", an empty line, then "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero status reads as online, zero as offline; listener counts,
                        // peak, maximum and bitrate each follow on their own line.
                        trackInfoShoutcast = (metadata.status != 0) ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections and shows only title, statistics and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new item starts the dialog at the top, unlike a restored dialog, which
                    // keeps its saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Remembers a URI that produced no metadata; onPrepareDialog then skips
                    // fetching for that live stream until a different URI fails.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && hasChangedLastHtml(audioItem.uri)) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; a null URL counts as unchanged.
     */
    private boolean hasChangedLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * False whenever the cache service is unbound or the URL is null or empty; otherwise checks
     * for the file at the path the cache service reports.
     */
    private boolean cachedFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Shows a modal dialog; the same listener handles both buttons.
     *
     * @param message        The text message.
     * @param okListener     The OnClickListener for the buttons.
     * @param cancelListener The OnCancelListener for the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons are wired to okListener, which must switch on the button id it receives.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The play button is shown when not playing and the pause button when playing, and a service
     * playing some other playlist counts as not playing here. The buttons are looked up lazily
     * because onStop does not clear them but other views may not be inflated yet.
     */
    private void updatePlayPauseButtons(boolean isPlaying)  {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL, and any unlisted mode, restores the shuffle icon tinted with the accent colour;
     * SHUFFLE only retints whatever icon is set with the primary colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, stores it, and shows
     * the optional message. When the service holds the same instance as the local playlist,
     * hasSameOrder is true after the first shuffle, so the list is not shuffled twice into a
     * different order.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // commit writes synchronously, so a following loadPlaylistMode already reads the new
        // value.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // The options menu passes null and shows no toast; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF, and any unlisted mode, shows the repeat icon in the accent colour; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the repeat icon, both in the primary colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service first, then the local playlist, the indicator and the
     * preferences file, so all readers agree once it returns.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, an item that is not a
     * live stream, and a phone radio when the type is ringtone. Each failure shows a long toast;
     * success hands the item, its folder and the type to SetRingtoneService, whose results come
     * back as broadcasts to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int trackIndex, int setTypeFlag) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(setTypeFlag)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeName(setTypeFlag)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && setTypeFlag == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", setTypeFlag);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSetTypeName(int setTypeFlag) {
        String setTypeName = null;
        switch (setTypeFlag) {
            case RingtoneManager.TYPE_RINGTONE:
                setTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                setTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                setTypeName = getString(R.string.alarm_sound);
                break;
        }
        if (setTypeName == null) {
            throw new IllegalArgumentException("Invalid type: " + setTypeFlag);
        }
        return setTypeName;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData (Uri.parse ("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                            startActivityForResult (intent, PERMISSION_WRITE_SETTINGS);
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
     * The time and title setters look their views up lazily and do nothing if the layout lacks
     * them.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * A single Toast is reused, so quick successive messages replace each other instead of
     * queueing.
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
     * statusText is updated even when the view is missing; it is saved in instance state and
     * compared against the no_track string by the receiver.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts playback of one track. The index is used for both the playlist and the adapter, so it
     * must be an adapter position. Nothing happens without an adapter item and a service instance;
     * otherwise the service gets the playlist and a play intent with TRACK_INDEX.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Clearing the title view makes the next setupSeekBar reload the title from the
            // service.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same intent and the connection
            // callback finishes the set-up; otherwise the seek bar is set up now.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    /**
     * Rebuilds the playlist from resources through the manager service. The expander's empty
     * playlist, carrying the id and stored modes, is published through the manager's static
     * current playlist, and the EXPAND intent carries the four resource arrays. The manager saves
     * to the JSON file afterwards and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent plIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio305443_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305443/playlist_788346_504518_305443";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio305443_PlaylistManager.setCurrentPlaylist(expander.build());

        plIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305443_track_files);
        plIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305443_track_titles);
        plIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305443_track_descriptions);
        plIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305443_track_types);

        plIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305443_playlist.json");
        plIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(plIntent);
        // Shows the refresh spinner, or defers it until the options menu exists.
        expandRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the top row saved by savePlaybackState, defaulting to 0.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio305443));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            int listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                listIndex = preferences.getInt(TOP_ITEM_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (expandPlaylistPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Unlike the connection callback, a service playing a different playlist is also
                // left alone here; only a stopped service, or one paused on another playlist, is
                // started at track 0.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                expandPlaylistPending = false;
            }
        }
    }

    /**
     * Reads the stored name with OFF as default; valueOf throws on an unknown name. The fallbacks
     * to the playlist, the service and OFF run only when the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            String optionName = preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(optionName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, with SEQUENTIAL as default and final fallback.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            String optionName = preferences.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(optionName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index when a playlist exists. Nothing is written without a layout
     * manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(TOP_ITEM_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(PLAYLIST_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service instance exists and its playlist is the same as the local one; most
     * UI updates are skipped otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE, a device without a
     * phone radio, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305443_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return OWNER_NAME;
    }

    /**
     * Names of the activities treated as parents of this screen, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Expands the refresh action when the menu item exists; otherwise sets showProgress so
     * onCreateOptionsMenu expands it once the menu is built.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showProgress = false;
        } else {
            showProgress = true;
        }
    }
    /**
     * Clears showProgress in either case so a later menu rebuild does not expand the spinner
     * again.
     */
    void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showProgress = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Looks the seek bar up each time, since onStop clears the reference. It is enabled only while
     * the service holds this playlist; then its maximum is the track duration and its progress the
     * current position, in the unit getPosition reports, and the once-a-second updater is started
     * if playing.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is reloaded only when the view reference was cleared, as playTrack
                    // and onStop do.
                    if (trackTitleView == null) setTrackTitleText(audioService.getNowPlayingText());

                    int seconds = audioService.getPosition();
                    // -1 means no known position or duration, shown as 0:00.
                    if (seconds != -1) {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText(TimeFormatter.format(seconds));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    seconds = audioService.getDuration();
                    if (seconds != -1) {
                        setTotalTimeText(TimeFormatter.format(seconds));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only for this playlist; the label follows
                    // the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                });

                // Buttons follow the service's state once the seek bar is ready.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // A service on another playlist, or none, leaves the seek bar disabled.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot, then asks the manager to
     * write it to the same JSON file that LOAD reads; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent plIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager.action.SAVE",
                null, this, Audio305443_PlaylistManager.class);
        plIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305443_playlist.json");
        Audio305443_PlaylistManager.setCurrentPlaylist(playlist);
        startService(plIntent);
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist usePlaylist) {
        if (audioService != null && usePlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // matches is checked against the field playlist, which both receiver branches have
                // just set to usePlaylist. A matching service playlist keeps its indices; a
                // differing one that is not the same playlist makes the method return without
                // handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(usePlaylist)) {
                        return;
                    }
                    // The service's own index is trusted when it still points at the service's
                    // current item; otherwise the item is searched in the new list by identity,
                    // then by URI, giving -1 if neither finds it. For example, an item current at
                    // index 5 in the service but at index 3 in the new list selects 3.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = usePlaylist.indexOf(currentItem);
                            if (newIndex == -1) newIndex = usePlaylist.indexOfUri(currentItem.uri);
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (usePlaylist.isValidIndex(newIndex)) {
                        usePlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes the service's playback state so rows show the same play or
                // pause marker.
                usePlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(usePlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with what the
     * service is playing, returning whether any entry changed. It reads the activity's fields from
     * the worker thread and needs activity assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio305443 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dirty = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With file checks disabled, fileExists is always false, so every complete entry
                // is marked incomplete.
                boolean verifyFiles = CachePreferences.isCacheEnabled();
                boolean autoCache = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist the empty item is used, so no row matches the service's
                    // current item.
                    AudioItem pausedItem = (isSamePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int pCount = activity.playlist.size();
                    for (int ii=0; (ii < pCount) && !isCancelled(); ++ii) {
                        AudioItem playItem = activity.playlist.getItem(ii);
                        if (playItem != null) {
                            String playUrl = playItem.uri;
                            boolean isSameAsPausedItem = playItem.isSameAs(pausedItem);

                            if (activity.audioCacheService.containsItem(playUrl)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(playUrl);

                                if (item.complete) {
                                    boolean fileExists = verifyFiles && activity.cachedFileExists(playUrl);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemComplete(playUrl, false);
                                        dirty = true;
                                    }
                                }

                                CacheItem.CacheState status = item.state;
                                // With auto-download on, queued entries that are cacheable and not
                                // live streams start downloading without autoplay.
                                if (autoCache && status == CacheItem.CacheState.QUEUED) {
                                    if (playItem.isCacheable() && !playItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(playItem.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isSameAsPausedItem) {
                                        activity.audioCacheService.setItemStatus(playUrl, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The service's current item on this playlist gets STREAMING or
                            // PLAYING while playing, depending on isStreaming, or PAUSED while
                            // paused.
                            if (isSamePlaylist && isSameAsPausedItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(playUrl, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(playUrl, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(playUrl, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    int pCount = activity.playlist.size();
                    for (int ii=0; (ii < pCount) && !isCancelled(); ++ii) {
                        AudioItem playItem = activity.playlist.getItem(ii);
                        if (playItem != null) {
                            String playUrl = playItem.uri;
                            if (activity.audioCacheService.containsItem(playUrl)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(playUrl);
                                if (item.complete) {
                                    boolean fileExists = verifyFiles && activity.cachedFileExists(playUrl);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemComplete(playUrl, false);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(dirty);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean isDirty = (Boolean) result;
            // A cancelled task, as after onStop, never touches the list.
            if (!isCancelled()) {
                if (isDirty) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into the local playlist. LOADED and EXPANDED adopt the
     * manager's current playlist with the stored modes, NOT_LOADED triggers an expansion from
     * resources, and ERROR may collapse the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or one equal to the old local playlist, which later decides whether the new list
                // is forced onto the service.
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The stored modes override whatever modes the loaded file carried.
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = loadPlaylistMode();

                Playlist usePlaylist = Audio305443_PlaylistManager.getCurrentPlaylist();
                if (usePlaylist != null) {
                    playlist = usePlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // The service is synced before the adapter is refreshed, so the pending
                    // first-track start in refreshPlaylistAdapter compares against the service's
                    // updated playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded list is saved straight back through the manager.
                    savePlaylist();

                    // Hands the list over again even when syncServicePlaylist returned early,
                    // provided the service had no playlist or the old one.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    setupSeekBar();

                    // A paused service on this playlist keeps the time label steady.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from resources; the
                // answer arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case except that nothing is saved here, since the EXPAND
                // request already asked the manager to save after expanding.
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = loadPlaylistMode();

                Playlist usePlaylist = Audio305443_PlaylistManager.getCurrentPlaylist();
                if (usePlaylist != null) {
                    playlist = usePlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is collapsed whether or not a playlist came back.
                collapseRefreshAction();
            } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf, so it must name a PlaylistStatus
                // constant; only ERROR_EXPANDING collapses the spinner.
                String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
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
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors playback service broadcasts in the controls; every broadcast is ignored while the
     * service holds some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String playStateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // The state extra is parsed with valueOf and must name an
                    // AudioService.PlaybackState constant.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playStateName);

                    switch (playbackState) {
                        // Preparing shows the service's title, the pause button, a blinking 0:00
                        // and an empty seek bar.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the seek bar and time, shows the play button and blinks;
                        // the title is cleared unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        // Playing re-runs setupSeekBar, which restarts the once-a-second updater,
                        // and stops the blink with the label shown.
                        case Playing:
                            setupSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and keeps the time label visible and
                        // steady.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn so their play state markers follow the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position extra in the seek bar's unit, 0 when absent.
                        int seconds = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seconds);
                        setCurrentTimeText(TimeFormatter.format(seconds));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while stopped, any other text is blanked unless
                    // the title already reads no_track. For example, a stopped service with title
                    // "Track 1" shows an empty title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitleText(nowPlayingText);
                } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)
                        && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // Error broadcasts put the service's message in the title line; TRACK_CHANGED
                    // takes no action here.
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Saves, stops the cache pass, unbinds both services, unregisters the three receivers and
     * drops view references, undoing what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skips saving while the manager is already writing the file.
        if (playlistExpandable && !Audio305443_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true); // interrupt if running
            cacheSyncTask = null;
        }

        // Also unbinds a bind that was requested but has not connected yet.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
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

        // Dropping these references makes the next setupSeekBar look them up again and reload the
        // title.
        trackTitleView = null;
        seekBar = null;

        // A spinner left expanded is collapsed while the screen is hidden.
        collapseRefreshAction();
    }

    /**
     * Sets up what onStop tears down; each step is guarded so it runs once per start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter intentFilter;

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent with player type 0 creates and binds the service if needed; playback
        // itself is requested later by play intents.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent startIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            // The flag is set before the connection arrives; see cacheServiceBound.
            cacheServiceBound = true;
        }

        if (audioServiceReceiver == null) {
            // The receiver listens for the five playback service broadcasts handled by
            // AudioServiceReceiver.
            intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the service connects on a fresh start, leaving the seek bar disabled until
        // the connection callback sets it up again.
        setupSeekBar();
    }

    /**
     * Posted after opening an asset failed. It dismisses the progress dialog and says so.
     */
    final class TrackInfoErrorRunnable implements Runnable {
        private final AudioItem localItem;
        private final Audio305443 localActivity;

        TrackInfoErrorRunnable(Audio305443 activity, AudioItem audioItem) {
            localActivity = activity;
            localItem = audioItem;
        }

        @Override
        public void run() {
            // Runs on the handler, after onPrepareDialog gave up opening the asset.
            localActivity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(localActivity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item; it only dismisses the
     * dialog.
     */
    final class NoTrackInfoRunnable implements Runnable {
        private final Audio305443 localActivity;

        NoTrackInfoRunnable(Audio305443 activity) {
            localActivity = activity;
        }

        @Override
        public void run() {
            localActivity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

    /**
     * Each item's id is the track index and its group the action, which onContextItemSelected
     * decodes. Nothing is added for an invalid index, and the ringtone entry needs a phone radio
     * as well as its flag.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem selectedItem = playlist.getItem(trackIndex);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONES, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305443_activity_title);
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            // The stub is replaced by the music controls layout; if inflation returns nothing the
            // stub is hidden.
            vs.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            vs.setInflatedId(View.NO_ID);
            View inflatedView = vs.inflate();
            if (inflatedView == null) vs.setVisibility(View.GONE);
        }

        // Music player controls
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share fallback in the context menu uses it.
        if (themeColor == -1) {
            themeColor = ColorResolver.resolve(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A fetch in progress or a visible dialog both count as track info being active.
            gettingTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                // The restored title is shown at once, before the service connects.
                setTrackTitleText(statusText);
            }

            showProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTON_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        expandPlaylistPending = (savedInstanceState == null);

        // While the manager is already loading, no second request is sent; its broadcast will
        // deliver the list.
        if (!Audio305443_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305443_track_types, R.array.Audio305443_track_files);

            if (playlistExpandable) {
                needRefreshAction = true; // only show refresh if it is enabled

                // reload unless track info is supposed to be displayed
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo) ? 0L : android.text.format.DateUtils.DAY_IN_MILLIS;

                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                Intent plIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager.action.LOAD",
                        null, this, Audio305443_PlaylistManager.class);
                plIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305443_playlist.json");
                plIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(plIntent);
            } else {
                // A list that cannot expand is built directly from the four resource arrays and
                // shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305443/playlist_788346_504518_305443";
                expander = expander.addTracks(this,
                        R.array.Audio305443_track_files, R.array.Audio305443_track_titles,
                        R.array.Audio305443_track_descriptions, R.array.Audio305443_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadPlaylistMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation the restored flags are kept; on a fresh launch they are recomputed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio305443_track_types, R.array.Audio305443_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress shows the spinner.
            if (Audio305443_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // content ad controls
        View contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 means derive the colours from the toolbar theme.
        applyThemeColors(-1); // default colors
    }

    @Override
    protected void onToolbarSwatchReady(int customColor, int toolbarTextColor) {
        if (customColor != -1) {
            toolbarColor = customColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    /**
     * With -1, the primary colour comes from the toolbar theme, or stays as it was when no theme
     * is set; otherwise the given colour is used. The accent is the theme's secondary colour with
     * the primary as fallback, or equals the primary without a theme.
     */
    private void applyThemeColors(int toolbarTextColor) {
        // Music controls
        if (toolbarTextColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            primaryColor = toolbarTextColor;
        }
        accentColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView statusText = (TextView)findViewById(R.id.track_title);
        if (statusText != null) statusText.setTextColor(primaryColor);
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setTextColor(primaryColor);
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Both indicators start in the accent colour; updateShuffleIndicator and
        // updateRepeatIndicator later retint active modes with the primary colour.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setTextColor(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause, not only when the
        // activity finishes.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a configuration change keeps this instance's non-configuration object; onPause
        // resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a fetch in progress is saved; onCreate treats its presence as track info being
        // active.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroll != null) {
                trackInfoScrollY = trackInfoScroll.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTON_READY_KEY, showProgress);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on return only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int trackIndex = item.getItemId(); // track index was set as item ID
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONES:
                if (ringtoneMenuEnabled) {
                    // The write-settings permission is checked first, and the storage permission
                    // is requested only once it is held.
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            // Play and stream entries both start the track through playTrack.
            case MENU_GROUP_PLAY:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_STREAM:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the row is the current track of the service's playlist.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean foundSameItem =
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) ?
                            true : false;
                    if (foundSameItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Stop follows the same current-track rule as pause.
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean foundSameItem =
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) ?
                            true : false;
                    if (foundSameItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // On the current track the service seeks to 0; on any row the cache entry size is
            // reset when the cache service is bound. A non-current row with no cache service
            // changes nothing and redraws nothing.
            case MENU_GROUP_RESTART:
                if (audioService != null && playlist != null) {
                    boolean foundSameItem =
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) ?
                            true : false;

                    boolean audioUpdated = false;
                    if (foundSameItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }
                        audioUpdated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        audioUpdated = true;
                    }

                    if (audioUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)adapter.notifyDataSetChanged();
                    }
                }
                break;
            // The fetch starts in onPrepareDialog once the progress dialog is shown.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Shares the row's now-playing text; a missing playlist or item gives a toast and no
            // share.
            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, ColorResolver.resolve(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads a cacheable, non-live item with autoplay, either through the bound cache
            // service or, when unbound, by an intent that starts it.
            case MENU_GROUP_PODCAST: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                Intent cacheService = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                cacheService.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                startService(cacheService);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                }
                break;
            // Same as the podcast entry but downloads without autoplay.
            case MENU_GROUP_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                Intent cacheService = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                cacheService.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                startService(cacheService);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case MENU_GROUP_CANCEL:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Deletes the cached copy, through an intent when the cache service is unbound.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent cacheService = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheService.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                            startService(cacheService);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (showProgress) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class overload receives the inflater and the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem currentItem = loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        shuffleMenu.findItem(R.id.shuffle_mode_off) : shuffleMenu.findItem(R.id.shuffle_mode_on);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem currentItem = null;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF: currentItem = repeatMenu.findItem(R.id.repeat_mode_off); break;
                    case ONE_TRACK: currentItem = repeatMenu.findItem(R.id.repeat_mode_single); break;
                    case ALL_TRACKS: currentItem = repeatMenu.findItem(R.id.repeat_mode_all); break;
                    default: currentItem = repeatMenu.findItem(R.id.repeat_mode_off); break;
                }
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when an options item is clicked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share uses the service's title while it is prepared, with a stream's url appended, or
        // else the local current item. With neither, the fallback names the screen title. Shuffle
        // items leave handled false. Repeat items do nothing without a playlist.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlayingText = "";
                // The service's title is used unless it reads no_track, and a current item with a
                // URL has its URI appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUrl()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1){
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, getString(R.string.Audio305443_activity_title));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so the refreshed list reopens at the
                // same row.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Shuffle items leave handled false, so the base class also sees them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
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
        }
        // Unhandled items, including the shuffle items, fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog =
                    new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog
                        // only when a task exists.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @SuppressWarnings({ "deprecation", "ConstantConditions" })
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the saved scroll position once the description is visible
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // delay scrollTo() by posting it to the message queue
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // A live stream is queried unless its URI matches lastBadHtml, in which case the
                // item's own fields are shown at once.
                if (audioItem.type.isLiveStream()) {
                    if (hasChangedLastHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;

                        StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio305443TrackCallback(this, audioItem));
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;

                    TrackInfoListener listener = new Audio305443TrackInfoListener(this, audioItem);
                    // Assets are opened as file descriptors from the APK and read locally; other
                    // items are fetched from their URI.
                    if (audioItem.isAsset()) {
                        String path;
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            path = audioItem.uri;
                            // A non-empty playlist folder is prefixed; folder "audio" with URI
                            // "a.mp3" opens "audio/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // With no pending item, as after a cancel, the progress dialog is simply
                // dismissed.
                if (handler != null) {
                    handler.post(new NoTrackInfoRunnable(this));
                }
            }
            break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // With the service on this playlist, the service moves to the previous track;
                // otherwise only the local selection moves and the list redraws, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
            }
            else if (id == R.id.next) {
                // Same rule as previous, moving forward with a manual advance reason.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // Toggles between sequential and shuffle, showing which is now on.
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
                }
            }
        }
    }

    /**
     * Ids for the deprecated managed dialogs, passed to showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids name the action, while each item's id holds the track index.
     */
    private static final int MENU_GROUP_RINGTONES = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PODCAST = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * Permission request codes; they share values with some menu groups but live in a separate
     * namespace.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Activity request code for the write-settings screen, distinct from the three permission
     * request codes.
     */
    private static final int PERMISSION_WRITE_SETTINGS = 50;}
