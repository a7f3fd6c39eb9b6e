/*
 * Shows one playlist of audio tracks, lets the user play it through a bound AudioService and keep
 * copies through a bound AudioCacheService. onCreate obtains the playlist in one of two ways: it
 * builds it from resource arrays, or it asks the Audio305594_PlaylistManager service to load or
 * expand it. The manager's answer comes back as a broadcast. onStart binds both services and
 * registers receivers. From then on, the player's broadcasts drive the seek bar, title, buttons
 * and blinking time text, and the manager's broadcasts swap in a new playlist. The playlist,
 * audioService and audioCacheService fields are shared by every handler and are null until loaded
 * or bound. onStop undoes the binds and registrations in reverse order. Shuffle and repeat choices
 * live in a named SharedPreferences file, and the playlist, the service and the icons are all set
 * from it.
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

import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioService.PlaybackState;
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
 * Handles its own control buttons, playlist row taps and row context menus. Each path ends in one
 * of three ways: a change of the local playlist cursor, an intent or call to AudioService or
 * AudioCacheService, or a permission request that later resumes through setAsSound.
 */
public class Audio305594 extends AndromoActivity implements View.OnClickListener, ItemClickListener, OnTrackContextMenuListener {
    private static boolean sFirstLaunch = true;
    /**
     * One checker shared by all instances. isParentReachable asks it whether the parent screen
     * with the key "material" can be reached from this one.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * The metadata fetch that onPrepareDialog starts for dialog 3. Cancelling the progress dialog
     * cancels and clears it, as does onDestroy. showTrackInfo also clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set from the moment showTrackInfo opens dialog 2 until its OK button or a cancel clears it.
     * It is saved across recreation, where it also makes onCreate send a playlist load with max
     * age 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view. It is reset to 0 for each new dialog,
     * captured in onSaveInstanceState while the dialog shows, and reapplied by onPrepareDialog
     * after layout.
     */
    int trackInfoScrollY;
    /**
     * These six texts are what dialog 2 displays. showTrackInfo fills them and onPrepareDialog
     * reads them. They round-trip through the saved instance state, so a rotated screen can redraw
     * the same dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 means not resolved yet. onCreate resolves it once through ColorResolver, and the share
     * entry passes it back to ColorResolver when a description comes out empty.
     */
    int fallbackLabelRes = -1;
    /**
     * Uri of the last live stream whose info came back without metadata. isUnseenHtml compares
     * against it so that stream is not queried again. Being volatile, each write is visible to any
     * thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. onContextItemSelected sets it before showDialog(3),
     * and onPrepareDialog reads it to choose the fetch. It is parcelled under "GettingTrackInfo"
     * so a recreated screen still has it.
     */
    AudioItem pendingTrackItem;
    /**
     * Last text passed to setTrackTitle. It is saved and restored with the instance state, and
     * compared with the no_track string when the player stops or sends new text.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set together with pendingTrackIndex while a ringtone, notification or alarm request waits
     * for a permission. -1 in either field means nothing is pending. The paths that finish or
     * abandon the request reset both.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Read from PodcastPreferences in onStart. The intents built in this screen still send player
     * type 0.
     */
    private PlayerType playerType;
    private Toast toast;
    /**
     * Tint for active controls and for the on state of shuffle and repeat. inactiveColor tints
     * their off state. Both start at the same constant and are replaced by applyToolbarColor.
     */
    private int accentColor;
    private int inactiveColor;
    /**
     * Set when the refresh spinner is asked for before the options menu exists.
     * onCreateOptionsMenu then starts it, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu. It is set only for a playlist that the
     * manager service loads or expands.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the manager service and its JSON file rather than straight
     * from the resource arrays. It drives loading in onCreate, saving in onStop and the ad refresh
     * in onRestart.
     */
    private boolean playlistExpandable;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareAsActionEnabled;
    /**
     * Current phase of the blinking time text. Each blinker tick applies it and then inverts it.
     */
    private boolean blinkVisible;
    /**
     * serviceBound is set by the connection callback, and serviceBindRequested as soon as
     * bindService is called. Checking both prevents a second bind while the first is pending, and
     * onStop unbinds if either is set.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Created with the activity, so posted runnables run on the thread that built the screen. It
     * is used to move dialog changes out of the callbacks that trigger them.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    private CacheStateSyncTask cacheSyncTask;
    private View trackInfoView;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Same pair of flags as for the player service, applied to the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Cleared whenever the cache service disconnects.
     */
    private CacheLoader pendingCacheRequest;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingInstance;
    /**
     * Screen rotation read in onCreate. It stays -1 until a display is found.
     */
    private int displayRotation;
    private int toolbarColor;
    /**
     * True only when the activity starts without saved state. Two places consume it:
     * playerConnection.onServiceConnected and refreshPlaylistView. Whichever runs first with both
     * a playlist and a service applies its own autoplay rule and clears the flag, so a rotation
     * does not restart playback.
     */
    private boolean refreshOnResume;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;

    /**
     * Sets defaults before onCreate runs: no pending permission request, streaming player type,
     * all context menu actions enabled, and no known display rotation.
     */
    public Audio305594() {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.inactiveColor = -536870913;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareAsActionEnabled = true;
        blinkVisible = false;
        displayRotation = -1;
    }

    /**
     * Receives the player service once it is bound. On connect it reconciles the two playlists,
     * starts blinking if playback is paused, and refreshes the shuffle and repeat icons from the
     * saved preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder hands over the service instance through serviceReference. The rest of the
            // screen reaches the service only through this field.
            Audio305594.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The seek bar's state depends on the service, so it is refreshed as soon as the
            // service is known.
            updateSeekBar();
            if (audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Three outcomes. A service with no tracks receives this screen's playlist without
            // starting it. A service that already holds an equal playlist keeps its own object,
            // and this screen adopts it so both share the current index and state. A service
            // holding a different list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio305594.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (Audio305594.this.playlist.isSameAs(playlist)) {
                    // Adopting the service's instance keeps the row highlight in step with the
                    // track the service moves to.
                    Audio305594.this.playlist = playlist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // On the first bind after a fresh launch, this starts track 0 whatever the branch
                // above decided. It then clears the flag so later rebinds do not restart playback.
                // A service playing or paused on this same playlist is left alone.
                if (refreshOnResume) {
                    if (audioService.isStopped() || !Audio305594.this.playlist.isSameAs(audioService.getPlaylist())) {
                        Audio305594.this.playTrackAt(0);
                    }
                    refreshOnResume = false;
                }
            }
            // The icons follow the stored preferences, not either playlist object.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service and switches it to this screen's cache file. On disconnect all cache
     * references are cleared, so later download and delete requests fall back to intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Each audio screen keeps its own cache index file, so the service is switched every
            // time this screen binds.
            audioCacheService.switchCache("Audio305594_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingCacheRequest = null;
            audioCacheService = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible to mark paused playback.
     * The blinker is started on pause and stopped by onDestroy and by stopBlinking, which also
     * leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            boolean z = false;
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Inverts the phase so the next tick does the opposite.
                blinkVisible = !blinkVisible ? true : z;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * playing, so the loop ends on its own after a pause or stop; updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio305594.this.audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Intro", artist "Band", no album, year
     * "2001" and a web uri give "Intro (Band, 2001)" plus a space and the uri, wrapped in the
     * listening_to string. An item without a title uses only its uri. A null item gives
     * listening_to with an empty argument.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            } else {
                text = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are joined with ", " in the order artist, album, year, skipping empty
                // ones. The bracket therefore never starts with a comma, and it is omitted when
                // all three are empty.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // The uri is added only for items that report a url, after a space when text is
                // already present.
                if (audioItem.hasUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play, pause and stop need the bound service and do nothing without
     * it. Previous and next fall back to moving the local cursor when the service holds another
     * list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Handing the playlist over first makes the track index below refer to this
                    // screen's list. The index is the playlist's current position, or 0 without a
                    // playlist, so play resumes at the highlighted row rather than the first one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist only checks that the service holds this list. If it does, the
                // service moves to the other track. Otherwise only the local cursor moves, and the
                // rows redraw so the highlight follows, without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap turns it off; SEQUENTIAL
                // turns it on.
                if (loadShuffleMode() != ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                } else {
                    applyShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with each step showing
                // its own toast.
                RepeatMode loadRepeatMode = loadRepeatMode();
                RepeatMode repeatMode;
                switch (loadRepeatMode) {
                    case OFF:
                        applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        applyRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        applyRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Negative indexes are ignored, so a row without a valid position cannot start playback.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries its action as the group id and the track index as the item id, and
     * onContextItemSelected decodes both. The track info entry appears only when the item exists.
     * The ringtone entry appears only on a device with a phone radio. An invalid index builds no
     * menu at all.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305594_activity_title);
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
        // Class names of the screens that may act as parent, read from a resource array.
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
     * Request 50 is the system write-settings page opened by requestWriteSettings. If the
     * permission is now granted and a request is still pending, the flow moves on to the storage
     * permission step; otherwise the pending pair is dropped. Every request code also reaches the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingRequestCode == -1 || pendingTrackIndex == -1)) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decodes the group id as the action and the item id as the track index. Each handled group
     * returns true even when a precondition fails and nothing happens. Unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Items without a track index are left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent;
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound. The write-settings
            // permission is needed first, then storage access. The chain runs
            // requestWriteSettings, onActivityResult, requestStoragePermission,
            // onRequestPermissionsResult and finally setAsSound, carrying the group and index in
            // the pending fields.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                        break;
                    } else {
                        requestWriteSettings(1, itemId);
                        break;
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                        break;
                    } else {
                        requestWriteSettings(2, itemId);
                        break;
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                        break;
                    } else {
                        requestWriteSettings(3, itemId);
                        break;
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    // A plain-text SEND intent is built only when the item is found. A missing
                    // playlist or item shows an error toast and sends nothing.
                    intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String describeTrack = describeTrack(item);
                            // Falls back to a label resolved from fallbackLabelRes when the
                            // description text is empty.
                            if (describeTrack.length() == 0) {
                                describeTrack = getString(R.string.listening_to, new Object[]{ColorResolver.resolve(this, fallbackLabelRes)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", describeTrack);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            case 6:
                // Stores the item and opens the progress dialog. onPrepareDialog for id 3 starts
                // the actual fetch, and showTrackInfo removes the progress dialog and opens dialog
                // 2.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.pendingTrackItem = item;
                        showDialog(3);
                        break;
                    }
                }
                break;
            case 11:
                // Downloads the item into the cache and asks for playback once it is done. A bound
                // service is called directly; otherwise the same request goes to the service as a
                // DOWNLOAD intent. Live streams and items that cannot be cached are skipped.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(item.uri, false, true);
                        } else {
                            // The intent carries the same uri, and the autoplay flag that the
                            // direct call passes as its third argument.
                            intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                }
                break;
            case 12:
                // Same as group 11, but the download does not start playback afterwards.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(item.uri, false, false);
                        } else {
                            intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        break;
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service. This group has no intent
                // fallback.
                if (!(playlist == null || audioCacheService == null)) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        break;
                    }
                }
                break;
            case 14:
                // Both groups start playback of the chosen row.
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pauses only when the service holds this list and the row is its current track. A
                // pause entry on any other row does nothing.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        break;
                    }
                }
                break;
            case 17:
                // Stops under the same condition as group 16.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        break;
                    }
                }
                break;
            case 18:
                // When the row is the service's current track, playback seeks back to 0. In either
                // case, a bound cache service has the item's recorded size set to 0. The rows
                // redraw only if something changed. A non-current row with no bound cache service
                // changes nothing.
                if (audioService != null && playlist != null) {
                    int changed;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        changed = 1;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        changed = 1;
                    } else {
                        changed = 0;
                    }
                    if (changed != 0) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy, directly through a bound service or by a DELETE intent
                // otherwise.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.uri);
                            break;
                        }
                        intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Inflates the controls, wires the buttons and restores state. It then obtains the playlist in
     * one of three ways: wait for a load or expansion the manager service is already running, send
     * the manager a LOAD for the saved JSON file, or build the list straight from the resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305594_activity_title);
        boolean restoringTrackInfo = false;
        // The controls layout is swapped into the stub. If inflation returns nothing, the stub is
        // hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if they are not already cached.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Changes to the rows do not resize the list view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (fallbackLabelRes == -1) {
            fallbackLabelRes = ColorResolver.resolve(this);
        }
        // Restores everything onSaveInstanceState wrote. The keys must match those written there,
        // including "LastBad7Html".
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // restoringTrackInfo marks that a track-info fetch or dialog was active. This changes the playlist max
            // age below.
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            restoringTrackInfo |= this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Putting the saved title back keeps the text the player last reported on screen
            // across rotation.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // A spinner that was pending or running before recreation is restarted by
            // onCreateOptionsMenu once the menu exists.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.refreshOnResume = savedInstanceState == null;
        // If the manager service is already loading or expanding, no second request is sent, and
        // its broadcast delivers the playlist. A fresh start still computes whether the list is
        // expandable, so the refresh action is shown.
        if (Audio305594_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305594_track_types, R.array.Audio305594_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio305594_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // Expandable playlists go through the manager service. PlaylistManagerReceiver handles
            // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305594_track_types, R.array.Audio305594_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000) and is sent as the allowed age of
                // the saved file. While track info was showing or being fetched, 0 is sent
                // instead.
                long maxAge = (this.showingTrackInfo || restoringTrackInfo) ? 0 : 86400000;
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305594.PlaylistManager.action.LOAD", null, this, Audio305594_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305594_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // Non-expandable playlists are built at once from the four resource arrays and
                // take the saved shuffle and repeat modes.
                PlaylistExpander playlistExpander = new PlaylistExpander(this);
                playlistExpander.playlistId = "Audio305594/playlist_788346_504518_305594";
                PlaylistExpander tracks = playlistExpander.addTracks(this, R.array.Audio305594_track_files, R.array.Audio305594_track_titles, R.array.Audio305594_track_descriptions, R.array.Audio305594_track_types);
                tracks.source = PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = loadShuffleMode();
                tracks.repeatMode = loadRepeatMode();
                tracks.ownerClassName = getClass().getName();
                // Building here means the list exists before the player connects, so
                // onServiceConnected can hand it over.
                this.playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        // The volume keys change playback volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        // A missing default display leaves displayRotation at -1.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 means there is no swatch colour yet, so the toolbar theme supplies the colours.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows the collected track info, and dialog 3 is the indeterminate progress shown
     * while it is fetched. Both are created once per activity, then refilled by onPrepareDialog on
     * each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio305594.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the fetch and removes the dialog, so the next request
                // builds it fresh. Without a running task, the cancel leaves the state as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio305594.this.trackInfoTask != null) {
                            Audio305594.this.trackInfoTask.cancel(true);
                            Audio305594.this.trackInfoTask = null;
                            Audio305594.this.pendingTrackItem = null;
                            Audio305594.this.removeDialog(3);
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
     * Builds the toolbar menu. Share is pinned as an action or removed, and refresh is kept only
     * for expandable playlists. A spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsActionEnabled) {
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
        if (needRefreshAction) {
            // The item is kept so the spinner can be expanded and collapsed on it later.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the three-argument form of the base activity, passing the already inflated
        // menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops work tied to this instance: the info fetch, the pending info item and the blinker. The
     * service reference is dropped; the unbind itself happens in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        this.audioService = null;
    }

    /**
     * Handled items return true. The shuffle entries return false after applying the mode, as do
     * unknown ids, so the superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean onOptionsItemSelected;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                onOptionsItemSelected = true;
                break;
            case R.id.refresh:
                // Saves the scroll position and player state first, then asks the manager service
                // to rebuild the playlist.
                savePlaybackState();
                startPlaylistExpansion();
                getEventName();
                getActivityTitleForAnalytics();
                onOptionsItemSelected = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                    onOptionsItemSelected = true;
                    break;
                }
                onOptionsItemSelected = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.OFF, null);
                    onOptionsItemSelected = true;
                    break;
                }
                onOptionsItemSelected = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                    onOptionsItemSelected = true;
                    break;
                }
                onOptionsItemSelected = false;
                break;
            case R.id.share:
                // Share text has three sources in order. First, the service's now-playing text
                // plus its item's url. Second, the description of the local current item. Third,
                // the activity title. Example: now-playing "Intro" with a url item gives
                // listening_to("Intro"), a space and the url.
                String shareText;
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        shareText = describeTrack(this.playlist.getCurrentItem());
                    } else {
                        shareText = "";
                    }
                } else {
                    String name = this.audioService.getNowPlayingText();
                    // Empty text or the no_track placeholder is not shared as a title.
                    if (name == null || name.length() <= 0 || name.equals(getString(R.string.no_track))) {
                        shareText = "";
                    } else {
                        shareText = getString(R.string.listening_to, new Object[]{name});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                // The activity title is used when nothing else was found.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{this.getString(R.string.Audio305594_activity_title)});
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                onOptionsItemSelected = true;
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
                onOptionsItemSelected = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(ShuffleMode.SHUFFLE, null);
                onOptionsItemSelected = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                onOptionsItemSelected = true;
                break;
            default:
                onOptionsItemSelected = false;
                break;
        }
        if (onOptionsItemSelected || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Persists the scroll position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, refills the fields from the stored info texts. For dialog 3, starts the fetch
     * for pendingTrackItem. Each fetch is built with a listener that is given this screen and the
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View findViewById;
        View findViewById2;
        TextView textView;
        View findViewById3;
        View findViewById4;
        TextView textView2;
        View findViewById5;
        View findViewById6;
        TextView textView3;
        View findViewById7;
        View findViewById8;
        TextView textView4;
        super.onPrepareDialog(id, dialog);
        // The fields are filled only while showingTrackInfo is set and the dialog view exists.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView5 != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView5.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView5.setText(this.trackInfoTitle);
                    }
                }
                // Artist, album, year, stream status and description each have a heading, a
                // divider and a text view. All three are hidden together when the value is empty,
                // so no empty heading is left behind.
                findViewById = this.trackInfoView.findViewById(R.id.artist_heading);
                findViewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.VISIBLE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                findViewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                findViewById4 = this.trackInfoView.findViewById(R.id.album_line);
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(View.GONE);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(View.VISIBLE);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoAlbum);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                findViewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                findViewById6 = this.trackInfoView.findViewById(R.id.year_line);
                textView3 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(View.GONE);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(View.VISIBLE);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoYear);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                findViewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                findViewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView4 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(View.GONE);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(View.VISIBLE);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoShoutcast);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                final View findViewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                findViewById2 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (findViewById9 != null) {
                        findViewById9.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById9 != null) {
                        findViewById9.setVisibility(View.VISIBLE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the dialog has laid out the new
                        // text.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
        } else if (id == 3) {
            // Chooses the fetch by item type. A live stream is queried as a stream unless its uri
            // already came back empty once, in which case empty metadata is shown at once. Other
            // items are read from the app's assets or fetched remotely.
            AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                String url;
                if (audioItem.type.isLiveStream()) {
                    if (isUnseenHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        final AudioItem audioItem2 = audioItem;
                        this.trackInfoTask = new StreamTrackInfoTask(new Audio305594TrackCallback(this, audioItem2));
                        ((StreamTrackInfoTask) this.trackInfoTask).execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = audioItem;
                    final AudioItem audioItem3 = audioItem;
                    TrackInfoListener trackInfoListener = new Audio305594TrackInfoListener(this, audioItem3);
                    if (audioItem.isAsset()) {
                        String folder;
                        // Asset uris are relative to the playlist folder. Folder "audio" and uri
                        // "one.mp3" open "audio/one.mp3"; an empty or null folder uses the uri
                        // alone.
                        this.trackInfoTask = new AssetTrackInfoTask(trackInfoListener);
                        url = audioItem.uri;
                        folder = this.playlist != null ? this.playlist.folder : null;
                        if (!(folder == null || "".equals(folder))) {
                            url = folder + "/" + url;
                        }
                        try {
                            ((AssetTrackInfoTask) this.trackInfoTask).execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is dropped and the dialog
                            // shows the item's own text. The post defers this until
                            // onPrepareDialog has returned.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                final AudioItem audioItem4 = audioItem;
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio305594.this.showTrackInfo(audioItem4, TrackMetadata.empty());
                                    }
                                });
                                return;
                            }
                            return;
                        }
                    }
                    // Tracks that are neither live nor assets go to RemoteTrackInfoTask with their
                    // url.
                    this.trackInfoTask = new RemoteTrackInfoTask(trackInfoListener);
                    ((RemoteTrackInfoTask) this.trackInfoTask).execute(new String[]{audioItem.uri});
                }
            } else if (this.handler != null) {
                // With nothing to fetch, the progress dialog is removed through a posted runnable
                // after this prepare call returns.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu opens, checks the radio entries that match the saved shuffle and repeat
     * modes. A menu without a repeat submenu skips that part.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (!(findItem == null || findItem.getSubMenu() == null)) {
            subMenu = findItem.getSubMenu();
            // SEQUENTIAL checks the off entry; every other mode checks the on entry.
            MenuItem checkedShuffleItem = subMenu.findItem(loadShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedShuffleItem != null) {
                checkedShuffleItem.setChecked(true);
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem == null || findItem.getSubMenu() == null) {
            return super.onPrepareOptionsMenu(menu);
        }
        subMenu = findItem.getSubMenu();
        int checkedRepeatId;
        switch (loadRepeatMode()) {
            case OFF:
                checkedRepeatId = R.id.repeat_mode_off;
                break;
            case ONE_TRACK:
                checkedRepeatId = R.id.repeat_mode_single;
                break;
            case ALL_TRACKS:
                checkedRepeatId = R.id.repeat_mode_all;
                break;
            default:
                checkedRepeatId = R.id.repeat_mode_off;
                break;
        }
        MenuItem checkedRepeatItem = subMenu.findItem(checkedRepeatId);
        if (checkedRepeatItem != null) {
            checkedRepeatItem.setChecked(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array counts as a denial.
                // Request codes 1, 2 and 3 are the menu groups, and they map to sound
                // types 1, 2 and 4, the only values getSoundTypeName accepts. pendingTrackIndex
                // holds the track index taken from the context menu item id, which setAsSound
                // reads as its position.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared on every path, including codes the superclass handles.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Ads are refreshed on return only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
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

    /**
     * Records that a configuration change is keeping an instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value onCreate restores. The scroll position is read from the live dialog only
     * while it shows. Otherwise no scroll value is written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

    /**
     * Binds the player and cache services and registers the three receivers. The flags and null
     * checks mean that a second onStart without an onStop in between binds and registers nothing
     * new.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Player broadcasts cover state, now-playing text, position, track change and errors.
        // AudioServiceReceiver handles them only while the service holds this screen's list.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        // Playlist manager results for this screen's playlist, handled by PlaylistManagerReceiver.
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305594.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305594.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305594.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Brings the seek bar up to date with any service that is already bound.
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves the playlist file unless the manager is saving or expanding it,
     * cancels cache syncing, unbinds both services and unregisters the receivers. The title and
     * seek bar views are dropped so they are looked up again, and the spinner is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio305594_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind that was requested but has not connected yet still has to be unbound, so either
        // flag triggers the unbind.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound || this.cacheBindRequested) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            // Without the cache service, download and delete requests go out as intents until the
            // next bind.
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means the swatch gave no primary colour, so the control bar keeps its background.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows dialog 2 for an item, with the metadata given, or with TrackMetadata.empty() when
     * there is none. The fetch state is cleared at once. The dialog work is posted to the handler
     * so it runs on the screen's thread after the calling code returns.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.pendingTrackItem = null;
        this.trackInfoTask = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio305594.this.removeDialog(3);
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        Audio305594.this.trackInfoTitle = item.title;
                        Audio305594.this.trackInfoShoutcast = "";
                    } else {
                        StringBuilder stringBuilder;
                        // For a stream with a song title, the title becomes the item title, a
                        // blank line and the song: "Radio", an empty line, then "Song". The stream
                        // section lists online status, current and unique listeners, peak, maximum
                        // and bitrate, one per line.
                        String line = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            stringBuilder = new StringBuilder();
                            stringBuilder.append(item.title);
                            stringBuilder.append(line);
                            stringBuilder.append(line);
                            stringBuilder.append(metadata.getSongTitle());
                            Audio305594.this.trackInfoTitle = stringBuilder.toString();
                        } else {
                            Audio305594.this.trackInfoTitle = item.title;
                        }
                        Audio305594 activity = Audio305594.this;
                        StringBuilder shoutcastBuilder = new StringBuilder();
                        // Status 0 reads as offline; any other value reads as online.
                        shoutcastBuilder.append(metadata.status != 0 ? Audio305594.this.getString(R.string.metadata_status_online) : Audio305594.this.getString(R.string.metadata_status_offline));
                        shoutcastBuilder.append(line);
                        shoutcastBuilder.append(Audio305594.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}));
                        shoutcastBuilder.append(line);
                        shoutcastBuilder.append(Audio305594.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}));
                        shoutcastBuilder.append(line);
                        shoutcastBuilder.append(Audio305594.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}));
                        shoutcastBuilder.append(line);
                        shoutcastBuilder.append(Audio305594.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)}));
                        activity.trackInfoShoutcast = shoutcastBuilder.toString();
                    }
                    // Artist, album and year are cleared, so their sections stay hidden in info
                    // shown here.
                    Audio305594.this.trackInfoArtist = "";
                    Audio305594.this.trackInfoAlbum = "";
                    Audio305594.this.trackInfoYear = "";
                    Audio305594.this.trackInfoDescription = item.description;
                    // Each new dialog opens at the top and marks itself as showing, which
                    // onSaveInstanceState and onPrepareDialog read.
                    Audio305594.this.trackInfoScrollY = 0;
                    Audio305594.this.showingTrackInfo = true;
                    Audio305594.this.showDialog(2);
                    // An empty result for a uri not yet recorded stores that uri, so the next
                    // request for the same stream skips the fetch in onPrepareDialog.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && Audio305594.this.isUnseenHtml(item.uri)) {
                        Audio305594.this.lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes set the shuffle icon in the inactive colour. SHUFFLE keeps the
     * current icon and tints it with the accent colour.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
     * icon, stores the choice and toasts the message if there is one. The service's list is
     * reshuffled only when it does not already share this list's order, so the same object
     * shuffled just above is not shuffled twice.
     */
    private void applyShuffleMode(ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // loadShuffleMode reads PLAYLIST_MODE from this named preferences file. commit writes
        // synchronously, before the toast.
        SharedPreferences gAActivitySharedPreferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (gAActivitySharedPreferences != null) {
            SharedPreferences.Editor edit = gAActivitySharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon and
     * differ only in tint: accent for all, inactive for off.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Unlike shuffle, repeat is set on the service object itself, not on its playlist. The mode is
     * stored under REPEAT_MODE for loadRepeatMode.
     */
    private void applyRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences gAActivitySharedPreferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (gAActivitySharedPreferences != null) {
            SharedPreferences.Editor edit = gAActivitySharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button argument. A
     * back-press cancel goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Stores the pending pair first, because the permission result arrives later in
     * onRequestPermissionsResult. If the permission is already granted, setAsSound runs at once
     * and the pair is cleared. Otherwise a rationale dialog is shown when the system asks for one,
     * or the permission is requested directly.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Any other button, or
                                // cancelling, drops the pending request.
                                ActivityCompat.requestPermissions(Audio305594.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The group type doubles as the request code, and onRequestPermissionsResult maps it
            // back to a sound type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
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
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Shows an explanation, then opens the system page that grants write-settings to this package.
     * The result comes back to onActivityResult as request 50. Declining or cancelling clears the
     * pending pair.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri names this app, so the settings page opens on its own
                        // entry.
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        Audio305594.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * holds this screen's list, so a service busy with another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty url and an existing file at the path the
     * service gives for that url.
     */
    private boolean cachedFileExists(String url) {
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getFilePath(url)).exists();
    }

    /**
     * A null uri counts as seen. A live stream with a null uri therefore goes straight to empty
     * metadata in onPrepareDialog.
     */
    private boolean isUnseenHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    // Points the service at the newly loaded playlist, carrying over the track that is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is bound. A service with no list simply receives the new
        // one. If its list matches this screen's current list, the new list takes over its
        // playback state; in the receivers that is already the new one. Otherwise the handover
        // happens only when the service's list equals the new one, after the new list's cursor is
        // moved to the track being played. Any other list is left alone.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item being
                    // played. Otherwise the item is searched for in the new list, first as an item
                    // and then by uri. If both return -1, the new list's cursor stays where it
                    // was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // The new list takes over the service's playback state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * After stopping, the time text is forced visible, since the blinker may have stopped in its
     * hidden phase.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rewinds the bar and the label to zero, looking the bar up again if onStop dropped it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Takes the accent colour from the swatch, or for -1 from the primary colour of the toolbar
     * theme. The inactive colour is derived from the theme's secondary colour. Play, pause,
     * previous, next, the title and both times get the accent. Shuffle and repeat get the inactive
     * colour until their icons are updated.
     */
    private void applyToolbarColor(int newColorFromSwatch) {
        if (newColorFromSwatch == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
            }
        } else {
            this.accentColor = newColorFromSwatch;
        }
        // Without a toolbar theme, the inactive colour equals the accent.
        this.inactiveColor = this.accentColor;
        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), this.accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView2 = (ImageView) findViewById(R.id.prev);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView2 = (ImageView) findViewById(R.id.next);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView2 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView2 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Requires mounted external storage and a playlist. Live streams are refused. A ringtone (type
     * 1) is refused on devices without a phone radio, but notification and alarm sounds are still
     * allowed there. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setAsSound(int position, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                // An index outside the list gives no item and shows the selection error toast.
                AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (audioItem != null) {
                    Intent intent;
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                    } else if (hasCellularRadio() || soundType != 1) {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the cursor, then asks the service to play the row. The item comes from the adapter, so
     * nothing plays before the adapter exists. The title view is dropped so updateSeekBar takes
     * the new now-playing text. If the service is not bound yet, the same intent is used to bind
     * it.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", position);
            startService(intent);
            this.trackTitleView = null;
            if (this.serviceBound) {
                updateSeekBar();
                return;
            }
            this.serviceBindRequested = true;
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return new StringBuilder("Audio".toLowerCase()).append("_event").toString();
    }

    /**
     * Maps the RingtoneManager types 1, 2 and 4 to their display names. Any other value throws
     * IllegalArgumentException; type 7, for example, gives "Invalid type: 7".
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(new StringBuilder("Invalid type: ").append(soundType).toString());
        }
        return name;
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still has the
     * latest title.
     */
    private void setTrackTitle(String trackName) {
        this.statusText = trackName;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackName);
        }
    }

    /**
     * Seeds the manager with a playlist that carries this screen's id, modes and owner class but
     * no tracks. It then sends the four resource array ids, with saving after expansion requested.
     * The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void startPlaylistExpansion() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305594.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305594_PlaylistManager.class);
        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.playlistId = "Audio305594/playlist_788346_504518_305594";
        playlistExpander.source = PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio305594_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305594_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305594_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305594_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305594_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305594_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Attaches the adapter on first use and otherwise swaps the playlist into it. It then scrolls
     * to the row that savePlaybackState stored. On a fresh launch with a bound service, it may
     * also start track 0.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio305594));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // listIndex is written by savePlaybackState; without it, 0 keeps the list at the
                // top.
                int i = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(i);
                }
            }
            // Starts track 0 when the service is stopped, or paused on another list. Example:
            // paused on this same list, nothing restarts; paused on another screen's list, track 0
            // of this list plays. The flag is cleared either way.
            if (this.refreshOnResume && this.playlist != null && this.audioService != null) {
                boolean isSameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameAs)) {
                    playTrackAt(0);
                }
                this.refreshOnResume = false;
            }
        }
    }

    /**
     * Reads the saved repeat mode, with OFF when none is stored. valueOf throws for a stored name
     * that is not a RepeatMode constant. The fallbacks below are reached only if the preferences
     * object is null.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode valueOf;
        SharedPreferences gAActivitySharedPreferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (gAActivitySharedPreferences != null) {
            valueOf = RepeatMode.valueOf(gAActivitySharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        } else {
            valueOf = null;
        }
        if (valueOf == null) {
            if (this.playlist != null) {
                valueOf = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                valueOf = this.audioService.getRepeatMode();
            } else {
                valueOf = RepeatMode.OFF;
            }
        }
        return valueOf;
    }

    /**
     * Same scheme as loadRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode valueOf;
        SharedPreferences gAActivitySharedPreferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (gAActivitySharedPreferences != null) {
            valueOf = ShuffleMode.valueOf(gAActivitySharedPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        } else {
            valueOf = null;
        }
        if (valueOf == null) {
            if (this.playlist != null) {
                valueOf = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                valueOf = this.audioService.getShuffleMode();
            } else {
                valueOf = ShuffleMode.SEQUENTIAL;
            }
        }
        return valueOf;
    }

    /**
     * Stores the first fully visible row under listIndex in this activity's private preferences.
     * When a playlist exists, it also stores the playback state name and current index.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, and it is stored as 0. refreshPlaylistView reads
            // "listIndex" back.
            if (findFirstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list equal to this screen's, whether or not it is playing.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * Before Android 6.0 this permission is granted at install, so the check always passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing telephony service counts as having a
        // radio, so the ringtone entry only disappears when the device reports no phone type.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Shows the spinner as the refresh item's expanded action view. Before the menu exists the
     * request is remembered, and onCreateOptionsMenu starts it.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar on every call. With no service, or with another list in the service,
     * the bar is disabled and nothing else changes. Otherwise it sets the duration as maximum and
     * shows the position and total time. It then starts the once-a-second updater while playing,
     * attaches the drag listener and sets the play and pause buttons.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is fetched only when the title view has been dropped, for example by
                // playTrackAt or onStop.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPosition = this.audioService.getPosition();
                if (currentPosition != -1) {
                    this.seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // A duration of -1 shows 0:00 as the total.
                currentPosition = this.audioService.getDuration();
                if (currentPosition != -1) {
                    setTotalTime(TimeFormatter.format(currentPosition));
                } else {
                    setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener replaces the previous one on every call.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek the service, and only while it holds this list. The
                    // time label follows the drag either way once a service is bound.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The buttons follow the service's playing flag after every seek bar refresh.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The manager service takes the list from a static slot. The slot is filled before the SAVE
     * intent starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305594.PlaylistManager.action.SAVE", null, this, Audio305594_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305594_playlist.json");
        Audio305594_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED replace the screen's list
     * with the manager's, reapply the saved modes and hand the list to the service. NOT_LOADED
     * starts an expansion. ERROR stops the spinner only for an expansion failure, and SAVED
     * changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service is updated only if it is bound
                // and its list is empty or equal to the old one. updateService is false whenever
                // audioService is null, so the later calls through it run only with a bound
                // service.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio305594_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // From here on playlist is the new list, so syncServicePlaylist compares the
                    // service's list against it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // A freshly loaded list is written back to the file. The expanded branch skips
                    // this step, since its expansion request already asked for saving.
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service that holds this list restarts the blinking time.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpansion();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio305594_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops on EXPANDED even if no list was delivered.
                stopRefreshSpinner();
            } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305594.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS names a PlaylistStatus constant; valueOf throws on any other name.
                String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
     * Mirrors the player's broadcasts on screen. Every broadcast is ignored while the service
     * holds another screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // Preparing shows the new title, the pause button and a zeroed bar. Stopped
                    // clears the progress and the title. Playing refreshes the bar and restarts
                    // the updater. Paused shows play and starts blinking. The rows redraw after
                    // any state change.
                    switch (PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop, the title is blanked unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position defaults to 0 when the extra is missing.
                        int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Non-empty text that arrives while
                    // the service is stopped is blanked, unless the current title is unset or
                    // already no_track.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)
                        && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheStateSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because the background step reads the screen's playlist and
         * services through it.
         */
        Audio305594 activity;

        /**
         * Works through the rows off the main thread and checks for cancellation before each row.
         * Returns whether any cache entry was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled, the file check is skipped, so every complete entry is
                // marked incomplete. Example: caching disabled with three complete rows gives
                // three setItemComplete(false) calls.
                boolean storageReady = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With the service on another list, the comparison item is AudioItem.empty().
                    // The isCurrentPlaylist tests below keep that list's rows out of the
                    // current-item branch.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.complete && !(storageReady && activity.cachedFileExists(url))) {
                                    activity.audioCacheService.setItemComplete(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading when auto download is allowed.
                                // Entries still marked playing or streaming that are not the
                                // service's current track are set to STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry gets the live state: STREAMING or PLAYING
                            // while playing, PAUSED when paused. A stopped service leaves the
                            // entry as it is.
                            if (isCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the completeness check runs.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.containsItem(url) && activity.audioCacheService.getCacheItem(url).complete
                                    && !(storageReady && activity.cachedFileExists(url))) {
                                activity.audioCacheService.setItemComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
