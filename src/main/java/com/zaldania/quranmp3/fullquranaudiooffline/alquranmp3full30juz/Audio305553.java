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
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the transport and mode buttons and as the playlist adapter's
 * item-click and context-menu callback, which is why updateList passes this activity to the
 * adapter constructor three times.
 */
public class Audio305553
extends AndromoActivity
implements PlaylistAdapter.ItemClickListener,
PlaylistAdapter.OnTrackContextMenuListener,
View.OnClickListener {
    /**
     * Assigned from the binder in playerConnection and set to null only in onDestroy;
     * onServiceDisconnected and onStop leave the reference in place, so a non-null value alone
     * does not prove the service is still bound, and serviceBound is the flag to check for that.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, in onStart or playTrack, and cleared only in onStop; onStart
     * uses it to avoid a second bind, and onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBinding = false;
    private boolean initialLoad;
    /**
     * These flags gate the sound and share entries of the track context menu and the share action
     * in the toolbar; onContextItemSelected checks them again, so a disabled entry does nothing
     * even if it were selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Constructed together with the activity on the main thread, so runnables posted to it by the
     * track info code run on the UI thread, where dialogs and views may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * pendingType holds the request code of an unfinished sound request (1 ringtone, 2
     * notification, 3 alarm) and pendingPosition the track index; -1 in either means nothing is
     * pending. Both survive the confirm dialogs and the system settings screen, and the negative
     * and cancel paths of the dialogs and the permission result reset them to -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private static boolean initialized = true;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the colour theme is not resolved yet; onCreate fills it from ColorResolver before
     * it is used.
     */
    int colorTheme = -1;
    /**
     * Tint for the play, pause, previous and next buttons, the track title and both time labels.
     * applyColors replaces the starting value during onCreate and again when the toolbar swatch
     * arrives.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when they are off; applyColors first copies
     * activeColor into it and then turns it into the theme's secondary colour for that base.
     */
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * Replaced on every onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the cache service
     * binding it reads from.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs and kept null when no refresh action is needed; while it
     * is null, startRefreshAnimation only records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private boolean retainingInstance;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is showing; cleared by its OK button and by cancelling it,
     * and carried across recreation in the bundle.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description, read from the dialog's ScrollView when
     * saving state and applied again when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Item whose track info lookup is in progress: set when Track info is chosen, cleared when a
     * result is handled or the lookup is cancelled. It is saved as a parcelable, so a recreated
     * activity can tell that a lookup was running.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup; cancelled when the progress dialog is cancelled and when the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last item whose lookup produced no metadata. It is written in a runnable on the
     * handler and read when preparing the progress dialog; volatile makes a write on one thread
     * visible to reads on another. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The title, album, artist, year, stream statistics and description shown by the track info
     * dialog, filled by setTrackInfo and saved in the bundle so the dialog can be filled again
     * after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Name of the preferences file holding PLAYLIST_MODE for shuffle and REPEAT_MODE for repeat;
     * both values are enum names written with name() and read back with valueOf.
     */
    public static final String PLAYLIST_SETTINGS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity";
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * File that the playlist manager loads from, saves to and writes after expanding.
     */
    private static final String PLAYLIST_FILENAME = "Audio305553_playlist.json";
    /**
     * Used as the playlist id both for the list built directly from resources and for the shell
     * handed to the manager before expanding.
     */
    private static final String CACHE_DIR = "Audio305553/playlist_788346_504518_305553";
    private int lastRotation = -1;
    /**
     * Receives the AudioService from its binder and reconciles the service's playlist with the
     * local one as soon as the connection arrives.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The service instance is taken from the binder's serviceReference; the casts require
            // the binder to be a ServiceBinder holding an AudioService.
            Audio305553.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            Audio305553.this.serviceBound = true;
            // Refreshes the seek bar, time labels and buttons as soon as the service is known; the
            // bar stays disabled when the service holds another list.
            Audio305553.this.updateSeekBar();
            // A service that is already paused makes the current time blink at once, the same as a
            // Paused state broadcast would.
            if (Audio305553.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio305553.this.blinkTimer != null) {
                    Audio305553.this.blinkTimer.start();
                }
            }
            // Three cases: a service with no tracks gets the local playlist without autoplay; a
            // service that already holds the same list is kept, and its playlist object replaces
            // the local one so the adapter shows the service's current index and state; a service
            // holding another list is left alone here.
            if (Audio305553.this.playlist != null && Audio305553.this.audioService != null) {
                Playlist playlist = Audio305553.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Audio305553.this.audioService.setPlaylist(Audio305553.this.playlist);
                    Audio305553.this.audioService.startIndex = 0;
                    Audio305553.this.audioService.setAutoPlay(false);
                } else if (Audio305553.this.playlist.isSameAs(playlist)) {
                    // From here the activity and the service share one playlist object, so a
                    // change made through either reference is seen by both.
                    Audio305553.this.playlist = playlist;
                    Audio305553.this.audioService.startIndex = 0;
                    Audio305553.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio305553.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // initialLoad is true only for a creation without saved state. It is cleared after
                // the first play, so rotation or rebinding does not restart track 0. As in
                // updateList, a service playing or paused on this same playlist is left alone.
                if (Audio305553.this.initialLoad) {
                    // Unlike updateList, this check also switches a service that is playing a
                    // different list over to track 0 of this one.
                    if (Audio305553.this.audioService.isStopped() || !Audio305553.this.playlist.isSameAs(Audio305553.this.audioService.getPlaylist())) {
                        Audio305553.this.playTrack(0);
                    }
                    Audio305553.this.initialLoad = false;
                }
            }
            // The indicators show the persisted modes from PLAYLIST_SETTINGS, not whatever modes
            // the service's playlist carries.
            Audio305553.this.updateShuffleIndicator(Audio305553.this.getShuffleMode());
            Audio305553.this.updateRepeatIndicator(Audio305553.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            Audio305553.this.serviceBound = false;
        }
    };
    /**
     * Binds the cache service so it can be called directly and pointed at this screen's cache data
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            Audio305553.this.cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            Audio305553.this.cacheBound = true;
            // switchCache runs on each connection, so every bind of this screen selects its own
            // cache data file in the service.
            Audio305553.this.cacheService.switchCache("Audio305553_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // With cacheService null, the download, cancel and delete context menu actions fall
            // back to sending intents to AudioCacheService, or do nothing where no fallback
            // exists.
            Audio305553.this.cacheBound = false;
            Audio305553.this.cacheLoader = null;
            Audio305553.this.cacheService = null;
        }
    };
    /**
     * Toggles the current time between visible and invisible. Invisible keeps its space in
     * the layout, so the row does not jump while it blinks during a pause.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            if (Audio305553.this.currentTimeView != null) {
                if (Audio305553.this.blinkVisible) {
                    Audio305553.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio305553.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after each tick, so successive ticks alternate visible and
                // invisible; a tick that runs while blinkVisible is false hides the time.
                Audio305553.this.blinkVisible = !Audio305553.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. It reposts itself through the seek bar only
     * while isPlaying() still returns true, so pausing or stopping ends the chain, and
     * updateSeekBar, for instance through a Playing broadcast, starts it again.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audio305553.this.audioService != null) {
                if (Audio305553.this.seekBar != null) {
                    int position = Audio305553.this.audioService.getPosition();
                    // getPosition returns -1 when there is no position; the bar still receives
                    // that value and the label shows 0:00.
                    if (position != -1) {
                        Audio305553.this.seekBar.setProgress(position);
                        Audio305553.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio305553.this.seekBar.setProgress(position);
                        Audio305553.this.setCurrentTime("0:00");
                    }
                    if (Audio305553.this.audioService.isPlaying()) {
                        Audio305553.this.seekBar.postDelayed(Audio305553.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the event name "audio_event": "Audio" lower-cased is "audio", and "_event" is
     * appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void updateControls(boolean isPlaying) {
        // Pause shows and play hides only when the service is playing this activity's list. With
        // GONE only one of the two buttons takes up room.
        boolean showPause = isPlaying && this.isPlayingCurrentPlaylist();
        // Each button is looked up once and then cached; a null lookup result is tried again on
        // the next call.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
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
     * True only when the service is known, a local playlist exists and isSameAs accepts the
     * service's playlist. Play state is not checked, so a paused or stopped service on this list
     * also counts, which is why prev and next go to the service in those states too.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Group ids name the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * item ids carry the track position, which onContextItemSelected reads back with getItemId.
     * Nothing is added for a position the playlist rejects. Track info needs a non-null item,
     * while the sound and share entries depend on their enabled flags, and the ringtone entry also
     * on hasTelephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio305553_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A null uri is never new, and with lastBadHtml still null any non-null uri is new. Example:
     * lastBadHtml "x" and uri "x" give false, so that stream is not queried again.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the uri is null or empty; otherwise it asks the
     * service for the file path of that uri and checks that the file exists on disk.
     */
    private boolean cacheFileExists(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * From API 23 (M) changing system sounds needs the user to allow this app to modify system
     * settings, which Settings.System.canWrite reports; older versions have no such check here, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second stage of a sound request, reached once write-settings access is settled. It records
     * the request, then asks for WRITE_EXTERNAL_STORAGE if it is not granted, first through an
     * explanatory dialog when the system says a rationale is due; if it is already granted, the
     * sound is set at once and the pending state cleared. Example: request code 2 for position 5
     * with storage granted calls setAsSound(5, TYPE_NOTIFICATION).
     */
    private void setSoundWithPermission(int requestCode, int position) {
        this.pendingType = requestCode;
        this.pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any answer other than positive clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio305553.this.pendingType = -1;
                                Audio305553.this.pendingPosition = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Using pendingType as the request code lets
                                // onRequestPermissionsResult map the answer back to ringtone,
                                // notification or alarm.
                                ActivityCompat.requestPermissions(Audio305553.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio305553.this.pendingType);
                                break;
                            }
                            default: {
                                Audio305553.this.pendingType = -1;
                                Audio305553.this.pendingPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio305553.this.pendingType = -1;
                        Audio305553.this.pendingPosition = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt appears directly, and its answer arrives
                // in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // A request code other than 1, 2 or 3 sets nothing, but the pending state below is
            // still cleared.
            switch (requestCode) {
                case 1: {
                    this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingType = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * First stage when write-settings access is missing. After a confirm dialog it opens the
     * system screen where the user allows this package to modify settings, with request code 50;
     * onActivityResult checks canWriteSettings again and, if access was given, continues with
     * setSoundWithPermission using the stored pendingType and pendingPosition.
     */
    private void requestWriteSettings(int requestCode, int position) {
        this.pendingType = requestCode;
        this.pendingPosition = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio305553.this.pendingType = -1;
                        Audio305553.this.pendingPosition = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package data uri makes the settings screen open directly on this
                        // app's entry instead of the full app list.
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        Audio305553.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio305553.this.pendingType = -1;
                        Audio305553.this.pendingPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio305553.this.pendingType = -1;
                Audio305553.this.pendingPosition = -1;
            }
        });
    }

    /**
     * Routes the transport and mode buttons. Play, pause and stop go to the service as
     * startService intents built from the service's own action names and class. Prev and next go
     * to the service only when it holds this list; otherwise they move the local selection and
     * redraw the rows without starting playback. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play first hands the local list to the service, so pressing play while
                    // another list is loaded switches to this one at the locally selected index,
                    // or at 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio305553.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Example: with the service unbound or holding another list, pressing next here
                // only advances the local cursor with reason MANUAL and redraws; the choice takes
                // effect when play is pressed, since play sends the current local index.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts. TYPE_RINGTONE and
     * TYPE_NOTIFICATION return inside the switch, TYPE_ALARM leaves the switch and returns the
     * alarm label after it, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: 
        }
        return this.getString(R.string.alarm_sound);
    }

    /**
     * Fills the track info fields. When metadata is present and is not the object returned by
     * TrackMetadata.empty() (a reference comparison), a non-empty song title is appended after a
     * blank line and the stream statistics become five lines: online or offline (any nonzero
     * status counts as online), current and unique listeners, peak, maximum and bitrate. Otherwise
     * the item's own title is used and the statistics are empty. Artist, album and year are always
     * cleared, so those sections stay hidden, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            // The platform line separator, "\n" on Android, separates the title from the song
            // title and the statistics lines from each other.
            String property = System.getProperty("line.separator");
            if (trackMetadata.getSongTitle().length() > 0) {
                this.trackTitle = audioItem.title + property + property + trackMetadata.getSongTitle();
            } else {
                this.trackTitle = audioItem.title;
            }
            this.trackShoutcast = new StringBuilder()
                    .append(trackMetadata.status != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline))
                    .append(property)
                    .append(this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)}))
                    .append(property)
                    .append(this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackMetadata.peakListeners)}))
                    .append(property)
                    .append(this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackMetadata.maxListeners)}))
                    .append(property)
                    .append(this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackMetadata.bitrate)}))
                    .toString();
        } else {
            this.trackTitle = audioItem.title;
            this.trackShoutcast = "";
        }
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = audioItem.description;
    }

    /**
     * Completion point for a track info lookup. It clears the pending task and item at once, so a
     * state save after this no longer records a lookup in progress, then on the handler's thread
     * swaps the progress dialog for the info dialog. removeDialog(3) discards the managed progress
     * dialog, so the next request creates a fresh one through onCreateDialog.
     */
    void handleTrackResult(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio305553.this.removeDialog(3);
                    Audio305553.this.setTrackInfo(audioItem, trackMetadata);
                    // A newly fetched result always opens at the top; only a dialog restored after
                    // recreation uses a saved offset.
                    Audio305553.this.trackInfoScrollY = 0;
                    Audio305553.this.showingTrackInfo = true;
                    Audio305553.this.showDialog(2);
                    // An empty result for a uri not recorded yet is remembered, so opening Track
                    // info on the same live item again skips the remote query and shows empty
                    // metadata immediately.
                    if ((trackMetadata == null || trackMetadata == TrackMetadata.empty()) && Audio305553.this.isNewUri(audioItem.uri)) {
                        Audio305553.this.lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * PHONE_TYPE_NONE means the device has no phone radio, which hides the ringtone entry and
     * makes setAsSound refuse ringtones. A null TelephonyManager is treated as telephony being
     * present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view serves as the refresh animation. Before the options
     * menu exists, the request is kept in startProgressWhenReady, which onCreateOptionsMenu checks
     * and the instance bundle carries across recreation.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and drops any deferred start; called when expansion succeeds, when
     * the manager reports an expansion error, and in onStop.
     */
    void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The playlist reaches the manager through its static setter rather than through the intent,
     * which carries only the file name, so setCurrentPlaylist has to run before startService.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305553.PlaylistManager.action.SAVE", null, this, Audio305553_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio305553_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four track resource arrays. A shell
     * carrying the playlist id, source, current modes and owning class is published statically
     * first, the manager is told to save after expanding, and the result comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast for PlaylistManagerReceiver. The application context
     * keeps the intent independent of this activity instance.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305553.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio305553_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = CACHE_DIR;
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio305553_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305553_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305553_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305553_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305553_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter once and afterwards only swapping its
     * playlist, then scrolls to the row saveListPosition stored, or row 0 when none was stored.
     * The first-load autoplay here needs the service to be bound; if it is not yet, initialLoad
     * stays set and playerConnection handles it when the connection arrives.
     */
    private void updateList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio305553));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.initialLoad && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped OR (paused AND other list).
                // Example: a service paused on this list gives false || (true && false) = false,
                // so its position is kept; a service playing anything is never restarted here.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
                this.initialLoad = false;
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected when it is in the new list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match the outgoing local list, the new list is
                // accepted only if isSameAs links it to the service's list; otherwise the method
                // returns without handing anything over, so a service busy with an unrelated list
                // keeps it.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the service's current
                    // item; otherwise the current item is looked up in the new list with indexOf,
                    // then with indexOfUri, and stays -1 if neither finds it. Example: service
                    // index 4, the item at 4 is not the current one, and indexOf finds it at 6, so
                    // index 6 is selected; an index the new list rejects leaves its selection
                    // unchanged.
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
                // The service's playback state is copied into the new list whenever the service
                // already held a list, matched or not, so the list reports playing or paused for
                // the new instance.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Reached when the service had no list, when its list matched the outgoing local one,
            // or when it is the same as the new one; startIndex is reset to 0 as in the other
            // places that hand over a playlist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the active tint; SEQUENTIAL and any
     * other value reset the shuffle drawable and apply the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Applies the mode to both the local list and the service's list. After the local shuffle, the
     * service's list is shuffled only when its order differs from the local one, so a service
     * sharing the same object is not shuffled a second time. The choice is committed synchronously
     * to PLAYLIST_SETTINGS, and a toast appears only for a non-empty message; the options menu
     * passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist playlist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getSharedPreferences(PLAYLIST_SETTINGS, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable with the active tint; ALL_TRACKS uses the
     * plain repeat drawable with the active tint; OFF and any other value show the plain drawable
     * with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * The service receives the mode through its own setRepeatMode rather than through its
     * playlist, the local list gets it as a field, and the enum name is committed to
     * PLAYLIST_SETTINGS so getRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getSharedPreferences(PLAYLIST_SETTINGS, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The persisted preference wins: an absent key yields SEQUENTIAL's name, so the playlist,
     * service and default fallbacks below run only when getSharedPreferences returns null. valueOf
     * throws IllegalArgumentException if the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences(PLAYLIST_SETTINGS, MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order of sources as getShuffleMode, with OFF as the default name; a stored value that
     * is not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences(PLAYLIST_SETTINGS, MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * One click listener serves both buttons, so callers switch on the which argument; dismissing
     * with back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Writes to the activity's own preferences, separate from PLAYLIST_SETTINGS: the first fully
     * visible row, plus the playback state name and current index when a playlist exists.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is entirely visible, for
     * instance with an empty list, and that is stored as 0.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again on each call and enables it only when the service holds this
     * list. With a track loaded, the maximum becomes the duration, the position and duration
     * labels are filled (0:00 for -1) and the once-a-second updater starts if playing. The title
     * is fetched only when the title view is not cached, which playTrack and onStop arrange by
     * clearing it.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int time = this.audioService.getPosition();
                    if (time != -1) {
                        this.seekBar.setProgress(time);
                        this.setCurrentTime(TimeFormatter.format(time));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    time = this.audioService.getDuration();
                    if (time != -1) {
                        this.setTotalTime(TimeFormatter.format(time));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. A drag seeks only when the
                // service plays this list, but the current time label follows the drag in every
                // case; progress set from code arrives with fromUser false and is ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio305553.this.audioService != null) {
                            if (Audio305553.this.isPlayingCurrentPlaylist()) {
                                Audio305553.this.audioService.seekTo(progress);
                            }
                            Audio305553.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updateControls(this.audioService.isPlaying());
            }
        }
    }

    /**
     * One Toast is created on first use and reused, so rapid shuffle or repeat toggles reuse the
     * same toast with new text; null or empty messages show nothing.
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
     * -1 means derive from the theme: the toolbar theme's primary colour becomes the active tint,
     * and the previous value is kept when that theme attribute is absent. The inactive tint starts
     * as the active one and is then derived as the theme's secondary colour for that base.
     * Buttons, title and times take the active tint, and the shuffle and repeat indicators the
     * inactive one until their update methods repaint them.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.activeColor);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.prev)) != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.next)) != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.indicator_shuffle)) != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.indicator_repeat)) != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_total)) != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
     * is played through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            Audio305553.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Final stage of a sound request. It refuses with a toast when external storage is not
     * mounted, when there is no playlist or no item at the index, for live streams, and for
     * ringtones on devices without telephony. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type; its RINGTONE_SET and ERROR broadcasts go to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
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
    }

    /**
     * Builds share text from the title, details and address. Example: title "A", artist "B", no
     * album and year "2001" give "A (B, 2001)", and an item whose hasUrl() is true then gets a
     * space and its uri. A null or empty title falls back to the uri, or to an empty string,
     * before the listening_to format is applied.
     */
    private String getListeningText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                if (audioItem.hasUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return this.getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * statusText keeps the last text shown; it is saved across recreation and compared with the
     * no_track string to tell a real title from the placeholder.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The time views are looked up once and cached; onStop clears only the title view and seek
     * bar, so these stay cached for the activity's lifetime.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Selects the position locally, then takes the item from the adapter; with no adapter, no item
     * or no service nothing is sent. Otherwise it hands this list to the service without autoplay
     * and sends a play intent for the index. If the service is not bound, the same intent is also
     * used to bind, and the connection callback refreshes the bar; when bound, updateSeekBar runs
     * at once.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes the following updateSeekBar fetch the new
            // now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Request code 50 belongs to the write-settings screen opened by requestWriteSettings. The
     * result code is not consulted, only canWriteSettings: with access given and a request
     * pending, the flow resumes at the storage permission stage; without access the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingPosition != -1) {
                    this.setSoundWithPermission(this.pendingType, this.pendingPosition);
                }
            } else {
                this.pendingType = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Item ids are track positions and group ids select the action, so an id of -1 goes to the
     * superclass. Sound groups 1 to 3 do nothing while their feature flag is off and otherwise
     * pass through write-settings access first, then storage permission. Any recognised group
     * returns true even when its preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                case 1: {
                    if (!this.ringtoneEnabled) break;
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, position);
                        break;
                    }
                    this.requestWriteSettings(1, position);
                    break;
                }
                case 2: {
                    if (!this.notificationEnabled) break;
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, position);
                        break;
                    }
                    this.requestWriteSettings(2, position);
                    break;
                }
                case 3: {
                    if (!this.alarmEnabled) break;
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, position);
                        break;
                    }
                    this.requestWriteSettings(3, position);
                    break;
                }
                case 4: {
                    if (!this.shareEnabled) break;
                    Intent intent;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String text = this.getListeningText(audioItem);
                            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, new Object[]{ColorResolver.resolve(this, this.colorTheme)}) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                    break;
                }
                // Deletion goes straight to the bound cache service; when it is not bound, a
                // DELETE intent with the uri is started on the application context instead.
                case 19: {
                    if (this.playlist == null) break;
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(audioItem.uri);
                            break;
                        }
                        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                    }
                    break;
                }
                // For the track that is current in the service's copy of this list, the service
                // rewinds to 0 without autoplay. In that case, and for any other track while the
                // cache is bound, the cached size of the uri is set to 0 and the rows are redrawn;
                // with no cache service and another track nothing changes.
                case 18: {
                    if (this.audioService == null || this.playlist == null) break;
                    boolean changed;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getUri(position), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Stop, like pause below, acts only on the track that is current in the service's
                // copy of this list; for any other row it does nothing.
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 15: {
                    this.playTrack(position);
                    Audio305553.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 14: {
                    this.playTrack(position);
                    Audio305553.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Downloads are skipped for items that are not cacheable or are live streams. This
                // group passes false as the third downloadItem argument and AUTOPLAY false; the
                // next group passes true for both.
                case 12: {
                    if (this.playlist == null) break;
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) break;
                    if (this.cacheService != null) {
                        this.cacheService.downloadItem(audioItem.uri, false, false);
                        break;
                    }
                    Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                    this.startService(intent);
                    break;
                }
                case 11: {
                    if (this.playlist == null) break;
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) break;
                    if (this.cacheService != null) {
                        this.cacheService.downloadItem(audioItem.uri, false, true);
                    } else {
                        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                        this.startService(intent);
                    }
                    Audio305553.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Only remembers the item and shows the progress dialog; the lookup itself starts
                // in onPrepareDialog, which the activity runs each time showDialog displays a
                // managed dialog.
                case 6: {
                    if (this.playlist == null) break;
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem == null) break;
                    audioItem.type.isLiveStream();
                    this.trackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Wires the controls, then restores track info and menu state from the bundle or starts fresh.
     * When the manager is not already loading, an expandable track set is requested as a LOAD of
     * the saved file, while a fixed one is built synchronously from the four resource arrays and
     * shown through updateList. When a load is already running, its broadcast arrives later and
     * only the refresh state is restored here.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean restoringTrackInfo;
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio305553_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep their own id, R.id.music_controls, which
            // onToolbarSwatchReady looks up.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.next)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat)) != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip re-measuring itself on each update.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.colorTheme == -1) {
            this.colorTheme = ColorResolver.resolve(this);
        }
        // Every key read below must match the one onSaveInstanceState writes, including the
        // spelling of "LastBad7Html"; a restored statusText is put back on screen at once.
        if (bundle != null) {
            // restoringTrackInfo is true when the track info dialog was showing or a lookup was in
            // progress. Either one sets the load's maximum age to 0.
            restoringTrackInfo = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.initialLoad = bundle == null;
        if (!Audio305553_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track types and files arrays; an expandable list
            // is loaded by the manager and gets a refresh action in the menu.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305553_track_types, R.array.Audio305553_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist older than a day is reloaded, unless a track info dialog is being restored.
                long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                // Example: a fresh start sends 86,400,000 ms, one day; a restore while the info
                // dialog was open or a lookup was pending sends 0.
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305553.PlaylistManager.action.LOAD", null, this, Audio305553_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(intent);
            } else {
                // The fixed list gets the same playlist id, source, persisted modes and owner
                // class that expandPlaylist gives its shell.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = CACHE_DIR;
                Playlist.PlaylistExpander loadedExpander = playlistExpander.addTracks(this, R.array.Audio305553_track_files, R.array.Audio305553_track_titles, R.array.Audio305553_track_descriptions, R.array.Audio305553_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = this.getShuffleMode();
                loadedExpander.repeatMode = this.getRepeatMode();
                loadedExpander.ownerClassName = this.getClass().getName();
                this.playlist = loadedExpander.build();
                this.updateList();
            }
        } else {
            if (bundle == null) {
                // On a fresh start during a running load, expandability is computed again and the
                // refresh action requested whenever the list is expandable.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305553_track_types, R.array.Audio305553_track_files);
            }
            // If the running job is an expansion, the refresh animation is requested again,
            // deferred until the options menu exists.
            if (Audio305553_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys change playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // Theme-derived colours come first; onToolbarSwatchReady may replace them once the toolbar
        // colours are known.
        this.applyColors(-1);
    }

    /**
     * Builds the managed dialogs. Id 2 is the track info dialog, whose inflated view is kept in
     * trackInfoView for onPrepareDialog and for reading its scroll offset when saving state. Id 3
     * is an indeterminate progress dialog whose cancel stops a running lookup, clears its state
     * and removes the dialog so the next request creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later save records the dialog as
                // closed and onPrepareDialog stops filling the view.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio305553.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio305553.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio305553.this.trackInfoTask != null) {
                            Audio305553.this.trackInfoTask.cancel(true);
                            Audio305553.this.trackInfoTask = null;
                            Audio305553.this.trackInfoItem = null;
                            Audio305553.this.removeDialog(3);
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

    /**
     * The refresh item is kept only for expandable playlists, and a
     * deferred refresh animation starts once it is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the share action enabled the item is pinned to the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (this.shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without a refresh action the item is removed and refreshMenuItem set to null, so later
        // animation requests only set the deferred flag.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running lookup, stops the blink timer so its runnable stops toggling
     * currentTimeView, and drops the service reference that onServiceDisconnected and onStop keep.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        this.audioService = null;
    }

    /**
     * goto_current_track only shows the no_current_track toast. Refresh stores the scroll position
     * first so updateList can restore it once expansion finishes. The repeat choices need a
     * playlist and are reported unhandled without one. Stop sends the stop intent and counts as
     * handled even when there is no service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                Audio305553.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Prefers the service's now-playing text, unless it is the no_track placeholder, plus
            // the current item's uri when hasUrl is true; without a loaded track it uses the local
            // current item. If both give nothing, the activity title fills the listening_to text.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getListeningText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, new Object[]{this.getString(R.string.Audio305553_activity_title)}) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Scroll position and playback state are stored on each pause, so updateList can restore the
     * scroll the next time the list is shown.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Runs before each display of a managed dialog. For id 2 it fills the title, falling back to
     * track_has_no_title, and shows each of artist, album, year, stream statistics and description
     * with its heading and divider only when its text is non-empty, hiding all three otherwise.
     * For id 3 it starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View view = this.trackInfoView;
                TextView titleView = (TextView)view.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        titleView.setText(this.trackTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View heading = view.findViewById(R.id.artist_heading);
                View line = view.findViewById(R.id.artist_line);
                TextView textView = (TextView)view.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackArtist);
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
                heading = view.findViewById(R.id.album_heading);
                line = view.findViewById(R.id.album_line);
                textView = (TextView)view.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackAlbum);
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
                heading = view.findViewById(R.id.year_heading);
                line = view.findViewById(R.id.year_line);
                textView = (TextView)view.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackYear);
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
                heading = view.findViewById(R.id.shoutcast_heading);
                line = view.findViewById(R.id.shoutcast_line);
                textView = (TextView)view.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackShoutcast);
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
                heading = view.findViewById(R.id.description_heading);
                line = view.findViewById(R.id.description_line);
                textView = (TextView)view.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted because the new description has to be laid out
                        // before the ScrollView can reach the saved offset.
                        final ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio305553.this.trackInfoScrollY);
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
        } else if (id == 3) {
            AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // A live item is queried remotely only when its uri differs from lastBadHtml.
                // For the last failed uri, empty metadata is shown at once.
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewUri(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        Audio305553TrackCallback remoteTrackInfoListener = new Audio305553TrackCallback(this, audioItem);
                        StreamTrackInfoTask remoteTrackInfoTask = new StreamTrackInfoTask(remoteTrackInfoListener);
                        this.trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        this.handleTrackResult(audioItem, TrackMetadata.empty());
                    }
                } else {
                    // Non-live items are read by AssetTrackInfoTask for packaged assets and by
                    // RemoteTrackInfoTask otherwise; both report to an
                    // Audio305553TrackInfoListener built for the item.
                    this.trackInfoItem = audioItem;
                    TrackInfoListener fileTrackInfoListener = new Audio305553TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(fileTrackInfoListener);
                        this.trackInfoTask = assetTrackInfoTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "tracks" and uri "a.mp3" open "tracks/a.mp3", while a null or empty
                            // folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTrackInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        }
                        catch (IOException iOException) {
                            // When the asset cannot be opened, no task runs: the lookup state is
                            // cleared and Audio305553ShowTrackInfoRunnable is posted for the item
                            // instead.
                            iOException.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio305553ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask fileTrackInfoTask = new RemoteTrackInfoTask(fileTrackInfoListener);
                        this.trackInfoTask = fileTrackInfoTask;
                        fileTrackInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no remembered item there is nothing to look up, so
                // Audio305553TrackInfoFailureRunnable is posted.
                this.handler.post(new Audio305553TrackInfoFailureRunnable(this));
            }
        }
    }

    /**
     * Ticks the submenu entries that match the persisted modes; a repeat mode outside the three
     * known values ticks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission: a grant sets the sound for
     * pendingPosition, while a denial or an empty result array sets nothing. The pending state is
     * cleared afterwards for every request code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back under the same keys. trackInfoItem is written only
     * while a lookup is pending, which makes the recreated activity treat track info as being
     * restored. The dialog's scroll offset is read only while the dialog shows; otherwise the key
     * is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * serviceBinding keeps onStart from binding again while an earlier
     * bind is still pending.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The bind uses an explicit START intent with player type 0; BIND_AUTO_CREATE creates the
        // service if needed, and playerConnection receives it later on the main thread.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!this.cacheBound) {
            // bindService returns true when the request was accepted, so cacheBound is true from
            // here although cacheService stays null until cacheConnection runs.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null and is unregistered and nulled
        // in onStop, so each start registers it once and each stop removes it.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305553.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305553.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305553.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // On a first start audioService is still null here, so the bar starts disabled until
        // onServiceConnected calls updateSeekBar again.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, then cancels the cache pass.
     * Unbinding covers a bind that is still pending, and both flags are reset so onStart binds
     * again. Receivers are removed so broadcasts are not handled while stopped, and the cached
     * title view and seek bar are cleared for a fresh lookup on return.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio305553_PlaylistManager.isSaving(this)) {
            this.savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the control bar's background unchanged; the text colour becomes the
     * active tint through applyColors, where -1 again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * PlaylistManagerReceiver handles load, expand and error results from
     * Audio305553_PlaylistManager.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // updateService is decided before this.playlist is replaced. It stays true only when
            // the service exists and either holds no list or holds the same list as the outgoing
            // local one. Example: a null service gives false, so the later setPlaylist call is
            // never made on null.
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio305553.this.audioService == null || Audio305553.this.audioService.getPlaylist() != null && !Audio305553.this.audioService.getPlaylist().isSameAs(Audio305553.this.playlist)) {
                    updateService = false;
                }
                // The persisted modes are read before the switch and imposed on the loaded list,
                // so the user's last shuffle and repeat choices win over whatever the loaded list
                // carries.
                Playlist.RepeatMode repeatMode = Audio305553.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio305553.this.getShuffleMode();
                Playlist loadedPlaylist = Audio305553_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio305553.this.playlist = loadedPlaylist;
                    Audio305553.this.playlist.repeatMode = repeatMode;
                    Audio305553.this.playlist.shuffleMode = shuffleMode;
                    Audio305553.this.syncServicePlaylist(Audio305553.this.playlist);
                    Audio305553.this.updateList();
                    Audio305553.this.updateShuffleIndicator(Audio305553.this.getShuffleMode());
                    Audio305553.this.updateRepeatIndicator(Audio305553.this.getRepeatMode());
                    // The loaded list is handed back to the manager for saving to
                    // PLAYLIST_FILENAME, the same path onStop uses.
                    Audio305553.this.savePlaylistToFile();
                    if (updateService) {
                        Audio305553.this.audioService.setPlaylist(Audio305553.this.playlist);
                        Audio305553.this.audioService.startIndex = 0;
                    }
                    Audio305553.this.updateSeekBar();
                    // After a load, a service paused on this list starts the blinking time, as
                    // onServiceConnected does.
                    if (Audio305553.this.audioService != null && Audio305553.this.isPlayingCurrentPlaylist() && Audio305553.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio305553.this.blinkTimer != null) {
                            Audio305553.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that the saved file was not loaded, the list is rebuilt
                // from the resource arrays through expandPlaylist, which also starts the refresh
                // animation.
                Audio305553.this.expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio305553.this.audioService == null || Audio305553.this.audioService.getPlaylist() != null && !Audio305553.this.audioService.getPlaylist().isSameAs(Audio305553.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio305553.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio305553.this.getShuffleMode();
                // Same steps as a load except the save, which the expand request asked the manager
                // to do itself; the refresh animation stops even when no playlist comes back.
                Playlist expandedPlaylist = Audio305553_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio305553.this.playlist = expandedPlaylist;
                    Audio305553.this.playlist.repeatMode = repeatMode;
                    Audio305553.this.playlist.shuffleMode = shuffleMode;
                    Audio305553.this.syncServicePlaylist(Audio305553.this.playlist);
                    Audio305553.this.updateList();
                    Audio305553.this.updateShuffleIndicator(Audio305553.this.getShuffleMode());
                    Audio305553.this.updateRepeatIndicator(Audio305553.this.getRepeatMode());
                    if (updateService) {
                        Audio305553.this.audioService.setPlaylist(Audio305553.this.playlist);
                        Audio305553.this.audioService.startIndex = 0;
                    }
                }
                Audio305553.this.stopRefreshAnimation();
            } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305553.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name, and valueOf throws for any other
                // text; only ERROR_EXPANDING changes the screen, by stopping the refresh
                // animation.
                String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Audio305553.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver
    extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds this screen's list, so playback of
         * another list never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio305553.this.isPlayingCurrentPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A track being prepared counts as playing for the buttons: pause shows,
                        // the time stops blinking and resets to 0:00, and the title takes the
                        // service's now-playing text.
                        case Preparing: {
                            if (Audio305553.this.audioService != null) {
                                Audio305553.this.setTrackTitle(Audio305553.this.audioService.getNowPlayingText());
                            }
                            Audio305553.this.updateControls(true);
                            if (Audio305553.this.blinkTimer != null && Audio305553.this.currentTimeView != null) {
                                Audio305553.this.blinkTimer.stop();
                                Audio305553.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio305553.this.seekBar != null) {
                                Audio305553.this.seekBar.setProgress(0);
                            }
                            Audio305553.this.setCurrentTime("0:00");
                            break;
                        }
                        // The seek bar is looked up again because onStop clears it. The bar and
                        // time reset, play shows, and the title is blanked unless it already shows
                        // the no_track placeholder.
                        case Stopped: {
                            if (Audio305553.this.seekBar == null) {
                                Audio305553.this.seekBar = (SeekBar)Audio305553.this.findViewById(R.id.seekbar);
                            }
                            if (Audio305553.this.seekBar != null) {
                                Audio305553.this.seekBar.setProgress(0);
                            }
                            Audio305553.this.setCurrentTime("0:00");
                            Audio305553.this.updateControls(false);
                            if (Audio305553.this.blinkTimer != null && Audio305553.this.currentTimeView != null) {
                                Audio305553.this.blinkTimer.stop();
                                Audio305553.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio305553.this.statusText != null && !Audio305553.this.statusText.equals(Audio305553.this.getString(R.string.no_track))) {
                                Audio305553.this.setTrackTitle("");
                            }
                            break;
                        }
                        // updateSeekBar reloads the duration and restarts the once-a-second
                        // progress updater that pausing ended.
                        case Playing: {
                            Audio305553.this.updateSeekBar();
                            Audio305553.this.updateControls(true);
                            if (Audio305553.this.blinkTimer != null && Audio305553.this.currentTimeView != null) {
                                Audio305553.this.blinkTimer.stop();
                                Audio305553.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // The play button returns and the time label blinks until a later
                        // Preparing, Playing or Stopped state stops the timer.
                        case Paused: {
                            Audio305553.this.updateControls(false);
                            if (Audio305553.this.blinkTimer != null) {
                                Audio305553.this.blinkTimer.start();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // The rows are redrawn after every state change so they reflect the service's
                    // new state.
                    RecyclerView.Adapter adapter = Audio305553.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio305553.this.seekBar != null) {
                        // SEEK_POSITION falls back to 0 when absent; the label is formatted the
                        // same way as by the progress updater.
                        int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        Audio305553.this.seekBar.setProgress(position);
                        Audio305553.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. Real text arriving while the
                    // service is stopped and a real title is showing is replaced with an empty
                    // string, matching how the Stopped case blanks the title.
                    if (text != null && text.length() != 0) {
                        if (Audio305553.this.audioService != null && Audio305553.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio305553.this.statusText != null && !Audio305553.this.statusText.equals(Audio305553.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio305553.this.getString(R.string.no_track);
                    }
                    Audio305553.this.setTrackTitle(text);
                } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action) && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // An error message from the service replaces the title until the next
                    // now-playing text or state change.
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio305553.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with current
     * playback, off the main thread, and returns whether any record changed. The activity field
     * has to be set before execute, since every step reads through it; without a playlist or bound
     * cache service the result is false.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Audio305553 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service holds another list, samePlaylist is false, so no item is
                    // marked current below, and the placeholder from AudioItem.empty() stands in
                    // for the current item.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // loop early instead of finishing the playlist.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A complete record is marked incomplete when caching is off or
                                // its file is gone. Example: caching enabled but the file deleted
                                // gives !(true && false) = true, so setItemComplete(uri, false)
                                // runs.
                                if (cacheItem.complete && !(cacheEnabled && this.activity.cacheFileExists(uri))) {
                                    this.activity.cacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, a QUEUED item that is cacheable and not
                                // live starts downloading without autoplay; otherwise a record
                                // still marked PLAYING or STREAMING for an item that is not the
                                // service's current one is reset to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.downloadItem(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live service state; a stopped service leaves its record as it
                            // is.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the completeness check runs, since no item can
                    // be identified as current.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.containsItem(uri) && this.activity.cacheService.getCacheItem(uri).complete && !(cacheEnabled && this.activity.cacheFileExists(uri))) {
                                this.activity.cacheService.setItemComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only for a finished, uncancelled pass that changed at least one
            // record.
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
