/*
 * Shows a list of audio tracks and lets the user play them through a bound AudioService and
 * download them through a bound AudioCacheService. onCreate either builds the playlist at once
 * from resource arrays or asks Audio305710_PlaylistManager to load or expand it; the result comes
 * back as a broadcast to PlaylistManagerReceiver, which puts it in the list adapter and hands it
 * to the service. onStart binds both services and registers three receivers, and onStop unbinds
 * and unregisters them again. Playback commands go to the service as intents through startService,
 * while state, position and title changes come back as broadcasts to AudioServiceReceiver and from
 * a one-second position poll. Shuffle and repeat modes live in shared preferences and are copied
 * onto both the activity's playlist and the service's playlist.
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
 * Besides button clicks, it receives row taps and context-menu creation from PlaylistAdapter. Each
 * context menu entry carries the action as its group id and the track index as its item id, and
 * onContextItemSelected decodes that pair.
 */
public class Audio305710 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one instance serves every activity of this class; here it only answers
     * isParentReachable with the "material" key.
     */
    private static ParentChecker dialogHelper = new ParentChecker();
    /**
     * -1 means the color has not been resolved yet; onCreate resolves it once through
     * ColorResolver and keeps it across later calls.
     */
    int defaultColor = -1;
    /**
     * The trackInfo* strings hold the text of the track info dialog (id 2). They are written into
     * the saved state and read back in onCreate, so the dialog can be filled again after the
     * activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while track info for this item is being fetched; it is saved as "GettingTrackInfo"
     * only in that case, so a restored non-null value tells onCreate that a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The background fetch behind the progress dialog; it is cancelled when that dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream for which no metadata came back. hasNewTrackInfoHtml compares
     * against it so the same stream is not queried again, and it is saved under "LastBad7Html". It
     * is volatile because it is compared from the track info paths as well as set on the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is on screen; the OK button and cancel both clear it, and
     * onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description inside the track info dialog. It is captured in
     * onSaveInstanceState and applied again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's instance
     * when both hold the same tracks, so the two then share one current index;
     * PlaylistManagerReceiver replaces it with a loaded or expanded playlist.
     */
    private Playlist playlist;
    /**
     * One Toast is created lazily and reused by showToast, which only swaps its text on each call.
     */
    private Toast toast = null;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Consumed by whichever of onServiceConnected and setupAdapter first sees both a playlist and
     * a connected service; it decides whether track 0 is started on a fresh launch.
     */
    private boolean needsInitialRefresh;
    private View trackInfoView;
    private CacheSyncTask cacheSyncTask;
    /**
     * accentColor and iconColor start with a fixed value and are overwritten by applyThemeColors,
     * which runs from onCreate and from onToolbarSwatchReady.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * Swatch color from the toolbar, also used as the background of the music control bar.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved and restored with the instance state, and
     * the receivers compare it with the "no track" string to decide whether the title still needs
     * clearing.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; the code checks it for
     * null before sending commands.
     */
    private AudioService audioService;
    /**
     * On connect, the service is taken from the ServiceBinder's reference, the controls are
     * refreshed, and the activity's playlist and the service's playlist are reconciled before the
     * mode icons are updated.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get(); serviceBound = true;
            refreshPlaybackUi();
            // Playback is paused, so the current time starts flashing until a state change stops
            // it.
            if (audioService.getState() == AudioService.PlaybackState.Paused) startBlinking();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no tracks yet, so it takes this playlist from the start without
                // auto-play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Both playlists hold the same tracks, so the activity adopts the service's
                    // instance; the current index and playback state are then shared, and the
                    // adapter is pointed at the same object.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Set only when onCreate ran without saved state. It is cleared here so that a
                // later reconnect does not start track 0 again.
                // A service playing or paused on this same playlist is left alone.
                if (needsInitialRefresh) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    needsInitialRefresh = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the stored preferences.
            updateModeIndicators();
        }
        @Override
        public final void onServiceDisconnected(ComponentName componentName) { serviceBound = false; }
    };
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheLoader cacheTaskHandle;
    /**
     * On connect, the cache service switches to the cache file named for this screen, so its
     * download records stay apart from those of other screens.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio305710_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The service reference and the task handle are dropped on disconnect, so the download
            // paths in onContextItemSelected fall back to starting AudioCacheService with intents.
            cacheServiceBound = false;
            cacheService = null;
            cacheTaskHandle = null;
        }
    };
    /**
     * serviceBound is true only between connect and disconnect, while serviceBindRequested is set
     * as soon as bindService is called. The second flag stops onStart and playTrackAt from binding
     * twice before the connection arrives, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * True when the resource track list has to be loaded or expanded by
     * Audio305710_PlaylistManager instead of being built directly. It controls loading in
     * onCreate, saving in onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * These flags gate the context menu entries and the share action; here they all start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The refresh menu entry. It is null until the options menu exists and whenever the refresh
     * action has been removed, which is why showRefreshAction may have to defer.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    /**
     * Set when showRefreshAction runs before the menu exists; onCreateOptionsMenu then expands the
     * refresh item. It is also saved in the instance state.
     */
    private boolean startProgressWhenReady;
    private boolean blinkVisible = false;
    /**
     * Each tick of the timer flips the current time view between visible and invisible, so the
     * time flashes while playback is paused. The first tick hides it because blinkVisible starts
     * false.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() { public final void run() {
        if (currentTimeView != null) {
            if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE); else currentTimeView.setVisibility(View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    }});
    /**
     * Created on the thread that builds the activity; track info results are posted through it so
     * that dialog work runs on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Builds the share text for a track. Example: title "A", artist "B", year "2000" gives "A (B,
     * 2000)", and a cacheable item then has " " and its URI appended. With no title, only the URI
     * is used, without the cacheable suffix. A null item gives an empty name. The result is always
     * formatted through the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackName = "";
        if (audioItem != null) {
            trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of artist, album and year is
                // present.
                if (hasArtist || hasAlbum || hasYear) {
                    trackName = trackName + " (";
                    if (hasArtist) {
                        trackName = trackName + artist;
                        if (hasAlbum) trackName = trackName + ", " + album;
                        if (hasYear) trackName = trackName + ", " + year;
                    } else {
                        if (hasAlbum) {
                            trackName = trackName + album;
                            if (hasYear) trackName = trackName + ", " + year;
                        } else if (hasYear) trackName = trackName + year;
                    }
                    trackName = trackName + ")";
                }
                // Cacheable items have a URI that can be downloaded, so it is appended for the
                // recipient.
                if (audioItem.isCacheable()) {
                    if (trackName.length() > 0) trackName = trackName + " ";
                    trackName = trackName + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) trackName = audioItem.uri;
                else trackName = "";
            }
        }
        return getString(R.string.listening_to, new Object[]{trackName});
    }

    /**
     * Remember which sound type (request code 1, 2 or 3) and which track wait on a permission
     * dialog or on the settings screen; -1 means nothing is pending. Each path that settles a
     * request resets both fields.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. If the permission is
     * already granted, the sound is set at once. Otherwise the system request goes out directly,
     * or after a rationale dialog, and the answer arrives in onRequestPermissionsResult with the
     * same request code.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When no rationale is due (first request, or the user declined and asked not to be
            // asked again), the system request is made without the confirm dialog.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            } else {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code stored in the field is used here, which is the
                                // same value as requestCode for this call.
                                ActivityCompat.requestPermissions(Audio305710.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest); break;
                            // Cancel, or any button other than OK, drops the pending request, so a
                            // later result cannot act on a stale index.
                            case DialogInterface.BUTTON_NEGATIVE: default: pendingPermissionRequest = -1; pendingPermissionIndex = -1; break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            }
        } else {
            // request codes 1, 2, 3 map to ringtone, notification and alarm sound types 1, 2, 4
            switch(requestCode) {
                case 1: setAsSound(trackIndex, 1); break;
                case 2: setAsSound(trackIndex, 2); break;
                case 3: setAsSound(trackIndex, 4); break;
                default: break;
            }
            // Done, so nothing remains pending for onActivityResult or onRequestPermissionsResult.
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. Example: if lastBadHtml is "s" and
     * the URL is "s", it returns false and onPrepareDialog shows the info without going to the
     * network.
     */
    private boolean hasNewTrackInfoHtml(String url) { return url != null && !url.equals(lastBadHtml); }

    /**
     * Gets the result of a track info fetch, possibly off the UI thread, and posts the dialog work
     * to handler. The task and item fields are cleared first, so a state save taken after this
     * point no longer reports a fetch as pending.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null; trackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public final void run() {
                // Removing the progress dialog, not only dismissing it, makes the next request
                // build a fresh one.
                removeDialog(3);
                // Metadata is compared by identity with the shared empty instance that the asset
                // and no-network paths pass in.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    String eol = System.getProperty("line.separator");
                    String title = audioItem.title, serverName = metadata.getSongTitle();
                    // The server's song title goes below the track title, separated by a blank
                    // line, and only when it is not empty.
                    if (serverName.length() > 0) trackInfoTitle = title + eol + eol + serverName; else trackInfoTitle = title;
                    // A non-zero status reads as online; the listener, peak, max and bitrate lines
                    // follow, one per line.
                    String status = (metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                    trackInfoShoutcast = status + eol +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                } else {
                    trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are always blanked here, so onPrepareDialog hides those
                // three sections for every result that comes through this method.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // The first call creates dialog 2 through onCreateDialog; this and every later
                // call run onPrepareDialog, which copies the trackInfo* fields into the views.
                showDialog(2);
                // A live stream that gave no metadata is remembered, so asking for it again skips
                // the network and goes straight to the empty result.
                if ((metadata == null || metadata == TrackMetadata.empty()) && audioItem.type.isLiveStream() && hasNewTrackInfoHtml(audioItem.uri)) lastBadHtml = audioItem.uri;
            }
        });
    }

    @Override
    public final void onItemClick(int groupId) { if (groupId >= 0) { playTrackAt(groupId); getAnalyticsEventName(); getActivityTitleForAnalytics(); } }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int groupId) {
        if (playlist != null && playlist.isValidIndex(groupId)) {
            AudioItem audioItem = playlist.getItem(groupId);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, groupId, 0, R.string.audio_context_menu_track_info);
            } else contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneMenuEnabled && hasTelephony())
                contextMenu.add(1, groupId, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled) contextMenu.add(2, groupId, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled) contextMenu.add(3, groupId, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled) contextMenu.add(4, groupId, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio305710_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent classes come from a resource array shared by the activities of the app.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() { return dialogHelper.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // Back from the system screen: if writing settings is now allowed, the saved request
            // goes on to the storage permission step; otherwise it is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) requestStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands over this playlist and starts at its current index, or 0 without
                    // a playlist, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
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
                // When the service holds other tracks, only the local current index moves and the
                // rows are redrawn to show the new selection; nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, and the toast tells which one is now
                // active.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // cycle through the repeat modes
                switch(repeatMode) {
                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                    default: break;
                }
            }
        }
    }

    /**
     * First step of setting a sound on devices that need it: the user must allow this app to
     * change system settings. OK opens the MANAGE_WRITE_SETTINGS screen for this package with
     * request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch(i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings screen show this app's entry
                        // directly.
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        startActivityForResult(intent, 50); break;
                    case DialogInterface.BUTTON_NEGATIVE: default: pendingPermissionRequest = -1; pendingPermissionIndex = -1; break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean wasProcessed = true; int index = menuItem.getItemId();
        if (index != View.NO_ID) {
            int groupId = menuItem.getGroupId();
            switch(groupId) {
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        // Sound entries run in two steps: write-settings access first when it is
                        // missing, then storage permission. Both paths end in setAsSound with type
                        // 1, 2 or 4.
                        if (canWriteSettings()) requestStoragePermission(1, index);
                        else requestWriteSettingsPermission(1, index);
                    }
                    break;
                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) requestStoragePermission(2, index);
                        else requestWriteSettingsPermission(2, index);
                    }
                    break;
                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) requestStoragePermission(3, index);
                        else requestWriteSettingsPermission(3, index);
                    }
                    break;
                case 4: { // share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String message = describeTrack(audioItem);
                                if (message.length() == 0) message = getString(R.string.listening_to, ColorResolver.resolve(this, defaultColor));
                                // The share text goes out as a plain-text ACTION_SEND; without an
                                // item or a playlist, a toast explains and nothing is started.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null) startActivity(intent);
                    }
                    break;
                }
                case 6: { // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Showing dialog 3 runs onPrepareDialog, which starts the fetch for
                            // trackInfoItem.
                            trackInfoItem = audioItem; showDialog(3);
                        }
                    }
                    break;
                }
                case 11: { // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only cacheable, non-live items can be downloaded. A bound cache service
                        // is called directly; otherwise a DOWNLOAD intent starts AudioCacheService
                        // with the URI and the auto-play flag (true for this entry, false for the
                        // plain download entry).
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName(); getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: { // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null && cacheService != null) {
                        // Cancelling works only with a bound cache service; there is no intent
                        // fallback.
                        AudioItem item = playlist.getItem(index); if (item != null) cacheService.cancelDownload(item.uri);
                    }
                    break;
                }
                case 14: playTrackAt(index); getAnalyticsEventName(); getActivityTitleForAnalytics(); break;
                case 15: playTrackAt(index); getAnalyticsEventName(); getActivityTitleForAnalytics(); break;
                case 16: { // pause
                    // Pause applies only when the service has these tracks and the chosen index is
                    // its current track. startIndex and resume-on-load are reset before the pause is sent.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: { // stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    // Resets the recorded cache size of the track to 0, and when the track is the
                    // service's current one, also seeks it back to the start. The rows are redrawn
                    // only if something was reset; with no cache service and a track that isn't
                    // current, nothing happens.
                    if (audioService != null && playlist != null) {
                        boolean wasStopped;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) cacheService.setItemSize(playlist.getUri(index), 0);
                            wasStopped = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                            wasStopped = true;
                        } else {
                            wasStopped = false;
                        }
                        if (wasStopped) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: { // delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The cached file is deleted through the bound service, or through a
                            // DELETE intent when the service is not bound.
                            if (cacheService != null) cacheService.deleteItem(audioItem.uri);
                            else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: wasProcessed = super.onContextItemSelected(menuItem);
            }
        } else wasProcessed = super.onContextItemSelected(menuItem);
        return wasProcessed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305710_activity_title);
        ViewStub viewStub;
        viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            // NO_ID as the inflated id lets the inflated root keep the id from its own layout; a
            // failed inflate hides the stub.
            viewStub.setLayoutResource(R.layout.music_controls); viewStub.setInflatedId(View.NO_ID);
            View mc = viewStub.inflate();
            if (mc == null) viewStub.setVisibility(View.GONE);
        }
        // The play and pause buttons are cached in fields that updatePlayPauseButtons also fills
        // lazily.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton imageButton;
        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that item changes do not resize the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) defaultColor = ColorResolver.resolve(this);
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Info counts as pending if a fetch was running or the dialog was open; that removes
            // the age limit on the saved playlist below.
            trackInfoPending = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last title is shown at once, before the service reconnects.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Consumed later by onServiceConnected or setupAdapter, whichever first has both a
        // playlist and a service.
        needsInitialRefresh = savedInstanceState == null;
        // If the manager is already loading (for example after a rotation), no second request is
        // sent; its broadcast will still reach PlaylistManagerReceiver once onStart registers it.
        boolean isLoading = Audio305710_PlaylistManager.isLoading(this);
        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305710_track_types, R.array.Audio305710_track_files);
            if (playlistExpandable) {
                // The refresh action is offered only for playlists the manager can rebuild.
                needRefreshAction = true;
                // a saved playlist of any age is accepted while track info is shown or pending
                long maxAgeMillis = showingTrackInfo || trackInfoPending ? 0L : DateUtils.DAY_IN_MILLIS;
                // The age limit is sent along with the LOAD request.
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305710.PlaylistManager.action.LOAD", null, this, Audio305710_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305710_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(intent);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays under a fixed playlist id, with the stored modes, and goes to the adapter
                // at once.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.playlistId = "Audio305710/playlist_788346_504518_305710";
                Playlist.PlaylistExpander expander = pe.addTracks(this, R.array.Audio305710_track_files, R.array.Audio305710_track_titles, R.array.Audio305710_track_descriptions, R.array.Audio305710_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // While loading, a fresh start computes the flags itself; a restored state already
            // brought them back from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio305710_track_types, R.array.Audio305710_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh action now, or defers it until the menu
            // exists.
            if (Audio305710_PlaylistManager.isExpanding(this)) showRefreshAction();
        }
        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display disp = windowManager.getDefaultDisplay();
        if (disp != null) displayRotation = disp.getRotation();
        // -1 means no toolbar swatch yet, so the accent comes from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        Dialog dialog;
        switch(dialogId) {
            case 2: { // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text and scroll views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
                        })
                        .create();
                break;
            }
            case 3: { // progress while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch, forgets the item so it
                        // is not saved as pending, and removes the dialog so the next request
                        // builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true); trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: dialog = super.onCreateDialog(dialogId); break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) { trackInfoTask.cancel(true); trackInfoTask = null; }
        trackInfoItem = null; audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean wasProcessed = false;
        switch(menuItem.getItemId()) {
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) message = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isCacheable()) {
                        if (message.length() > 0)
                            message = message + " ";
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) message = getString(R.string.listening_to, getString(R.string.Audio305710_activity_title));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                wasProcessed = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved before the playlist manager is asked to rebuild the
                // list, so setupAdapter can scroll back to it afterwards.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                wasProcessed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat entries are handled only with a playlist; without one the item goes on to
                // the superclass.
                if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); wasProcessed = true; }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) { setRepeatMode(Playlist.RepeatMode.OFF, null); wasProcessed = true; }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); wasProcessed = true; }
                break;
            case R.id.stop:
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                wasProcessed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                wasProcessed = true;
                break;
            default:
                break;
        }
        return wasProcessed || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause(); savePlaybackState(); retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) textView.setText(trackInfoTitle);
                    else textView.setText(getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) { textView.setText(trackInfoArtist); textView.setVisibility(View.VISIBLE); }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) { textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) { textView.setText(trackInfoYear); textView.setVisibility(View.VISIBLE); }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) { textView.setText(trackInfoShoutcast); textView.setVisibility(View.VISIBLE); }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) { textView.setText(trackInfoDescription); textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so that it runs after layout, when the text has a
                        // height to scroll within.
                        if (scrollView != null) scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Live streams are queried over the network unless this stream already gave no
                    // metadata, in which case the empty result is shown directly.
                    if (hasNewTrackInfoHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new Audio305710TrackCallback(this, audioItem));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    TrackInfoListener fileTaskListener = new Audio305710TrackInfoListener(this, audioItem);
                    // Bundled assets are read through a file descriptor from the asset manager;
                    // any other file is read by URI with RemoteTrackInfoTask.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTaskHandler = new AssetTrackInfoTask(fileTaskListener);
                        trackInfoTask = assetTaskHandler;
                        try {
                            String uri = audioItem.uri, folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves "a.mp3" as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTaskHandler.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ex) {
                            // If the asset can't be opened, the pending state is cleared and the
                            // empty result is posted, so the progress dialog is removed and the
                            // title and description are still shown.
                            ex.printStackTrace(); trackInfoTask = null; trackInfoItem = null;
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, TrackMetadata.empty());
                                }
                            });
                        }
                    } else {
                        RemoteTrackInfoTask fileTaskHandler = new RemoteTrackInfoTask(fileTaskListener);
                        trackInfoTask = fileTaskHandler;
                        fileTaskHandler.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Dialog 3 without an item (for example after a restore with nothing pending) is
                // just removed again.
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int groupId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF: groupId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: groupId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: groupId = R.id.repeat_mode_all; break;
                    default: groupId = R.id.repeat_mode_off; break;
                }
                menuItem = subMenu.findItem(groupId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(pendingPermissionIndex, 1); break;
            case 2: if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(pendingPermissionIndex, 2); break;
            case 3: if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(pendingPermissionIndex, 4); break;
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Only screens with a loadable playlist refresh AdManager.
     */
    @Override
    protected void onRestart() { super.onRestart(); if (playlistExpandable) AdManager.refresh(); }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) { super.onRestoreInstanceState(bundle); }

    @Override
    protected void onResume() { super.onResume(); }

    @Override
    public Object onRetainCustomNonConfigurationInstance() { retainingInstance = true; return super.onRetainCustomNonConfigurationInstance(); }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            // The flag takes the return value of bindService at once, so a second onStart does not
            // bind again before the connection callback runs.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305710.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305710.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305710.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
        // This runs before any connection callback, so it uses the service reference from an
        // earlier binding or leaves the seek bar disabled.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio305710_PlaylistManager.isSaving(this)) savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true); cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) { unbindService(audioServiceConnection); serviceBound = false; serviceBindRequested = false; }
        if (cacheServiceBound) { unbindService(cacheServiceConnection); cacheServiceBound = false; cacheService = null; }
        if (audioServiceReceiver != null) { unregisterReceiver(audioServiceReceiver); audioServiceReceiver = null; }
        if (setRingtoneReceiver != null) { unregisterReceiver(setRingtoneReceiver); setRingtoneReceiver = null; }
        if (playlistManagerReceiver != null) { unregisterReceiver(playlistManagerReceiver); playlistManagerReceiver = null; }
        // refreshPlaybackUi writes the title only when trackTitleView is null, so clearing it
        // makes the next refresh show the current text again.
        trackTitleView = null; seekBar = null;
        // onServiceConnected starts the blinking again after the next bind when playback is paused.
        stopBlinking();
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int statusBarColor) {
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicLayout != null) musicLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * With -1 the accent is the primary color of the toolbar theme; otherwise it is the given
     * color. The icon color is the theme's secondary color, with the accent as fallback. Shuffle
     * and repeat start in the icon color, and every other control uses the accent.
     */
    private void applyThemeColors(int statusColor) {
        if (statusColor == -1) {
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0) accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
        } else accentColor = statusColor;
        iconColor = accentColor;
        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0) iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), accentColor);
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(accentColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(accentColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(accentColor);
    }

    /**
     * True only when a service is bound and holds the same tracks as this playlist; most playback
     * UI and every broadcast handler depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() { return (audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist()); }

    private static String getAnalyticsEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() { return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true; }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE marks a device
        // without voice calls, which can't use a ringtone.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean cachedFileExists(String uri) {
        // Needs a bound cache service and a non-empty URI; the file path comes from the service.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    private void startBlinking() {
        if (blinker != null) blinker.start();
    }

    private void stopBlinking() {
        // Stopping needs the time view; the view is made visible again so the flashing never
        // leaves it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up only if not cached; the time text is reset even when there is
        // no bar.
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // hands the given playlist to the service, keeping the service's current track selected when it has the same tracks
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds other tracks than the old or the new playlist, it is left
        // untouched. Otherwise the service's current track is found in the new playlist, first by
        // item and then by URI, and selected there before the playlist is handed over with the
        // service's playback state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item there is the service's
                    // current item; otherwise the current item is searched for in the new list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The playback state is copied so savePlaybackState records what the service is
                // doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background pass that brings the cache records in line with the playlist. Complete entries
     * are marked incomplete unless the file exists while removeUnused is set; QUEUED entries are
     * downloaded when auto-download is on; PLAYING or STREAMING marks on tracks other than the
     * current one become STOPPED; and the current track gets the service's state. The activity
     * field must be set before execute, and onPostExecute redraws the rows if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio305710 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemWasChanged;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean removeUnused = CachePreferences.isCacheEnabled();
                boolean queue = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSameTracks = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used when the service plays other tracks, so no item
                    // matches as current.
                    AudioItem currentTrack = isSameTracks ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    itemWasChanged = false;
                    // isCancelled is checked on every item, so cancel in onStop ends the pass
                    // early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean audioItemIsCurrent = audioItem.isSameAs(currentTrack);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Complete entries are marked incomplete, except when unused
                                // files are to be removed and the cached file exists.
                                if (cacheItem.complete && !(removeUnused && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setItemComplete(uri, false);
                                    itemWasChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded without auto-play, and only when
                                // the item is cacheable and not live.
                                if (queue && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSameTracks || !audioItemIsCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemWasChanged = true;
                                }
                            }
                            // make sure the cache reflects the current playing or paused state
                            if (isSameTracks && audioItemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) { activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING); itemWasChanged = true; }
                                    else { activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING); itemWasChanged = true; }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED); itemWasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistSize = activity.playlist.size();
                    itemWasChanged = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.containsItem(uri) && activity.cacheService.getCacheItem(uri).complete && !(removeUnused && activity.cachedFileExists(uri))) {
                                activity.cacheService.setItemComplete(uri, false); itemWasChanged = true;
                            }
                        }
                    }
                }
            } else {
                itemWasChanged = false;
            }
            return new Boolean(itemWasChanged);
        }
        @Override protected final void onCancelled() { }
        @Override protected final void onPostExecute(Object result) {
            Boolean itemWasChanged = (Boolean)result;
            // A cancelled task changes nothing on screen, even if some records were already
            // updated.
            if (!isCancelled() && itemWasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends a track to SetRingtoneService as ringtone (1), notification (2) or alarm (4). External
     * storage must be mounted, the index valid and the item not a live stream; a ringtone also
     * needs telephony. Each failed check shows a toast instead. The item, the playlist folder and
     * the type travel as extras.
     */
    private void setAsSound(final int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem ringtoneItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    ringtoneItem = playlist.getItem(trackIndex);
                }
                if (ringtoneItem != null) {
                    if (ringtoneItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (hasTelephony() || type != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps 1, 2 and 4 to display names; any other type throws IllegalArgumentException, and every
     * call here passes one of those three.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        switch(type) {
            case 1: name = getString(R.string.ringtone); break;
            case 2: name = getString(R.string.notification_sound); break;
            case 4: name = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which switches on the button it receives; dismissing
        // without a button goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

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
     * Shuffling on reshuffles the local playlist, and the service's playlist only if its order now
     * differs from ours. When both fields hold the same object, the first shuffle already changed
     * it, hasSameOrder is true, and it is not shuffled twice. The mode is saved under
     * "PLAYLIST_MODE" with a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist sPlaylist;
        if (audioService != null) {
            sPlaylist = audioService.getPlaylist();
        } else {
            sPlaylist = null;
        }
        if (sPlaylist != null) {
            sPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentPlaylist = playlist != null ? !sPlaylist.hasSameOrder(playlist) : true;
                if (differentPlaylist) sPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences store = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (store != null) {
            SharedPreferences.Editor editor = store.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Sequential shows the plain shuffle icon in the icon color; shuffle keeps the icon and
        // tints it with the accent.
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch(mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, the local playlist, the icon and the "REPEAT_MODE" preference,
     * in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences store = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (store != null) {
            SharedPreferences.Editor editor = store.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF uses the repeat icon in the icon color, ONE_TRACK the repeat-one icon in the accent,
        // ALL_TRACKS the repeat icon in the accent.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch(repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored preference wins and defaults to OFF when absent; valueOf throws on an unknown
     * name. The playlist or service fallback runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences store = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (store != null) {
            repeatMode = Playlist.RepeatMode.valueOf(store.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup for shuffle under "PLAYLIST_MODE", with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences store = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (store != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(store.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private ImageButton playButton, pauseButton;
    /**
     * Pause is shown only while the service is playing this playlist, play otherwise; exactly one
     * of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) { if (showPause) playButton.setVisibility(View.GONE); else playButton.setVisibility(View.VISIBLE); }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) { if (showPause) pauseButton.setVisibility(View.VISIBLE); else pauseButton.setVisibility(View.GONE); }
    }

    /**
     * Selects the index locally, then, if the adapter has an item there and a service exists,
     * hands the playlist to the service and sends a play intent for that index. If the service
     * isn't bound yet, the same intent is used to bind; otherwise the controls are refreshed at
     * once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) audioItem = adapter.getItem(index);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi write the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Builds an empty playlist with the fixed id and the stored modes, places it in the manager's
     * static slot, and sends EXPAND with the four resource array ids and the file name. Because
     * SAVE_AFTER_EXPANDING is set, the PLAYLIST_EXPANDED handler doesn't save again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305710.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305710_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305710/playlist_788346_504518_305710";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio305710_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305710_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305710_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305710_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305710_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305710_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the saved list position. On a fresh launch it starts track 0 when the service is stopped or
     * paused on other tracks; playback of any kind on these tracks is left alone.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305710));
            else {
                adapter = recyclerView.getAdapter();
                if (adapter != null) ((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
            SharedPreferences store = getPreferences(MODE_PRIVATE);
            if (store != null) {
                // No saved position scrolls to the top.
                int index = store.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(index);
            }
            if (needsInitialRefresh && playlist != null && audioService != null) {
                boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrackAt(0);
                }
                needsInitialRefresh = false;
            }
        }
    }

    /**
     * The first fully visible row is stored; -1 (no row fully visible) is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences store = getPreferences(MODE_PRIVATE);
            if (store != null) {
                SharedPreferences.Editor editor = store.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showRefreshAction() {
        // Expands the refresh entry's action view. Without the menu, the request is kept in
        // startProgressWhenReady until onCreateOptionsMenu runs.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem); startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void hideRefreshAction() {
        // Collapses the action view and clears any deferred request, so a later menu creation does
        // not expand it.
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Cached title view; null forces a lookup, and in refreshPlaybackUi also a rewrite of the
     * title.
     */
    private TextView trackTitleView;

    private SeekBar seekBar;
    /**
     * Polls the service position and reposts itself every 1000 ms while the service is playing, so
     * the loop ends by itself once playback stops. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The playlist travels through the manager's static slot, not the intent; the SAVE intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305710.PlaylistManager.action.SAVE", null, this, Audio305710_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305710_playlist.json");
        Audio305710_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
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
     * Handles the manager's results. LOADED and EXPANDED install the new playlist with the stored
     * modes, sync it to the service, refill the adapter and redraw the mode icons; LOADED also
     * saves it and refreshes the controls. NOT_LOADED falls back to expanding from the resources,
     * and an ERROR whose status is ERROR_EXPANDING hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: the service takes the new list
                // only if it is empty or held the same tracks as the old one.
                boolean isLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio305710_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();
                    // The loaded playlist is saved again through the manager.
                    savePlaylist();
                    // Handing the list over again here also covers a service with no playlist,
                    // which syncServicePlaylist leaves as it is.
                    if (isLoaded) { audioService.setPlaylist(playlist); audioService.startIndex = 0; }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) expandPlaylist();
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for a load, evaluated against the playlist before expansion.
                boolean isExpanded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio305710_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();
                    if (isExpanded) { audioService.setPlaylist(playlist); audioService.startIndex = 0; }
                }
                // Expansion is over whether or not a playlist came back, so the refresh action is
                // collapsed.
                hideRefreshAction();
            } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305710.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. State changes switch the
     * play/pause buttons, the flashing time and the seek bar, then redraw the rows. Position
     * changes move the bar, now-playing changes set the title, and errors show their message as
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    switch (playbackState) {
                        case Preparing:
                            // Preparing shows the new title and the pause button, and resets the
                            // time to zero before the first position arrives.
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stop clears the title unless it already shows the "no track" text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) { setTrackTitle(""); }
                            break;
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        // Example: a text arriving after a stop, while the title isn't "no track",
                        // is replaced by an empty title. An empty or missing text shows "no
                        // track".
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else nowPlaying = getString(R.string.no_track);
                    setTrackTitle(nowPlaying);
                } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)
                        && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    private TextView currentTimeView;
    /**
     * The view is looked up once and cached; the blink timer uses the same field.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private TextView totalTimeView;
    private void setTotalTime(String text) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * The text is kept in statusText so it survives recreation and can be compared by the
     * receivers.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Enables the seek bar only while the service plays this playlist. It sets the maximum to the
     * duration, shows position and total time ("0:00" for -1), starts the one-second poll if
     * playing, and installs a listener that seeks on user drags. In every other case the bar is
     * disabled.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        // The title is written only when the view isn't cached, so the service's
                        // text does not overwrite one set by a broadcast.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // A drag always updates the shown time, but it seeks only if the
                            // service still plays this playlist.
                            if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else seekBar.setEnabled(false);
        }
    }
}
