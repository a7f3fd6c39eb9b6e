/*
 * Shows a playlist of audio tracks with transport controls and sends playback commands to a bound
 * AudioService, while an AudioCacheService keeps per-track download records. The playlist is
 * either built at once from parallel resource arrays or, when Playlist.isExpandable says so,
 * loaded or expanded by Audio305682_PlaylistManager, whose result comes back as a broadcast to
 * PlaylistManagerReceiver. The playlist field is shared with the service: on bind and after each
 * load the activity adopts the service's instance or hands over its own, and AudioServiceReceiver
 * updates the controls only while both refer to the same playlist. onStart binds the services and
 * registers the receivers, and onStop saves, unbinds and unregisters, so code that uses a service
 * must allow it to be null. Long-press entries on a track set system sounds through a
 * write-settings step and then a storage-permission step, share text, manage cached downloads and
 * open a track-info dialog that background tasks fill.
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener, which is why refreshPlaylistView passes this activity three times to
 * PlaylistAdapter.
 */
public class Audio305682 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean sAutoPlayEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable passes this activity and the
     * "material" key to it.
     */
    private static ParentChecker parentHelper = new ParentChecker();
    /**
     * Last color other than -1 received in onToolbarSwatchReady; it is painted as the background
     * of the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is not found. It is saved as
     * "StatusText" and put back on the title view in onCreate, and AudioServiceReceiver compares
     * it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Methods check it for null because
     * buttons, menus and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart, so a second onStart does not bind again,
     * then set again on connect. It is cleared on disconnect and in onStop.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop. Both methods use that null check, so each register is paired with
     * exactly one unregister.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Audio305682.PlaylistCacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState captures it from the live view,
     * onPrepareDialog applies it after layout, and showTrackInfo resets it to 0 for each new
     * result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, drawn by onPrepareDialog for dialog 2,
     * and saved and restored with the instance state, so the dialog shows the same content after
     * recreation. A null or empty string hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before showDialog(3), whose prepare step
     * reads it to pick a task, and cleared when the result arrives or the fetch is cancelled or
     * fails. It is saved as "GettingTrackInfo", so a fetch that was running starts again after
     * recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Location of the last live stream for which showTrackInfo received no metadata.
     * isNewErrorHtml compares against it, so a second request for the same stream skips the fetch
     * and shows the item's own details at once. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through Audio305682_PlaylistManager rather than being built in
     * onCreate. It gates the refresh action, the save in onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only when onCreate had no saved state, which keeps a rotation from starting track 0
     * again.
     */
    private boolean firstLaunch;
    private boolean retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * it. showRefreshAction and hideRefreshAction act on it only when it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request that arrived before the menu existed; onCreateOptionsMenu applies
     * it. It is saved as "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be refreshed; onCreateOptionsMenu keeps the refresh item only in
     * that case.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be on screen. The dialog's OK and cancel handlers clear it, and
     * it is saved so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. Loads and expansions replace it, and onServiceConnected can
     * swap it for the service's instance; the controls, menus and info dialog all read it.
     */
    private Playlist playlist;
    private CacheLoader cacheSession;
    private SeekBar seekBar;
    /**
     * The view fields are looked up lazily and stay null when the layout lacks the view. onStop
     * clears the title and seek bar references, so they are found again after the next start.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from ColorResolver.resolve(this). The share entry passes it back
     * to ColorResolver.resolve when it builds the fallback listening_to text.
     */
    int appNameResId = -1;
    /**
     * Both are -1 when no system-sound request is pending. They carry the menu type (1 ringtone, 2
     * notification, 3 alarm) and the track index across the permission dialogs, the write-settings
     * screen and the permission result. Each outcome, granted or refused, resets them to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text already shown instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Tints for the controls; applyThemeColors replaces these starting values from the theme or
     * the toolbar swatch. activeColor marks buttons and enabled modes, and inactiveColor marks
     * modes that are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBindRequested is set before bindService returns, so onStart does not bind twice while
     * a connection is pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Which visibility the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity. It moves dialog and toast work out of
     * onPrepareDialog and the info-task callbacks onto that thread's queue.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Runs on each bind to AudioService. It stores the service, refreshes the seek bar, resumes
     * the pause blink and reconciles the playlists, then starts track 0 on a fresh start.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance, so the activity can call its
            // methods directly as well as sending it intents.
            Audio305682.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            Audio305682.this.serviceBound = true;
            Audio305682.this.updateSeekBar();
            if (Audio305682.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio305682.this.startBlinking();
            }

            if (Audio305682.this.playlist != null && Audio305682.this.audioService != null) {
                Playlist servicePlaylist = Audio305682.this.audioService.getPlaylist();
                // A service that already holds a non-empty playlist keeps it unless it is the same
                // playlist as ours. A service with no playlist, or an empty one, is given ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's playlist instance so both share the same state
                    if (Audio305682.this.playlist.isSameAs(servicePlaylist)) {
                        Audio305682.this.playlist = servicePlaylist;
                        // startIndex 0 and autoplay off are set each time a playlist is handed to
                        // the service, here and in the other hand-over paths.
                        Audio305682.this.audioService.startIndex = 0;
                        Audio305682.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio305682.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio305682.this.audioService.setPlaylist(Audio305682.this.playlist);
                    Audio305682.this.audioService.startIndex = 0;
                    Audio305682.this.audioService.setAutoPlay(false);
                }

                // firstLaunch is also checked in refreshPlaylistView. Whichever of the two runs
                // first with both a playlist and a service clears it, so track 0 is started at
                // most once per fresh start. As there, a service playing or paused on this same playlist is
                // left alone.
                if (Audio305682.this.firstLaunch) {
                    // refreshPlaylistView takes over only a stopped service or one paused on
                    // another playlist. This check also starts track 0 when the service is playing
                    // a different playlist.
                    if (Audio305682.this.audioService.isStopped() || !Audio305682.this.playlist.isSameAs(Audio305682.this.audioService.getPlaylist())) {
                        Audio305682.this.playTrackAt(0);
                    }
                    Audio305682.this.firstLaunch = false;
                }
            }

            // Tints the shuffle and repeat buttons from the stored modes once the service is
            // known.
            Audio305682.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio305682.this.serviceBound = false;
        }
    };
    /**
     * Binds the cache service and points it at this screen's cache file, "Audio305682_cache.dat",
     * so later cache lookups use that file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio305682.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            Audio305682.this.cacheServiceBound = true;
            Audio305682.this.cacheService.switchCache("Audio305682_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing all three lets onStart bind again, and makes the cache menu actions fall
            // back to intents where they have an intent path.
            Audio305682.this.cacheServiceBound = false;
            Audio305682.this.cacheSession = null;
            Audio305682.this.cacheService = null;
        }
    };
    /**
     * Each tick toggles the current time between VISIBLE and INVISIBLE. INVISIBLE keeps
     * the layout space, so the controls do not shift. startBlinking starts it and stopBlinking
     * stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // setCurrentTimeText looks the view up lazily, so a tick before that does nothing and
            // does not flip the flag.
            if (Audio305682.this.currentTimeView != null) {
                if (Audio305682.this.blinkVisible) {
                    Audio305682.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio305682.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio305682.this.blinkVisible = !Audio305682.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time from the service and posts itself again after 1000
     * ms while the service is playing. The chain ends on the first tick after playback stops or
     * pauses, and updateSeekBar starts it again. A null seekBar, as after onStop, also ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio305682.this.audioService != null) {
                if (Audio305682.this.seekBar != null) {
                    int seekPos = Audio305682.this.audioService.getPosition();
                    // A position of -1 means the service has none. The bar gets -1 and the text
                    // shows "0:00" instead of a formatted time.
                    if (seekPos != -1) {
                        Audio305682.this.seekBar.setProgress(seekPos);
                        String time = TimeFormatter.format(seekPos);
                        Audio305682.this.setCurrentTimeText(time);
                    } else {
                        Audio305682.this.seekBar.setProgress(seekPos);
                        Audio305682.this.setCurrentTimeText("0:00");
                    }

                    if (Audio305682.this.audioService.isPlaying()) {
                        Audio305682.this.seekBar.postDelayed(Audio305682.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Joins "audio" and "_event", so it returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices, such as a row with no adapter position, are ignored.
        if (index >= 0) {
            this.playTrackAt(index);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a track. Each entry's group id selects the action and its
     * item id carries the track index, which onContextItemSelected decodes. Group 6 (track info)
     * is added only for a readable item, and group 1 (ringtone) also needs telephony. An invalid
     * index or a null playlist gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, index, 0, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.Audio305682_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the system write-settings screen opened from requestWriteSettingsPermission.
     * resultCode is not used: the permission is checked again, and on success the pending request
     * moves on to the storage step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSystemSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.requestStorageForRingtone(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop go to the service as start intents and need
     * it bound. Prev and next move the service when it holds this playlist; otherwise they move
     * only the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.play) {
                if (this.audioService != null) {
                    // Play first hands this playlist to the service, then sends the play action
                    // with the current index (0 without a playlist) and player type 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent nextIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    nextIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);
                    nextIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    this.startService(nextIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.prev) {
                if (this.isCurrentPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.next) {
                if (this.isCurrentPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_shuffle) {
                // Two-state toggle: sequential turns shuffle on and any other mode turns it off,
                // each with a toast.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_shuffle_is_off));
                }
            } else if (viewId == com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, with a toast naming the new mode.
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Dispatches track menu entries by group id and takes the track index from the item id. An
     * item id of -1 is not a track entry and goes to the superclass. Groups 1 to 3 start the
     * system-sound flow, 4 shares, 6 shows track info, 11 to 13 and 19 manage the cache, and 14 to
     * 18 control playback. Other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch(item.getGroupId()) {
                case 1:
                    // The write-settings permission is checked first, and the storage-permission
                    // step runs only once it is held. The group number becomes the pending type,
                    // so 3 (alarm) stays 3 until it is mapped to sound 4 before setSystemSound.
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSystemSettings()) {
                            this.requestStorageForRingtone(1, index);
                        } else {
                            this.requestWriteSettingsPermission(1, index);
                        }
                    }

                    handled = true;
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSystemSettings()) {
                            this.requestStorageForRingtone(2, index);
                        } else {
                            this.requestWriteSettingsPermission(2, index);
                        }
                    }

                    handled = true;
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSystemSettings()) {
                            this.requestStorageForRingtone(3, index);
                        } else {
                            this.requestWriteSettingsPermission(3, index);
                        }
                    }

                    handled = true;
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        // The share text is the item's now-playing text, with a fallback built
                        // from appNameResId. Nothing is sent when the item or the playlist is
                        // missing; a toast explains instead.
                        Intent intent = null;
                        String text;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                text = this.buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.listening_to, ColorResolver.resolve(this, this.appNameResId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }

                    handled = true;
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    handled = super.onContextItemSelected(item);
                    break;
                case 6:
                    // Stores the item and opens the progress dialog; the fetch itself starts in
                    // onPrepareDialog for dialog 3.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.pendingTrackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }

                    handled = true;
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        // Only cacheable items that are not live streams are downloaded. With the
                        // cache service bound the call is direct; otherwise a DOWNLOAD intent with
                        // the location and AUTOPLAY true starts the service.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }

                    handled = true;
                    break;
                // Same as group 11, but with autoplay off on both paths.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
                case 13:
                    // Cancelling needs the bound cache service; this entry has no intent path.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    handled = true;
                    break;
                case 14:
                    // Groups 14 and 15 both play the chosen track.
                    this.playTrackAt(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:
                    this.playTrackAt(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 16:
                    // Pause acts only when the chosen row is the current track of the playlist the
                    // service holds; otherwise the entry does nothing.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }

                    handled = true;
                    break;
                case 17:
                    // Stop follows the same rule as pause.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }

                    handled = true;
                    break;
                case 18:
                    // On the service's current track this seeks to 0 and, if the cache is bound,
                    // sets the stored size to 0. On any other track only the size is reset, which
                    // needs the cache service. The rows are redrawn only when something was done.
                    if (this.audioService != null && this.playlist != null) {
                        boolean updateUi;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemSize(this.playlist.getUri(index), 0);
                            }

                            updateUi = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(index), 0);
                            updateUi = true;
                        } else {
                            updateUi = false;
                        }

                        if (updateUi) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;
                case 19:
                    // Deletes the track's cached copy through the bound service or, when it is
                    // unbound, through a DELETE intent.
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if (selectedItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", selectedItem.uri);
                                this.startService(intent);
                            }
                        }
                    }

                    handled = true;
            }
        }

        return handled;
    }

    /**
     * Inflates the controls, wires the buttons and list, and restores saved fields, then either
     * starts a playlist load or builds the playlist directly. The restore has to come before the
     * playlist branch, because the load's maximum age depends on showingTrackInfo and the restored
     * fetch state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.Audio305682_activity_title);
        // setInflatedId(View.NO_ID) leaves the inflated root with the id from its own layout instead of
        // overwriting it.
        ViewStub viewStub = (ViewStub)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            // inflate() returns the inflated root; if it is null, the stub is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.playlistView = (RecyclerView)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.recycler);
        // A fixed size tells RecyclerView that item changes do not change the list's own size, so
        // it can skip a full relayout of the list frame.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = ColorResolver.resolve(this);
        }

        boolean gettingTrackInfo = false;
        // The keys read here must match those written in onSaveInstanceState, including the
        // spelling "LastBad7Html". gettingTrackInfo is true when a fetch was running or the dialog
        // was showing.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = this.pendingTrackInfoItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.firstLaunch = savedInstanceState == null;
        // When the manager is not already loading, the track types and files arrays decide whether
        // the playlist is built here or loaded through the manager.
        if (!Audio305682_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305682_track_types, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305682_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A cached playlist older than one day is reloaded, unless track info is on screen
                long maxAge = !this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                // The LOAD request names the JSON file and the maximum age. The answer arrives as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, which expands
                // from resources in the second case. DateUtils.DAY_IN_MILLIS is 86,400,000 ms.
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager.action.LOAD", null, this, Audio305682_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305682_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(intent);
            } else {
                // A plain playlist is built here from the four parallel arrays (files, titles,
                // descriptions, types) with the stored shuffle and repeat modes, and shown at
                // once. The owner class name records this activity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305682/playlist_788346_504518_305682";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305682_track_files, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305682_track_titles, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305682_track_descriptions, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305682_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.ownerClassName = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshPlaylistView();
            }
        } else {
            // A load that is already running, as after rotation, is left to finish and its
            // broadcast arrives once onStart registers the receiver. The flags are computed again
            // only on a fresh start, and progress is shown while the manager is still expanding.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305682_track_types, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305682_track_files);
            }

            if (Audio305682_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The volume keys change media volume while this screen
        // is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.contentAdLayout);
        AdManager.initialize();
        // "window" is the value of Context.WINDOW_SERVICE; the current rotation is kept in
        // lastRotation.
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 means there is no toolbar color yet, so the colors come from the toolbar theme;
        // onToolbarSwatchReady calls this again with the real color.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is an indeterminate progress dialog shown while the
     * info is fetched. As managed dialogs they are built once and kept, and onPrepareDialog fills
     * them on each show. removeDialog(3) drops the progress dialog, so the next request builds and
     * prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch(id) {
            case 2:
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.layout.audio_track_info, null);
                result = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so a closed dialog is not shown again
                        // after recreation.
                        Audio305682.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio305682.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                result = pdialog;
                pdialog.setMessage(this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch, forgets the item so it
                        // is not restarted after recreation, and drops the dialog.
                        if (Audio305682.this.trackInfoTask != null) {
                            Audio305682.this.trackInfoTask.cancel(true);
                            Audio305682.this.trackInfoTask = null;
                            Audio305682.this.pendingTrackInfoItem = null;
                            Audio305682.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the toolbar menu: share is pinned to the toolbar or removed, and refresh is kept
        // only for a refreshable playlist.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.menu.audio_list_options_menu, menu);
        // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.share);
        }

        // A progress request made before the menu existed is applied now that refreshMenuItem is
        // set.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts the task's worker thread if it is running, and clearing the
        // field stops anything else from using the task.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            // This entry always reports that there is no current track.
            case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.refresh:
                handled = true;
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it when the new playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode_all:
                // The repeat entries count as handled only with a playlist; otherwise they fall
                // through to the superclass.
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.share: {
                String text = "";
                // Prefers the service's track: its title unless empty or the no_track text, plus
                // the location of a remote item. It falls back to the local current item, then to
                // the activity title.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.no_track))) {
                        text = this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    // A cacheable item also appends its location after a space. For example, a
                    // title "Track 1" at location "a.mp3" gives the listening_to text for "Track
                    // 1", a space, then "a.mp3".
                    if (currentItem != null && currentItem.isCacheable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.listening_to, this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.Audio305682_activity_title));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shuffle_mode_off:
                // The shuffle entries leave handled false, so the superclass also sees them.
                this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shuffle_mode_on:
                this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and the current track every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * For dialog 2 it fills each section from the trackInfo fields. For dialog 3 it starts the
     * task that fetches the pending item's details, so the fetch begins each time the progress
     * dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled when the flag is cleared or the view was never built.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView titleTxt = (TextView)this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.title_text);
            if (titleTxt != null) {
                // A null or empty title shows the track_has_no_title text instead.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleTxt.setText(this.trackInfoTitle);
                } else {
                    titleTxt.setText(this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.track_has_no_title));
                }
            }

            View heading = this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.artist_heading);
            View bar = this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.artist_line);
            TextView text = (TextView)this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.artist_text);
            // Artist, album, year, shoutcast and description each show their heading, line and
            // text when the text is non-empty. Otherwise all three are GONE, so an empty field
            // takes no space.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (bar != null) {
                    bar.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (bar != null) {
                    bar.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.album_heading);
            bar = this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.album_line);
            text = (TextView)this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (bar != null) {
                    bar.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (bar != null) {
                    bar.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.year_heading);
            bar = this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.year_line);
            text = (TextView)this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (bar != null) {
                    bar.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (bar != null) {
                    bar.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shoutcast_heading);
            bar = this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shoutcast_line);
            text = (TextView)this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (bar != null) {
                    bar.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (bar != null) {
                    bar.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.description_heading);
            bar = this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.description_line);
            text = (TextView)this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (bar != null) {
                    bar.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scrollview = (ScrollView)this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.scrollview);
                    if (scrollview != null) {
                        // The scroll is posted, so it runs after the new text has been laid out.
                        scrollview.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollview.scrollTo(0, Audio305682.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (bar != null) {
                    bar.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams use StreamTrackInfoTask unless this location is the last one that
                // came back empty; in that case the details are shown at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (this.isNewErrorHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new Audio305682TrackCallback(this, item));
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoListener listener = new Audio305682TrackInfoListener(this, item);
                    // Bundled assets are read by AssetTrackInfoTask from a descriptor opened here.
                    // Other items go to RemoteTrackInfoTask with their location.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path joins the playlist folder and the file name: folder
                            // "audio" and file "t1.mp3" give "audio/t1.mp3", while a null or empty
                            // folder gives "t1.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task and item are cleared and
                            // closing the dialog is posted, so it runs after the current
                            // showDialog call instead of inside it.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio305682.this.removeDialog(3);
                                        Audio305682.this.showToast(Audio305682.this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.toast_not_found, new Object[]{item.uri}));
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio305682.this.removeDialog(3);
                        Audio305682.this.showToast(Audio305682.this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.no_track_selected));
                    }
                });
            }
        }

    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; an unlisted
     * repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shuffle_mode);
        SubMenu submenu;
        MenuItem item;
        if (submenuItem != null) {
            submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shuffle_mode_off : com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode);
        if (submenuItem != null) {
            submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int selectedId;
                switch(repeatMode) {
                    case OFF:
                        selectedId = com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode_all;
                        break;
                    default:
                        selectedId = com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.repeat_mode_off;
                        break;
                }

                item = submenu.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu types 1 to 3 passed to requestPermissions, and type 3 becomes
        // sound type 4. grantResults is empty when the request was interrupted.
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, granted or refused, and for request
        // codes this screen does not own too.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on return only for a refreshable playlist.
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is carrying over this instance's objects; onPause
        // resets the flag.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a fetch is running, so the restore reads null otherwise.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing.
        // Otherwise the key is not written and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollview = this.trackInfoView.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.scrollview);
            if (scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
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
     * Reads the player mode, binds the audio service with a START intent and player type 0, binds
     * the cache service, registers the three receivers and refreshes the seek bar. Binding
     * completes later, so until onServiceConnected runs, updateSeekBar finds no service and keeps
     * the bar disabled.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // Setting serviceBindRequested before the bind keeps a second onStart from binding
            // again while the connection is pending.
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound) {
            // bindService returns false when the service cannot be bound. That leaves the flag
            // false, so the next onStart tries again.
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (this.playlistExpandable && !Audio305682_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding uses the same connection objects that were bound, and the flags are reset so
        // the next onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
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

        // Clearing the cached views makes later calls look them up again. updateSeekBar sets the
        // title only when trackTitleView is null, so the next refresh writes the service's current
        // title.
        this.trackTitleView = null;
        this.seekBar = null;
        // onServiceConnected starts the blinking again after the next bind when playback is paused.
        this.stopBlinking();
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int colorPrimary) {
        // -1 means there is no swatch color, so only the theme colors are applied.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout layout = (LinearLayout)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(colorPrimary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.layout.audio_main);
    }

    /**
     * True for a non-null location that differs from the last one that failed. With lastBadHtml
     * "s1", the location "s2" gives true and "s1" gives false; a null location always gives false.
     */
    private boolean isNewErrorHtml(String location) {
        return location != null && !location.equals(this.lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the location is non-empty, and a file exists at
     * the path the service gives for that location.
     */
    private boolean hasCachedFile(String location) {
        return this.cacheService != null && location != null && location.length() > 0 && new File(this.cacheService.getFilePath(location)).exists();
    }

    /**
     * Clears the fetch state at once, then posts the UI work to the handler: it closes the
     * progress dialog, composes the trackInfo fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio305682.this.removeDialog(3);
                    // Metadata equal by reference to TrackMetadata.empty() counts as none. With a
                    // song title, the title becomes the item title, a blank line and the song
                    // title; for example "Radio", an empty line, then "News".
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            Audio305682.this.trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            Audio305682.this.trackInfoTitle = item.title;
                        }

                        // The trackInfoShoutcast block lists online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, one per
                        // line.
                        StringBuilder result = (new StringBuilder(metadata.status != 0 ? Audio305682.this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.metadata_status_online) : Audio305682.this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.metadata_status_offline))).append(newline).append(Audio305682.this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners})).append(newline).append(Audio305682.this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners})).append(newline).append(Audio305682.this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.metadata_max_listeners, new Object[]{metadata.maxListeners})).append(newline).append(Audio305682.this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.metadata_bitrate, new Object[]{metadata.bitrate}));
                        Audio305682.this.trackInfoShoutcast = result.toString();
                    } else {
                        Audio305682.this.trackInfoTitle = item.title;
                        Audio305682.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always emptied, so those sections are hidden. The
                    // description comes from the item, and the scroll starts at the top.
                    Audio305682.this.trackInfoArtist = "";
                    Audio305682.this.trackInfoAlbum = "";
                    Audio305682.this.trackInfoYear = "";
                    Audio305682.this.trackInfoDescription = item.description;
                    Audio305682.this.trackInfoScrollY = 0;
                    Audio305682.this.showingTrackInfo = true;
                    Audio305682.this.showDialog(2);
                    // An empty result records the location, so the next request for the same
                    // stream skips the fetch.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && Audio305682.this.isNewErrorHtml(item.uri)) {
                        Audio305682.this.lastBadHtml = item.uri;
                    }
                }
            });
        }

    }

    /**
     * Pause shows only when the service is playing and holds this playlist; otherwise play shows.
     * Exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean localPlaying = false;
        if (playing && this.isCurrentPlaylistActive()) {
            localPlaying = true;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.play);
        }

        if (this.playButton != null) {
            if (localPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.pause);
        }

        if (this.pauseButton != null) {
            if (localPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the time back to VISIBLE, so it does not stay hidden in the middle
        // of a blink.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the bar and the elapsed time to zero, finding the bar first if onStop dropped it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        // Both modes are read through getShuffleMode and getRepeatMode, so the indicators follow
        // the stored preferences.
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's track selected. If
     * the service holds a playlist that matches neither the current one nor the new one, nothing
     * is handed over and the method returns early.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the current one but is the same as
                // the new one, the selection is carried over. The service playlist's own index is
                // used if its item there is the service's current item; otherwise the current item
                // is looked up in the new playlist, first as an item and then by location.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Keep the service's current track selected in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's selection as it is.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Whenever the service had a playlist, the new playlist takes on the service's
                // playback state.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // Unless the early return fired, the service gets the new playlist here with
            // startIndex 0; a service with no playlist gets it directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Repeat off shows the repeat icon in inactiveColor. One-track shows the repeat-one icon and
     * all-tracks shows the repeat icon, both in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch(repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Shuffle on changes only the tint and keeps the current image; sequential and any
            // other mode reset the image and use inactiveColor.
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Sets the order on the local playlist, shuffling it when shuffle turns on, then does the same
     * on the service's playlist. It stores the choice under "PLAYLIST_MODE" and shows the toast
     * only when one is given; the menu entries pass null and get no toast.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled again only when hasSameOrder is false against
                // the local one, or when there is no local playlist.
                boolean reshuffle;
                if (this.playlist != null) {
                    reshuffle = !servicePlaylist.hasSameOrder(this.playlist);
                } else {
                    reshuffle = true;
                }

                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(order);
        // The "…AudioActivity" preferences file is shared by the shuffle and repeat getters and
        // setters. It is separate from this activity's own file used by saveListPosition.
        SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit() writes the file synchronously before returning.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, stores it under
     * "REPEAT_MODE", and shows the toast only when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Second step of setting a system sound. It records the pending request, then needs
     * WRITE_EXTERNAL_STORAGE. With the permission, the sound is set at once, with type 3 mapped to
     * sound 4, and the request is cleared. Without it, the permission is requested with the type
     * as request code, after a rationale dialog when the system asks for one.
     */
    private void requestStorageForRingtone(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // Any answer except positive drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio305682.this.pendingRingtoneType = -1;
                                Audio305682.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is used as the request code, so
                                // onRequestPermissionsResult sees 1, 2 or 3 and reads the track
                                // from pendingTrackIndex.
                                ActivityCompat.requestPermissions(Audio305682.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio305682.this.pendingRingtoneType);
                                break;
                            default:
                                Audio305682.this.pendingRingtoneType = -1;
                                Audio305682.this.pendingTrackIndex = -1;
                                break;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio305682.this.pendingRingtoneType = -1;
                        Audio305682.this.pendingTrackIndex = -1;
                    }
                };
                this.showPermissionDialog(this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.file_save_permission_request), clickHandler, cancelHandler);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch(type) {
                case 1:
                    this.setSystemSound(trackIndex, 1);
                    break;
                case 2:
                    this.setSystemSound(trackIndex, 2);
                    break;
                case 3:
                    this.setSystemSound(trackIndex, 4);
                    break;
                default:
                    break;
            }

            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * First step of setting a system sound: it records the request and asks the user. OK opens the
     * system screen that grants this package write access to settings, with request code 50, and
     * onActivityResult continues from there. Any other answer, or a cancel, drops the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio305682.this.pendingRingtoneType = -1;
                        Audio305682.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        Audio305682.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio305682.this.pendingRingtoneType = -1;
                        Audio305682.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio305682.this.pendingRingtoneType = -1;
                Audio305682.this.pendingTrackIndex = -1;
            }
        };
        this.showPermissionDialog(this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.write_settings_permission_request), clickHandler, cancelHandler);
    }

    /**
     * Both buttons share one click handler, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickHandler).setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * With colorPrimary -1, activeColor takes the primary color of the toolbar theme when one is
     * set; otherwise the given color is used. inactiveColor starts as activeColor and is replaced
     * by the theme's secondary color when a toolbar theme exists. The transport buttons and time
     * texts get activeColor.
     */
    private void applyThemeColors(int colorPrimary) {
        if (colorPrimary == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.activeColor = colorPrimary;
        }

        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }

        ImageView playIndicator = (ImageView)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        playIndicator = (ImageView)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.pause);
        if (playIndicator != null) {
            playIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView playerIndicator = (TextView)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.track_title);
        if (playerIndicator != null) {
            playerIndicator.setTextColor(this.activeColor);
        }

        playerIndicator = (TextView)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.time_current);
        if (playerIndicator != null) {
            playerIndicator.setTextColor(this.activeColor);
        }

        ImageView prevIndicator = (ImageView)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIndicator = (ImageView)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode buttons start inactive; updateModeIndicators then tints an enabled mode with
        // activeColor.
        ImageView shuffleIndicator = (ImageView)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        playerIndicator = (TextView)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.time_total);
        if (playerIndicator != null) {
            playerIndicator.setTextColor(this.activeColor);
        }

    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for a ringtone, that the device has telephony. Each
     * failure shows a toast. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the type, and its outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setSystemSound(int index, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }

                String toast;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        toast = this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == 1) {
                        toast = this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    toast = this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                }
            } else {
                String toast = this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.error_no_playlist);
                Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
            }
        } else {
            String toast = this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Builds the share text: the title, then the non-empty values of artist, album and year in
     * brackets, then the location for cacheable items, all placed inside the listening_to string.
     * Title "Track", artist "Artist" and album "Album" give "Track (Artist, Album)". Without a
     * title the location is used alone, and a null item gives the listening_to string around "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        String title;
        String artist;
        String album;
        String year;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = nowPlaying + " (";
                    if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }

                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }

                    nowPlaying = nowPlaying + ")";
                }

                if (item.isCacheable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }

                    nowPlaying = nowPlaying + item.uri;
                }
            } else {
                artist = item.uri;
                if (artist != null && artist.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        nowPlaying = this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.listening_to, new Object[]{nowPlaying});
        return nowPlaying;
    }

    /**
     * Only 1, 2 and 4 have names and any other value throws, so the menu's alarm type 3 must be
     * mapped to 4 before it gets here.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch(type) {
            case 1:
                name = this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.ringtone);
                break;
            case 2:
                name = this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.notification_sound);
                break;
            case 4:
                name = this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Below API level M there is no Settings.System.canWrite, so this returns true; from M on the
     * system decides.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasTelephony() {
        // "phone" is the value of Context.TELEPHONY_SERVICE; the ringtone menu entry and
        // setSystemSound both depend on this answer.
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A missing manager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The text is stored even when the title view is not found, so onSaveInstanceState still saves
     * it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }

    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused with new text.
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
     * Selects the track locally, then, when the adapter has an item and the service is bound,
     * hands the playlist to the service and sends the play action with the track index. Without a
     * service only the local selection changes.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent nextIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            nextIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
            this.startService(nextIntent);
            // Clearing the cached title view lets the next updateSeekBar write the new track's
            // title.
            this.trackTitleView = null;
            // When the service is not yet bound, the play intent doubles as the bind intent and
            // onServiceConnected refreshes the bar; when it is bound, the bar is refreshed now.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(nextIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    /**
     * The stored name is used, defaulting to OFF when nothing is stored, and valueOf throws for a
     * name that is not a RepeatMode constant. The playlist and the service are asked only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * The same lookup for shuffle under "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, or 0 when none is, as in an empty list, together with
     * the playlist's state name and current index. It uses this activity's own preferences, where
     * refreshPlaylistView reads "listIndex" back.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Creates the adapter once, with this activity as all three of its listeners, and afterwards
     * only swaps the playlist in. It then scrolls to the stored row.
     */
    private void refreshPlaylistView() {
        if (this.playlistView != null) {
            if (this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.layout.audio_list_row_audio305682));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(position);
                }
            }

            if (this.firstLaunch && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // On a fresh start track 0 plays when the service is stopped or paused on another
                // playlist. A service that is playing anything, or paused on this playlist, is
                // left as it is.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }

                this.firstLaunch = false;
            }
        }

    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. A seed with this
     * playlist's id, modes and owner is handed over statically, the request names the arrays and
     * the JSON file and asks for a save afterwards, and progress is shown. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio305682_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305682/playlist_788346_504518_305682";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio305682_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305682_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305682_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305682_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.array.Audio305682_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305682_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            // hideRefreshAction undoes this by collapsing the same item's action view.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            // The menu is not created yet; show progress once it is
            this.startProgressWhenReady = true;
        }

    }

    void hideRefreshAction() {
        // Also clears a deferred request, so a later menu creation does not show progress.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * True only when the service and the playlist both exist and isSameAs says the service holds
     * this playlist. The receiver, the seek bar and the prev and next buttons follow the service
     * only in that case.
     */
    private boolean isCurrentPlaylistActive() {
        boolean active = false;
        if (this.audioService != null && this.playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            active = this.playlist.isSameAs(servicePlaylist);
        }

        return active;
    }

    /**
     * Looks the bar up again on every call, since onStop drops it. With the service on this
     * playlist it enables the bar, shows position and duration, starts the progress chain when
     * playing, installs the drag listener and sets the play and pause buttons; otherwise it only
     * disables the bar.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The maximum is set before the progress, so the position is not clamped to an
                    // older maximum.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int seekPos = this.audioService.getPosition();
                    String time;
                    if (seekPos != -1) {
                        this.seekBar.setProgress(seekPos);
                        time = TimeFormatter.format(seekPos);
                        this.setCurrentTimeText(time);
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                        this.setTotalTimeText(time);
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        // The progress chain starts only while playing, so a paused track shows a
                        // fixed position.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seeker, int progress, boolean fromTouch) {
                        // Only drags by touch seek, and only on this playlist; the time text
                        // follows the finger in both cases.
                        if (fromTouch && Audio305682.this.audioService != null) {
                            if (Audio305682.this.isCurrentPlaylistActive()) {
                                Audio305682.this.audioService.seekTo(progress);
                            }

                            String time = TimeFormatter.format(progress);
                            Audio305682.this.setCurrentTimeText(time);
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seeker) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seeker) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * The playlist is handed to the manager statically before the SAVE request, which names the
     * JSON file; the result comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager.action.SAVE", null, this, Audio305682_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305682_playlist.json");
        Audio305682_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Brings the cache service's records in line with the playlist on a background thread and
     * reports whether any record changed. The activity field must be set before execute. Each loop
     * checks isCancelled, so the cancel in onStop ends a run early.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio305682 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changedTrack;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean keepFiles = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in, so no row
                    // counts as the current track.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.activity.playlist.size();
                    changedTrack = false;

                    for(int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);
                            if (this.activity.cacheService.containsItem(location)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(location);
                                // A complete record is marked incomplete unless caching is on and
                                // its file exists. With keepFiles false every complete record is
                                // reset; with keepFiles true only records whose file is gone are
                                // reset.
                                if (cacheItem.complete && !(keepFiles && this.activity.hasCachedFile(location))) {
                                    this.activity.cacheService.setItemComplete(location, false);
                                    changedTrack = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items that are cacheable and not
                                // live start downloading without autoplay. Otherwise a PLAYING or
                                // STREAMING record that is not the service's current track on this
                                // playlist is set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack)) {
                                    this.activity.cacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                                    changedTrack = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. A stopped service leaves the
                            // record as it is.
                            if (samePlaylist && sameTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(location, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(location, CacheItem.CacheState.PLAYING);
                                    }

                                    changedTrack = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(location, CacheItem.CacheState.PAUSED);
                                    changedTrack = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the completeness of each record is checked.
                    int itemCount = this.activity.playlist.size();
                    changedTrack = false;

                    for(int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            if (this.activity.cacheService.containsItem(location) && this.activity.cacheService.getCacheItem(location).complete && !(keepFiles && this.activity.hasCachedFile(location))) {
                                this.activity.cacheService.setItemComplete(location, false);
                                changedTrack = true;
                            }
                        }
                    }
                }
            } else {
                changedTrack = false;
            }

            return new Boolean(changedTrack);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The rows are redrawn only for a run that finished without being cancelled and
            // changed something.
            if (!this.isCancelled() && changed && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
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
     * Applies the manager's broadcasts. A loaded or expanded playlist replaces the local one, a
     * failed load starts an expansion from resources, and an expansion error ends the progress
     * display. PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean applyToService = true;
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced. The new playlist goes to the
                // service only when the service exists and holds either no playlist or the same
                // one as the old local playlist; a service playing another screen's playlist keeps
                // it.
                if (Audio305682.this.audioService == null || Audio305682.this.audioService.getPlaylist() != null && !Audio305682.this.audioService.getPlaylist().isSameAs(Audio305682.this.playlist)) {
                    applyToService = false;
                }

                // The stored modes replace those read from the file, so a reload does not change
                // the user's shuffle and repeat choice.
                Playlist.RepeatMode prevRepeatMode = Audio305682.this.getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = Audio305682.this.getShuffleMode();
                Playlist loadedPlaylist = Audio305682_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Audio305682.this.playlist = loadedPlaylist;
                    Audio305682.this.playlist.repeatMode = prevRepeatMode;
                    Audio305682.this.playlist.shuffleMode = prevShuffleMode;
                    Audio305682.this.syncServicePlaylist(Audio305682.this.playlist);
                    Audio305682.this.refreshPlaylistView();
                    Audio305682.this.updateModeIndicators();
                    // A loaded playlist is written back at once. An expanded one is not written
                    // here, since the expand request asked the manager to save it.
                    Audio305682.this.savePlaylist();
                    if (applyToService) {
                        Audio305682.this.audioService.setPlaylist(Audio305682.this.playlist);
                        Audio305682.this.audioService.startIndex = 0;
                    }

                    Audio305682.this.updateSeekBar();
                    if (Audio305682.this.audioService != null && Audio305682.this.isCurrentPlaylistActive() && Audio305682.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio305682.this.startBlinking();
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                Audio305682.this.expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio305682.this.audioService == null || Audio305682.this.audioService.getPlaylist() != null && !Audio305682.this.audioService.getPlaylist().isSameAs(Audio305682.this.playlist)) {
                    applyToService = false;
                }

                Playlist.RepeatMode prevRepeatMode = Audio305682.this.getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = Audio305682.this.getShuffleMode();
                Playlist loadedPlaylist = Audio305682_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Audio305682.this.playlist = loadedPlaylist;
                    Audio305682.this.playlist.repeatMode = prevRepeatMode;
                    Audio305682.this.playlist.shuffleMode = prevShuffleMode;
                    Audio305682.this.syncServicePlaylist(Audio305682.this.playlist);
                    Audio305682.this.refreshPlaylistView();
                    Audio305682.this.updateModeIndicators();
                    if (applyToService) {
                        Audio305682.this.audioService.setPlaylist(Audio305682.this.playlist);
                        Audio305682.this.audioService.startIndex = 0;
                    }
                }

                // Progress ends after an expansion even when no playlist came back.
                Audio305682.this.hideRefreshAction();
            } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio305682.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts onto the controls, but only while the service holds this
     * playlist; broadcasts about another playlist are ignored. TRACK_CHANGED has no effect here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio305682.this.isCurrentPlaylistActive()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant, otherwise valueOf
                    // throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state) {
                        // Preparing shows the new title and the pause button, stops the blink and
                        // resets the position to 0.
                        case Preparing:
                            if (Audio305682.this.audioService != null) {
                                Audio305682.this.setTrackTitle(Audio305682.this.audioService.getNowPlayingText());
                            }

                            Audio305682.this.updatePlayPauseButtons(true);
                            Audio305682.this.stopBlinking();
                            if (Audio305682.this.seekBar != null) {
                                Audio305682.this.seekBar.setProgress(0);
                            }

                            Audio305682.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio305682.this.resetSeekBar();
                            Audio305682.this.updatePlayPauseButtons(false);
                            Audio305682.this.stopBlinking();
                            // Stopped resets the position and clears the title, unless the title
                            // is null or already the no_track text.
                            if (Audio305682.this.statusText != null && !Audio305682.this.statusText.equals(Audio305682.this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.no_track))) {
                                Audio305682.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio305682.this.updateSeekBar();
                            Audio305682.this.updatePlayPauseButtons(true);
                            Audio305682.this.stopBlinking();
                            break;
                        // Paused shows the play button and blinks the elapsed time.
                        case Paused:
                            Audio305682.this.updatePlayPauseButtons(false);
                            Audio305682.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows, so their state marks follow the
                    // service.
                    RecyclerView.Adapter adapter = Audio305682.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio305682.this.seekBar != null) {
                        // The position extra defaults to 0 when it is absent.
                        int seekPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        Audio305682.this.seekBar.setProgress(seekPosition);
                        String time = TimeFormatter.format(seekPosition);
                        Audio305682.this.setCurrentTimeText(time);
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String resultText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty text that arrives while the
                    // service is stopped and the title is not no_track becomes blank, matching the
                    // Stopped case.
                    if (resultText != null && resultText.length() != 0) {
                        if (Audio305682.this.audioService != null && Audio305682.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio305682.this.statusText != null && !Audio305682.this.statusText.equals(Audio305682.this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.no_track))) {
                            resultText = "";
                        }
                    } else {
                        resultText = Audio305682.this.getString(com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.R.string.no_track);
                    }

                    Audio305682.this.setTrackTitle(resultText);
                } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action) && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves the title as
                    // it is.
                    String resultText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (resultText != null) {
                        Audio305682.this.setTrackTitle(resultText);
                    }
                }
            }

        }
    }
}
