/*
 * Shows a list of audio tracks and drives playback through a bound audio service, which it
 * commands with intents and whose broadcasts it mirrors in the controls, seek bar and list. The
 * list is built in one of two ways. Fixed tracks are built straight from resource arrays in
 * onCreate. Expandable ones are requested from a playlist manager service, whose loaded or
 * expanded result arrives by broadcast and is then handed to the audio service and the list
 * adapter. onStart binds the audio and cache services and registers three receivers, and onStop
 * undoes each of these, so broadcast-driven UI updates happen only between those calls. Shuffle
 * and repeat modes are stored in shared preferences and mirrored into both the local playlist and
 * the service's playlist. Row context menus can set a track as a system sound after a
 * write-settings and storage permission flow, share it, show its tags or stream metadata, or
 * manage its cache entry.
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
 * Serves as its own click listener for the control buttons and as the playlist adapter's
 * item-click and context-menu listener, so every user action on the list or the controls funnels
 * into the methods below.
 */
public class Audio305431 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener  {

    /**
     * Request codes for the storage permission prompt. Each one also selects the RingtoneManager
     * sound type that setSoundWithPermission and onRequestPermissionsResult apply to the pending
     * track.
     */
    private static final int PERMISSION_REQUEST_WRITE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_ALARM = 3;
    /**
     * Activity-result code for the system write-settings screen, handled in onActivityResult and
     * kept apart from the three permission codes above.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog each time
     * they are shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. Every entry's item id carries the playlist index of its row, so
     * onContextItemSelected switches on the group and uses the item id as the track index.
     * onCreateTrackContextMenu adds groups 1 to 4 and 6; all of these groups are handled when an
     * item is selected.
     */
    private static final int CTX_MENU_RINGTONE = 1;
    private static final int CTX_MENU_NOTIFICATION_SOUND = 2;
    private static final int CTX_MENU_ALARM_SOUND = 3;
    private static final int CTX_MENU_SHARE_TRACK = 4;
    private static final int CTX_MENU_TRACK_INFO = 6;
    private static final int CTX_MENU_CACHE_TRACK = 11;
    private static final int CTX_MENU_PRELOAD_TRACK = 12;
    private static final int CTX_MENU_DELETE_TRACK_FROM_CACHE = 13;
    private static final int CTX_MENU_PLAY_SELECTED_TRACK = 14;
    private static final int CTX_MENU_PLAY_TRACK = 15;
    private static final int CTX_MENU_PAUSE_TRACK = 16;
    private static final int CTX_MENU_STOP_TRACK = 17;
    private static final int CTX_MENU_RELOAD_TRACK = 18;
    private static final int CTX_MENU_DELETE_TRACK_CACHE_ENTRY = 19;

    /**
     * Bundle keys for state written in onSaveInstanceState and read back in onCreate. listIndex,
     * playerState and currentTrack go to the activity's own preferences instead, and the two mode
     * keys go to the shared preferences file.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    private static final String STATE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Action and extras for commands to the audio service. These strings have to agree with what
     * the service reads, because intent actions and extras are matched by exact string.
     */
    private static final String ACTION_AUDIO_START =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START";
    private static final String EXTRA_PLAYER_TYPE =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX";
    private static final String EXTRA_STATE =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE";
    private static final String EXTRA_SEEK_POSITION =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY";

    /**
     * Broadcast actions that AudioServiceReceiver is registered for in onStart. An IntentFilter
     * matches only these exact action strings.
     */
    private static final String BROADCAST_STATE_CHANGED =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_AUDIO_ERROR =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR";

    /**
     * Actions sent to the cache service by intent when it is not bound. The track's uri travels in
     * EXTRA_FROM_URI.
     */
    private static final String ACTION_AUDIOCACHE_DOWNLOAD =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD";
    private static final String ACTION_AUDIOCACHE_DELETE =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE";

    /**
     * Result actions from the ringtone service, plus the extras that carry the audio item, the
     * playlist folder and a RingtoneManager type to it.
     */
    private static final String ACTION_SET_RINGTONE_RINGTONE_SET =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_SET_RINGTONE_ERROR =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR";
    private static final String EXTRA_RINGTONE_AUDIO_ITEM =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_RINGTONE_AUDIO_FOLDER =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Commands to the playlist manager service and the result broadcasts it sends back. onStart
     * registers PlaylistManagerReceiver for the five result actions.
     */
    private static final String ACTION_AUDIO305431_PLAYLIST_LOAD =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305431.PlaylistManager.action.LOAD";
    private static final String ACTION_AUDIO305431_PLAYLIST_SAVE =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305431.PlaylistManager.action.SAVE";
    private static final String ACTION_AUDIO305431_PLAYLIST_EXPAND =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305431.PlaylistManager.action.EXPAND";
    private static final String ACTION_AUDIO305431_PLAYLIST_LOADED =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305431.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_AUDIO305431_PLAYLIST_NOT_LOADED =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_AUDIO305431_PLAYLIST_SAVED =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305431.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_AUDIO305431_PLAYLIST_EXPANDED =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305431.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_AUDIO_PLAYLISTMANAGER_ERROR =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305431.PlaylistManager.broadcast.ERROR";

    /**
     * Extras for the playlist manager: the JSON file name, a maximum age in milliseconds, the
     * resource ids of the four track arrays, a save-after-expanding flag, and a status name that
     * accompanies errors.
     */
    private static final String PLAYLIST_EXTRA_FILENAME =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_EXTRA_MAX_AGE =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_FILES_RES =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_EXTRA_SAVE_AFTER =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXTRA_STATUS =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";

    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Last swatch color received in onToolbarSwatchReady; it is applied as the background of the
     * music controls.
     */
    private int toolbarColor;

    private static boolean initialized = true;
    /**
     * Scroll offset and field texts for the track info dialog. They are saved to the bundle so the
     * dialog can be refilled after recreation, and onPrepareDialog hides any field that is null or
     * empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. It is non-null while the progress dialog is up, and a
     * value restored in onCreate sets restoreSocketRetained, which drops the playlist load age to
     * zero.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup, held so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup returned no metadata. hasNewBadHtml compares
     * against it, so a stream that just came back empty is not queried again straight away.
     */
    volatile String lastBadHtml;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Refresh action item. It is set only when needRefreshAction is true as the menu is built and
     * is null otherwise, which makes startRefreshAnimation defer instead of expanding.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the menu existed; onCreateOptionsMenu
     * starts the animation once the item is available.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. Its OK and cancel handlers clear
     * it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Bound service references and their flags. The connection callbacks set them, and onStop
     * clears them.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheLoader pendingCacheHandle;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * True when the track arrays need expanding by the playlist manager. In that case the playlist
     * arrives by broadcast instead of being built in onCreate, and it is saved again in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh create with no saved state. Whichever of setupRecyclerAdapter and
     * onServiceConnected first sees both a playlist and a service decides whether to autoplay
     * track 0, then clears the flag.
     */
    private boolean initialLoad;
    /**
     * -1 marks the accent color as not yet resolved; onCreate resolves it.
     */
    int accentColor = -1;
    /**
     * Sound-type request code and track index waiting on a permission outcome. -1 in either field
     * means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Reread from the podcast preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so a new message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * ARGB tints for the controls; applyThemeColors overwrites both once the theme or swatch is
     * known.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Set as soon as a bind is requested, before any connection arrives. This stops onStart from
     * binding twice and lets onStop unbind a bind that is still pending.
     */
    private boolean serviceBindRequested = false;
    private boolean retainingInstance;
    /**
     * Switches for the optional context-menu entries. Each one is checked again when its item is
     * selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Text last put into the track title. It is saved so the title survives recreation, and it is
     * compared with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Visibility that the next blink tick will apply to the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, on the main thread, so runnables posted to it from lookup
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Reconciles playlists when the audio service connects. A service with no playlist adopts this
     * one without playing it. A service holding the same tracks donates its own playlist object,
     * so the activity, the adapter and the service all share one instance.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceReference. The field stays set after
            // onServiceDisconnected and is only cleared in onDestroy.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Needed here because onStart's updateSeekBar ran before the service was known and
            // left the bar disabled.
            updateSeekBar();

            // Restores the paused blink that onStop stopped.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Skipped while an expandable playlist is still loading; PlaylistManagerReceiver
            // reconciles it when it arrives.
            if (Audio305431.this.playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // Covers both a null and an empty service playlist: this playlist is handed over,
                // starting at index 0 with autoplay off.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(Audio305431.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (Audio305431.this.playlist.isSameAs(newPlaylist)) {
                    Audio305431.this.playlist = newPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter)Audio305431.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // This is the other half of the one-time autoplay. It covers the case where the
                // service connects after the playlist is already built. As there, a service playing or paused
                // on this same playlist is left alone.
                if (initialLoad) {
                    if (audioService.isStopped() || !Audio305431.this.playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }

            // Icons are driven by the modes stored in shared preferences, not by the service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // switchCache is given this screen's cache file name every time the service connects.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio305431_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears every piece of cache-service state, including the pending handle.
            cacheServiceBound = false;
            cacheService = null;
            pendingCacheHandle = null;
        }
    };

    /**
     * Each tick flips the current-time label. Starting from false, the first tick hides the label
     * and the second shows it again. startBlinking runs the timer while playback is paused;
     * stopBlinking and onStop leave the label visible.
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
     * Reads the position from the service once per run and reschedules itself every 1000 ms while
     * the service reports playing. Once playback stops, or once onStop has nulled seekBar, it does
     * not repost, and the loop ends until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 means no known position. The bar is still given the raw value, but the
                    // label shows 0:00 instead of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem audioItem = playlist.getItem(listIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CTX_MENU_TRACK_INFO, listIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CTX_MENU_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(CTX_MENU_NOTIFICATION_SOUND, listIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(CTX_MENU_ALARM_SOUND, listIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CTX_MENU_SHARE_TRACK, listIndex, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305431_activity_title);
    }

    /**
     * Yields "audio_event": "Audio" in lower case followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play replaces whatever playlist the service had with this one and starts it
                    // at the playlist's current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startPlayer = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    startPlayer.putExtra(EXTRA_TRACK_INDEX,
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0, the same value onStart sends when binding.
                    startPlayer.putExtra(EXTRA_PLAYER_TYPE, 0);
                    this.startService(startPlayer);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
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
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL; SEQUENTIAL goes to
                // SHUFFLE. Each switch shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles off, one track, all tracks, then back to off, with a toast naming the new
                // mode.
                switch (getRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CTX_MENU_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Setting a system sound needs write-settings access first. Without it, the
                    // request code and index are stored and the user is sent to the settings page,
                    // and the flow resumes in onActivityResult.
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_WRITE_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_RINGTONE, id);
                    }
                }
                break;
            case CTX_MENU_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION, id);
                    }
                }
                break;
            case CTX_MENU_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_WRITE_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_ALARM, id);
                    }
                }
                break;
            case CTX_MENU_SHARE_TRACK:
                if (shareMenuEnabled) {
                    Intent share = null;
                    // The share intent starts only when an item was found; a missing playlist or
                    // item shows a toast instead.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String trackText = formatListeningText(audioItem);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to,
                                        ColorResolver.resolve(this, accentColor));
                            }
                            // Sent as plain text through ACTION_SEND, which lets the system offer
                            // any app that accepts text.
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case CTX_MENU_PLAY_SELECTED_TRACK:
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CTX_MENU_PLAY_TRACK:
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // The item is parked in pendingTrackItem and the progress dialog is shown.
            // onPrepareDialog then chooses the lookup from the item's type and removes the dialog
            // when the lookup finishes.
            case CTX_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        if (!trackItem.type.isLiveStream()) {
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        } else {
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
            // Only cacheable, non-live items are downloaded. With the cache service bound, the
            // call is direct. Otherwise an intent starts the service with the uri and autoplay
            // true, matching the last argument of the direct call.
            case CTX_MENU_CACHE_TRACK:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null && trackItem.isCacheable()) {
                        if (!trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(trackItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(ACTION_AUDIOCACHE_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                this.startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            // Same as caching, except that false is passed both as the direct call's last argument
            // and as the autoplay extra.
            case CTX_MENU_PRELOAD_TRACK:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null && trackItem.isCacheable()) {
                        if (!trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(trackItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(ACTION_AUDIOCACHE_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                this.startService(intent);
                            }
                        }
                    }
                }
                break;
            // Needs the bound cache service and cancels the download for this uri; removing the
            // entry itself is CTX_MENU_DELETE_TRACK_CACHE_ENTRY.
            case CTX_MENU_DELETE_TRACK_FROM_CACHE:
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Deletes the cache entry directly when the service is bound, or through a DELETE
            // intent that starts it.
            case CTX_MENU_DELETE_TRACK_CACHE_ENTRY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(trackItem.uri);
                        } else {
                            Intent intent = new Intent(ACTION_AUDIOCACHE_DELETE, null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            // Acts only when the service holds this playlist and the chosen row is its current
            // track; any other row is ignored.
            case CTX_MENU_PAUSE_TRACK:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CTX_MENU_STOP_TRACK:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track of the service's playlist, this rewinds to 0 and resets the
            // cached size to 0. For any other row only the cached size is reset, and only when the
            // cache service is bound. The list refreshes only when one of these calls was made.
            case CTX_MENU_RELOAD_TRACK:
                if (audioService != null && playlist != null) {
                    boolean handledServiceCall = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(id), 0);
                        }
                        handledServiceCall = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(id), 0);
                        handledServiceCall = true;
                    }

                    if (handledServiceCall) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305431_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // With NO_ID, the inflated layout keeps whatever id its root declares instead of being
            // given one by the stub.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View v = musicControlsStub.inflate();
            if (v == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons only need the click listener.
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
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value carried over from earlier is kept.
        if (accentColor == -1) {
            accentColor = ColorResolver.resolve(this);
        }

        boolean restoreSocketRetained = false;
        if (savedInstanceState != null) {
            // Chained assignment: restoreSocketRetained starts as the restored showingTrackInfo
            // and becomes true as well when a lookup item was pending.
            restoreSocketRetained = showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                restoreSocketRetained = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Puts the saved status back into the title before the service has connected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Only a fresh start may autoplay; a recreated activity never does.
        initialLoad = savedInstanceState == null;

        // When the manager is already loading for this context, no new load is sent and the result
        // comes through PlaylistManagerReceiver. The expandable flag is computed only on a fresh
        // start, since a restored bundle already holds it.
        if (Audio305431_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio305431_track_types,
                        R.array.Audio305431_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh animation, or defers it until the menu
            // item exists.
            if (Audio305431_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305431_track_types,
                    R.array.Audio305431_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. When the info dialog
                // was showing or a lookup was pending, 0 is sent instead.
                long playlistMaxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoreSocketRetained) {
                    playlistMaxAge = 0;
                }
                // The reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
                // one makes the receiver call expandPlaylist.
                Intent load = new Intent(ACTION_AUDIO305431_PLAYLIST_LOAD, null,
                        this, Audio305431_PlaylistManager.class);
                load.putExtra(PLAYLIST_EXTRA_FILENAME, "Audio305431_playlist.json");
                load.putExtra(PLAYLIST_EXTRA_MAX_AGE, playlistMaxAge);
                startService(load);
            } else {
                // Fixed tracks are built in place with the stored modes and shown at once. The id
                // and owner class are the same ones that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305431/playlist_788346_504518_305431";
                expander = expander.addTracks(
                        this,
                        R.array.Audio305431_track_files,
                        R.array.Audio305431_track_titles,
                        R.array.Audio305431_track_descriptions,
                        R.array.Audio305431_track_types
                );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupRecyclerAdapter();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdManager.initialize();

        // Rotation of the default display at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to use the toolbar theme's primary color rather than a given
        // body text color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Both ways of closing the dialog clear the flag, so
                                // onSaveInstanceState records it as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling interrupts the running lookup and removes the dialog, so the
                        // next showDialog builds a fresh one. With no task running, nothing else
                        // is done.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selectionHandled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatListeningText(playlist.getCurrentItem());
                }

                // An empty text falls back to the listening_to string with the screen title.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, getString(R.string.Audio305431_activity_title));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                break;
            }
            case R.id.refresh: {
                // Records the list position first, then asks the manager to expand again; the
                // result arrives as PLAYLIST_EXPANDED.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            }
            // The shuffle entries apply the mode but still report unhandled, so super also sees
            // them. The repeat entries count as handled only when a playlist is present.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                selectionHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                selectionHandled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    selectionHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    selectionHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    selectionHandled = false;
                }
                break;
            default:
                selectionHandled = false;
                break;
        }

        // Anything not handled here falls through to super.
        return selectionHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Skipped when the dialog is not meant to be showing or its view has not been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // A missing title shows a placeholder rather than hiding the row.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description text has been
                        // laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 0 for a fresh lookup, or the offset saved in
                                    // onSaveInstanceState after recreation.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live streams are queried for stream metadata unless their uri equals
                // lastBadHtml. That stream is shown with empty metadata at once, with no query.
                if (trackItem.type.isLiveStream()) {
                    if (hasNewBadHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        // trackInfoTask holds the query so that cancelling the dialog can stop it.
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(new Audio305431TrackCallback(this, trackItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                    } else {
                        showStreamTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    // Any UI work from the result is posted to handler, which runs on the main
                    // thread.
                    TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // A failed lookup closes the progress dialog with an error toast.
                            if (info == null) {
                                handler.post(new Audio305431TrackInfoFailureRunnable(Audio305431.this));
                                return;
                            }
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // Title, album, artist and year come from the returned
                                        // info. The description comes from the playlist item, and
                                        // the stream field is blanked.
                                        trackInfoTitle = info.title;
                                        trackInfoAlbum = info.album;
                                        trackInfoArtist = info.artist;
                                        trackInfoYear = info.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Bundled assets are opened as file descriptors under the playlist folder when
                    // one is set. Folder "a" and uri "b.mp3" give "a/b.mp3"; an empty or null
                    // folder leaves "b.mp3".
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio305431.this, R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Any non-asset item is looked up remotely by its uri.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is closed with an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio305431.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                MenuItem submenuItem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                MenuItem submenuItem = null;
                switch (getRepeatMode()) {
                    case OFF:
                        submenuItem = sub.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        submenuItem = sub.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        submenuItem = sub.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        submenuItem = sub.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable)
            AdManager.refresh();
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

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);

        // Stored only while a lookup is pending; finding it on restore marks an interrupted
        // lookup.
        if (pendingTrackItem != null) {
            b.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        b.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);

        b.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                b.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        b.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        b.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        b.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        b.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        b.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        b.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        b.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        b.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        b.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        b.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is reread on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startBinding = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            startBinding.putExtra(EXTRA_PLAYER_TYPE, 0);
            // BIND_AUTO_CREATE creates the service if it is not running. A bind intent goes to the
            // service's onBind, not onStartCommand.
            bindService(startBinding, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            // Set right after requesting the bind, before the connection arrives, so onStop also
            // unbinds a bind that is still pending.
            cacheServiceBound = true;
        }

        if (audioServiceReceiver == null) {
            // The five audio-service broadcasts, with the default category.
            IntentFilter audioServiceFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            audioServiceFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            audioServiceFilter.addAction(BROADCAST_POSITION_CHANGED);
            audioServiceFilter.addAction(BROADCAST_TRACK_CHANGED);
            audioServiceFilter.addAction(BROADCAST_AUDIO_ERROR);
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Success and error results from the ringtone service.
            IntentFilter ringtoneFilter = new IntentFilter(ACTION_SET_RINGTONE_RINGTONE_SET);
            ringtoneFilter.addAction(ACTION_SET_RINGTONE_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The manager's load, not-loaded, save, expand and error results.
            IntentFilter playlistFilter = new IntentFilter(ACTION_AUDIO305431_PLAYLIST_LOADED);
            playlistFilter.addAction(ACTION_AUDIO305431_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(ACTION_AUDIO305431_PLAYLIST_SAVED);
            playlistFilter.addAction(ACTION_AUDIO305431_PLAYLIST_EXPANDED);
            playlistFilter.addAction(ACTION_AUDIO_PLAYLISTMANAGER_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // On a fresh start this runs before the service is known, so the bar stays disabled until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable playlists are saved here, and only when no save is already running;
        // fixed ones are rebuilt from resources on each create.
        if (playlistExpandable && !Audio305431_PlaylistManager.isSaving(this)) {
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background thread, and the sync loop also checks
            // isCancelled before each track.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when bound or still pending. Clearing serviceBindRequested lets the next
        // onStart bind again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling seekBar ends the progressUpdater loop at its next run. Nulling trackTitleView
        // makes the next updateSeekBar write the title again.
        trackTitleView = null;
        seekBar = null;

        // onServiceConnected starts the blinking again after the restart when playback is paused.
        if (blinker != null) {
            blinker.stop();
        }
        // Leaves the time label visible whatever phase the blink was in.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Also clears startProgressWhenReady, so a deferred animation does not start on the next
        // menu build.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Picks the active tint: the given body text color, or the toolbar theme's primary color when
     * -1 is given (the previous value stays if no theme is found). The inactive tint comes from
     * the theme's secondary color and falls back to the active one. The buttons, times and title
     * take the active tint; the shuffle and repeat indicators take the inactive one.
     */
    private void applyThemeColors(int resolvedBodyTextColor) {
        if (resolvedBodyTextColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = resolvedBodyTextColor;
        }

        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Before Build.VERSION_CODES.M, writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the request and track, then asks the user to open the system write-settings page for
     * this package. OK continues in onActivityResult; Cancel or dismissing clears the pending
     * pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int id) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = id;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: URI opens the settings page for this app's own
                                // package.
                                intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Second gate after write-settings: permission to write external storage. If granted, the
     * sound is set at once and the pending pair cleared. Otherwise a permission request is made,
     * preceded by an explanation dialog when the platform asks for one, and the answer lands in
     * onRequestPermissionsResult under the same code.
     */
    private void setSoundWithPermission(final int requestCode, int id) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = id;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it again.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio305431.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST_WRITE_RINGTONE:
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_NOTIFICATION:
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_ALARM:
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                    break;
                // An unknown code sets nothing but still clears the pending pair.
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist and a valid
     * index, that the item is not a live stream, and that a ringtone is set only on a device with
     * telephony. Each failed check shows its own toast. The actual work goes to SetRingtoneService
     * with the item, folder and type.
     */
    private void setItemAsSound(int index, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_RINGTONE_AUDIO_ITEM, item);
                        intent.putExtra(EXTRA_RINGTONE_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, soundType);
                        this.startService(intent);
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
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to expand the track arrays and save the result under the JSON file name. A
     * playlist carrying only the id, modes, source and owner goes through setCurrentPlaylist, not
     * as an extra. The reply is PLAYLIST_EXPANDED or an ERROR_EXPANDING status, and both stop the
     * animation started here.
     */
    private void expandPlaylist() {
        Intent refresh;
        refresh = new Intent(ACTION_AUDIO305431_PLAYLIST_EXPAND, null,
                getApplicationContext(), Audio305431_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305431/playlist_788346_504518_305431";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio305431_PlaylistManager.setCurrentPlaylist(expander.build());
        refresh.putExtra(PLAYLIST_EXTRA_FILES_RES, R.array.Audio305431_track_files);
        refresh.putExtra(PLAYLIST_EXTRA_TITLES_RES, R.array.Audio305431_track_titles);
        refresh.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES, R.array.Audio305431_track_descriptions);
        refresh.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES, R.array.Audio305431_track_types);
        refresh.putExtra(PLAYLIST_EXTRA_FILENAME, "Audio305431_playlist.json");
        // true makes the manager save after expanding, which is why the EXPANDED branch of the
        // receiver does not save.
        refresh.putExtra(PLAYLIST_EXTRA_SAVE_AFTER, true);
        startService(refresh);
        startRefreshAnimation();
    }

    /**
     * On the first call, creates the adapter with this activity as context and both listeners;
     * later calls swap the playlist into the existing adapter. Then it scrolls to the row saved by
     * savePlaybackPosition, or 0 by default.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(Audio305431.this,
                        Audio305431.this,
                        Audio305431.this,
                        playlist,
                        R.layout.audio_list_row_audio305431);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int last = prefs.getInt(STATE_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(last);
                }
            }

            // Fresh-start autoplay here plays track 0 when the service is stopped, or paused on
            // another playlist. A service that is playing anything, or paused on this playlist, is
            // left alone. initialLoad is cleared either way.
            if (initialLoad && playlist != null && audioService != null) {
                boolean restoreSocketPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !restoreSocketPlaylist) {
                    playTrackAt(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Expands the refresh action view if the item exists; otherwise records the request, and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling on a switch
     * to SHUFFLE. Then it updates the icon, stores the mode name in shared preferences and toasts
     * a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local playlist or
                // hasSameOrder says the orders differ. A list that shares the local object just
                // shuffled above is not shuffled a second time.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the value is stored before the method goes on.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and applies the active tint. Every other mode resets the
     * shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the mode name from the shared preferences file, with SEQUENTIAL as the default. The
     * playlist and service fallbacks apply only if no preferences object is returned. A stored
     * name that is not an enum constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(STATE_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Sets the mode on the service and the local playlist, updates the icon, stores the name and
     * toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS keeps the plain repeat drawable
     * with the active tint, so on screen it differs from OFF only by color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the default. An unknown stored name throws from
     * valueOf.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(STATE_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stores the first fully visible row in the activity's private preferences; -1, meaning no
     * such row, is saved as 0. When there is a playlist, its playback state name and current index
     * are stored too.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Passes the current playlist through the manager's static slot and asks it to write the JSON
     * file. Completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent save = new Intent(ACTION_AUDIO305431_PLAYLIST_SAVE, null, this,
                Audio305431_PlaylistManager.class);
        save.putExtra(PLAYLIST_EXTRA_FILENAME, "Audio305431_playlist.json");
        Audio305431_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Moves the local cursor to listIndex. If the adapter has an item there and the service is
     * known, it hands the playlist to the service and sends a play command for that index.
     * trackTitleView is nulled so the next updateSeekBar rewrites the title.
     */
    private void playTrackAt(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(listIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent startPlayer = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startPlayer.putExtra(EXTRA_TRACK_INDEX, listIndex);

            startService(startPlayer);
            trackTitleView = null;
            // When the service is not bound, the same play intent is used to bind, and
            // onServiceConnected refreshes the bar. Otherwise the bar is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startPlayer, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Brings the service's playlist in line with the given one, keeping the
     * currently playing track selected when both lists hold the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist matches the current local one, there is nothing to
                // realign, and only the playback state is copied.
                if (!currentPlaylist.matches(playlist)) {
                    // A service playing an unrelated playlist is left untouched, because the
                    // method returns before replacing it.
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is used only while it still points at the item
                    // being played. Otherwise the item is searched for in the new list, first with
                    // indexOf and then by uri. For example, an item at old index 3 that now sits
                    // at 5 gives 5.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            currentIndex = newPlaylist.indexOf(nowPlaying);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list inherits the service's playback state before it is installed.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Checks only that the service holds the same playlist as this screen, not whether it is
     * playing.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * A cached copy counts only when the service is bound, the uri is non-empty and a file exists
     * at the path the service reports.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Without a TelephonyManager the device is treated as having telephony; otherwise any phone
     * type but NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until the time view is known. Then it forces the view visible, so a stop
     * mid-cycle never leaves it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the bar up again if onStop cleared it, then zeroes the bar and the label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the bar up again. When the service holds this playlist, it enables the bar,
     * syncs max, position, times and title, attaches the seek listener and starts progressUpdater
     * while playing; otherwise it disables the bar. A -1 position or duration shows 0:00.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; the updater's setProgress calls arrive with
                        // fromUser false. The label follows the drag even when the service has
                        // since switched to another playlist, but the seek is then skipped.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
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

                // Play and pause follow the service's current play state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Pause is shown and play hidden only when the flag is true and the service holds this
     * playlist; every other case shows play. For example, if isPlaying is true but the service
     * holds another list, play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the text in statusText before showing it, so it is saved and restored even when the
     * view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, so callers pass only the three types used in this class.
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
     * Builds "title (album, artist, year) uri", keeping only the parts present, and wraps it in
     * listening_to. For example, title T, artist A, year Y and a URL u give "T (A, Y) u". With a
     * blank title the uri alone is used whenever it is non-empty; a null item formats an empty
     * text.
     */
    private String formatListeningText(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            description = audioItem.title;
            if (description != null && description.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (audioItem.hasUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    description = audioItem.uri;
                } else {
                    description = "";
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Real metadata means not null and not the shared empty instance. With it, the title gains the
     * current song after two line separators, and the stream field lists status, current and
     * unique listeners, peak, max and bitrate on separate lines; a nonzero status reads as online.
     * Artist, album and year are always blanked, and the description comes from the item.
     */
    private void fillStreamTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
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
     * Ends the lookup and posts the dialog swap to the main thread. An empty result for a uri not
     * yet recorded is stored in lastBadHtml, so the next request for that stream skips the query.
     */
    void showStreamTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if ((metadata == null || metadata == TrackMetadata.empty()) && hasNewBadHtml(audioItem.uri)) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * True for any non-null uri other than the last one that came back empty; null never counts as
     * new.
     */
    private boolean hasNewBadHtml(String inspectedUrl) {
        return inspectedUrl != null && !inspectedUrl.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are ignored; otherwise one Toast is created once and its text
     * replaced.
     */
    private void showToast(String message) {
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
     * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();

    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with what the
     * service is playing. It reads and writes through activity, which must be set before execute.
     * onPostExecute refreshes the list only when an entry changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio305431 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            // Without a playlist or a bound cache service, the pass reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item is compared instead
                    // of a real current item.
                    AudioItem currentTrackItem =
                            isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String itemUrl = trackItem.uri;
                            boolean isCurrentTrack = trackItem.isSameAs(currentTrackItem);
                            if (activity.cacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                                // A complete entry is marked incomplete when caching is disabled
                                // or its file is missing.
                                if (cacheItem.complete) {
                                    boolean isDownloaded = (cacheEnabled && activity.isCachedFileAvailable(itemUrl));
                                    if (!isDownloaded) {
                                        activity.cacheService.setItemComplete(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items that are cacheable and not
                                // live start downloading. An entry still PLAYING or STREAMING is
                                // reset to STOPPED unless it is the current track of this playlist
                                // in the service.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(trackItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(itemUrl,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry is then set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the entry as it is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUrl,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUrl,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file check runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String itemUrl = trackItem.uri;
                            if (activity.cacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                                if (cacheItem.complete) {
                                    boolean isDownloaded = (cacheEnabled && activity.isCachedFileAvailable(itemUrl));
                                    if (!isDownloaded) {
                                        activity.cacheService.setItemComplete(itemUrl, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object response) {
            Boolean itemsChanged = (Boolean) response;
            if (!isCancelled() && itemsChanged.booleanValue()) {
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
     * Ignores every broadcast unless the service holds this playlist. State changes drive the
     * buttons, blink and seek bar and then refresh the list. Position and now-playing updates go
     * to the bar and title, and errors replace the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    String stateName =
                            intent.getStringExtra(EXTRA_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows pause early and zeroes the bar, so the previous track's
                        // position does not linger.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stop blanks the title unless it already shows no_track.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        int seekPosition =
                                intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    // An empty text becomes no_track. A non-empty one is blanked while the service
                    // is stopped and the title is not already no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                    // Track changes need no handling here.
                } else if (BROADCAST_AUDIO_ERROR.equals(action)) {
                    String errorMessage =
                            intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_SET_RINGTONE_RINGTONE_SET.equals(action)) {
            } else if (ACTION_SET_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist, reapply the stored modes, realign the
     * service, and rebuild the adapter and icons. LOADED also saves the list and refreshes the bar
     * and blink. NOT_LOADED falls back to expanding, and an ERROR_EXPANDING status stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean restoreLockByComparison;
            String action = intent.getAction();
            if (ACTION_AUDIO305431_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field changes. It is true when the service is known
                // and holds either no playlist or one that isSameAs the old local list; in that
                // case the new list is handed to the service directly after the sync below.
                restoreLockByComparison = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio305431_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateModeIcons();
                    // Saved back after loading. EXPANDED skips this because its request already
                    // carried the save-after flag.
                    savePlaylist();
                    if (restoreLockByComparison) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (ACTION_AUDIO305431_PLAYLIST_NOT_LOADED.equals(action)) {
                // When the manager reports NOT_LOADED, the playlist is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if (ACTION_AUDIO305431_PLAYLIST_EXPANDED.equals(action)) {
                restoreLockByComparison = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio305431_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateModeIcons();
                    if (restoreLockByComparison) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (ACTION_AUDIO305431_PLAYLIST_SAVED.equals(action)) {
            } else if (ACTION_AUDIO_PLAYLISTMANAGER_ERROR.equals(action)) {
                String statusName =
                        intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                if (statusName != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
