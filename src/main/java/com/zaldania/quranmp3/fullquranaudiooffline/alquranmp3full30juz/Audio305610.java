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
import android.graphics.drawable.Drawable;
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
 * Implements the adapter's row-click and context-menu listener interfaces itself, which is why
 * refreshTrackList can pass this activity to PlaylistAdapter for both roles.
 */
public class Audio305610 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a stop or a new
     * now-playing text may blank the title.
     */
    private String statusText;
    /**
     * Assigned in onServiceConnected and cleared in onDestroy; because binding is asynchronous,
     * nearly every method checks it for null before use.
     */
    private AudioService audioService;
    /**
     * Assigned when the cache service connects and cleared on disconnect or in onStop; download
     * and delete menu actions fall back to starting the service with an intent while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Created and registered in onStart, unregistered and set back to null in onStop; null
     * therefore means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds the boolean returned by bindService in onStart, so it is true as soon as the bind was
     * accepted, before the connection callback runs; onStop unbinds only when it is true.
     */
    private boolean cacheServiceBound;

    /**
     * Cancelled and dropped in onStop, so any running pass over the cache records ends when the
     * activity stops.
     */
    private CacheStateTask cacheTask;

    // Playlist properties
    private Playlist playlist;

    /**
     * Dropped together with audioCacheService when the cache service disconnects.
     */
    private CacheLoader cacheHolder;

    // Menu items
    private MenuItem refreshMenuItem;

    // The track list
    protected RecyclerView trackList;
    /**
     * Its first fully visible row is saved as listIndex by savePlaybackState and scrolled back to
     * by refreshTrackList.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True only for a fresh start without saved state. Whichever of onServiceConnected and
     * refreshTrackList first finds both a playlist and a service uses it to autoplay track 0 and
     * clears it, so playback starts at most once and not again after rotation.
     */
    private boolean needsInitialLoad;

    // Used by Activity state persistence
    private boolean playlistExpandable;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu sees it and starts the spinner then. Saved and restored with the
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only for
     * expandable playlists.
     */
    private boolean needRefreshAction;

    // Used by track info dialog
    AudioItem pendingTrackInfoItem;
    /**
     * URI of the last live stream whose metadata lookup came back empty; onPrepareDialog skips a
     * new network lookup for that same URI. Saved under the key LastBad7Html.
     */
    volatile String lastFailedUrl;
    /**
     * Inflated by onCreateDialog for the info dialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings are filled by fillTrackInfo and shown by onPrepareDialog, where a null
     * or empty string hides its section; all are saved and restored so the dialog survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's text; reset to 0 for each new lookup and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True from the moment onTrackInfoLoaded shows the info dialog until OK or cancel closes it;
     * it gates filling the dialog and saving its scroll offset.
     */
    boolean showingTrackInfo;

    // Track info tasks
    TrackInfoTask trackInfoTask;

    // Playback properties
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType, remembers which track and which sound type a ringtone,
     * notification or alarm request is for while dialogs, the settings screen or the permission
     * prompt are open; -1 in both means nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Time/position controls
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText; the blink timer and state handlers toggle its
     * visibility only once it has been found.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view; set to null in onStop and in playTrackAt so setTrackTitle looks it up
     * again, and updateSeekBar writes the now-playing text only while it is null.
     */
    private TextView trackTitleView;

    // Transport controls
    private ImageButton playButton;
    /**
     * Play and pause buttons swap visibility in updatePlayPauseButtons, so only one of them shows
     * at a time.
     */
    private ImageButton pauseButton;

    /**
     * A single Toast reused by showToast so repeated shuffle or repeat taps replace the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Recomputed by applyToolbarTheme in onCreate before any icon is tinted; it tints play, pause,
     * previous, next, the title and times, and a shuffle or repeat indicator that is on.
     */
    private int activeIconColor = -536870913;
    /**
     * Tint for a shuffle or repeat indicator that is off; derived from the active color by
     * applyToolbarTheme.
     */
    private int inactiveIconColor = -536870913;
    /**
     * Background of the control strip when onToolbarSwatchReady receives a real color.
     */
    private int toolbarColor;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrackAt binds again
     * when it is false.
     */
    private boolean audioServiceBound = false;
    /**
     * Set when bindService is called, before the connection arrives, so onStart does not bind
     * twice and onStop unbinds even a bind that has not connected yet.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the context menu entries built in onCreateTrackContextMenu and their
     * handlers in onContextItemSelected, and the share action bar item in onCreateOptionsMenu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the next blink tick applies to the current-time view; flipped after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity, and used to post dialog
     * work from info-lookup callbacks back to that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be
     * navigated to.
     */
    private static ParentChecker navigationHelper = new ParentChecker();
    private static boolean firstRun = true;
    private int initialRotation = -1;

    /**
     * False after each onPause and true once onRetainCustomNonConfigurationInstance runs.
     */
    private boolean retainingInstance;

    /**
     * Bound from onStart and playTrackAt; on connect it hands playlists between the activity and
     * the service and may start the first track, and on disconnect only the bound flag is cleared.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get the service that was returned by the binder
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

            // Enables and fills the seek bar now that the service can report position and
            // duration.
            updateSeekBar();

            // A service that is already paused when the activity binds gets the blinking time
            // display, the same as a Paused broadcast would give.
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused) {
                // Blink the time display while paused
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service is given this playlist but not started: startIndex 0 and
                // autoplay off leave playback to an explicit play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // If the service doesn't have a playlist set it
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When both describe the same playlist, the activity adopts the service's
                    // object so the current index and shuffle order live in one place, and the
                    // adapter is pointed at it too.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Update the activity's playlist to match the service's
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // needsInitialLoad is true only when the activity was created without saved state.
                // Auto-play of the first track therefore happens once, not after rotation. It is
                // cleared so that refreshTrackList does not start it again.
                // A service playing or paused on this same playlist is left alone.
                if (needsInitialLoad) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    needsInitialLoad = false;
                }
            }

            // Icons reflect the persisted modes, not the service's, because getShuffleMode and
            // getRepeatMode read preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Settings.System.canWrite exists from API 23; on older versions there is no runtime check and
     * writing is assumed to be allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Starts from true, so a device without a TelephonyManager counts as having telephony; only a
     * phone type of PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        final TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephony != null) {
            final int phoneType = telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Entry step when the app may not write system settings: it stores the type and index, asks
     * the user, and on OK opens the system screen for this package with request code 50, which
     * onActivityResult matches to continue with setAsWithStoragePermission. Cancel, back or any
     * other answer resets both pending fields to -1.
     */
    private void requestWriteSettingsThenSet(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the system screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                    break;

                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showChoiceDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Second step, reached once system settings are writable: with WRITE_EXTERNAL_STORAGE granted
     * it calls setItemAsSound at once and clears the pending fields. Otherwise it requests the
     * permission with type as the request code, first showing an explanation dialog when the
     * platform says a rationale is due. The answer arrives in onRequestPermissionsResult, which
     * reads pendingTrackIndex, so the pending fields must stay set until then.
     */
    private void setAsWithStoragePermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        final int writeExternalStoragePermission =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingPermissionType still equals type here, so the request
                                // code matches a PERMISSION_CODE case in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio305610.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                            }
                            break;

                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showChoiceDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // No rationale is due, so the system prompt appears directly; type doubles as the
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Types 1, 2 and 3 map to the ringtone, notification and alarm RingtoneManager types;
            // another value sets nothing, and the pending fields are cleared either way.
            switch (type) {
                case PERMISSION_CODE_RINGTONE:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_CODE_NOTIFICATION:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_CODE_ALARM:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; back or a
     * touch outside goes to cancelListener instead, and no neutral button is added.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Bound from onStart; connecting points the shared cache service at this screen's cache file,
     * and disconnecting drops every reference to it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get the service that was returned by the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Runs on every connect, so the cache service is switched to this screen's cache file
            // before the menu and cache-state code of this activity talk to it.
            audioCacheService.switchCache("Audio305610_cache.dat");
        }

        // Clearing the references makes the download and delete menu actions fall back to intents
        // until the next connect.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHolder = null;
            audioCacheService = null;
        }
    };

    /**
     * Each tick toggles the current-time view: with blinkVisible starting false, the first tick
     * hides it and the second shows it, giving a blink while paused. Every place that stops the
     * timer also forces the view visible, so it is never left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Copies the service position into the seek bar and time text, then reposts itself after 1000
     * ms only while the service is playing, so a pause or stop ends the chain; updateSeekBar
     * starts it again. A position of -1 means none is known and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position = -1;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * -1 until onCreate resolves it through ColorResolver; used when the share text has no track
     * label.
     */
    int defaultAccentColor = -1;

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every entry takes the track position as its item id and an action-specific group id, so
     * onContextItemSelected can read back both the action and the track. Nothing is added for an
     * invalid position, and the info entry needs a non-null item.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone is offered only where telephony exists, matching the check setItemAsSound
            // makes again before starting the service.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids for context menu entries. Groups 1, 2 and 3 have the same values as
     * PERMISSION_CODE_RINGTONE, _NOTIFICATION and _ALARM, and onContextItemSelected passes those
     * numbers on as permission types.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD_PLAY = 12;
    private static final int MENU_GROUP_DELETE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_MARK_UNVIEWED = 18;
    private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;

    /**
     * Maps a RingtoneManager type to its display name for error messages; any other type throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(final int type) {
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
     * Checks in turn that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and for a ringtone that the device has telephony;
     * the first failed check shows a long toast and stops. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the type as extras and does the work, with its result
     * broadcasts going to SetRingtoneReceiver.
     */
    private void setItemAsSound(final int index, final int type) {
        // Make sure that the external storage is mounted
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(Audio305610.this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type is refused there.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio305610.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio305610.this, SetRingtoneService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio305610.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio305610.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(Audio305610.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item id is the track position set by onCreateTrackContextMenu; an id of -1 goes straight
     * to the superclass. Every known group returns true even when its guards made it do nothing,
     * and unknown groups are passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean success;
        final int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        // With settings writable the storage step runs now; otherwise the
                        // write-settings dialog comes first and onActivityResult resumes the flow.
                        // The same pattern holds for the notification and alarm cases with types 2
                        // and 3.
                        if (canWriteSettings()) {
                            setAsWithStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsThenSet(1, itemId);
                        }
                    }
                }
                break;

                case MENU_GROUP_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsWithStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsThenSet(2, itemId);
                        }
                    }
                }
                break;

                case MENU_GROUP_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsWithStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsThenSet(3, itemId);
                        }
                    }
                }
                break;

                case MENU_GROUP_SHARE: {
                    if (shareMenuEnabled) {
                        android.content.Intent sendIntent = null;
                        if (playlist != null) {
                            // The share text is built from the chosen row, not from what is
                            // playing; buildTrackLabel already wraps it in the listening_to
                            // string.
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                final String trackName = buildTrackLabel(audioItem);
                                String text;
                                if (trackName.length() > 0)
                                    text = trackName;
                                else
                                    text = getString(R.string.listening_to,
                                            ColorResolver.resolve(this, defaultAccentColor));

                                sendIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio305610.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio305610.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                }
                break;

                case MENU_GROUP_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            boolean isLiveStream = audioItem.type.isLiveStream();
                            // Only stores the item and shows the progress dialog; onPrepareDialog
                            // for PROGRESS_DIALOG_ID reads pendingTrackInfoItem and starts the
                            // matching metadata task.
                            pendingTrackInfoItem = audioItem;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                }
                break;

                case MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only cacheable, non-live items are downloaded. With the cache service
                        // bound the call goes to it directly; otherwise a DOWNLOAD intent starts
                        // the service with the item URI and an AUTOPLAY extra.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

                case MENU_GROUP_DOWNLOAD_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                case MENU_GROUP_DELETE: {
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                case MENU_GROUP_PLAY: {
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case MENU_GROUP_STREAM: {
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case MENU_GROUP_PAUSE: {
                    // Acts only when the service holds this playlist and the chosen row is its
                    // current track, so the pause intent is tied to the row the user picked.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio305610.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case MENU_GROUP_STOP: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, Audio305610.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case MENU_GROUP_MARK_UNVIEWED: {
                    if (audioService != null && playlist != null) {
                        boolean didSomething = false;
                        // For the track the service has current, playback is also rewound to 0 and
                        // the list always redraws. For any other row the cache record is reset
                        // only with the cache service bound, and only then does the list redraw.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Rewind to the start
                            audioService.seekTo(0);

                            // Reset the cached play position
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            }

                            didSomething = true;
                        } else {
                            // Reset the cached play position
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                                didSomething = true;
                            }
                        }

                        if (didSomething) {
                            final RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Uses the bound cache service when available, otherwise a DELETE intent carrying
                // the item URI starts it.
                case MENU_GROUP_DELETE_CACHED_FILE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(item);
            }

            success = true;
        } else {
            success = super.onContextItemSelected(item);
        }

        return success;
    }

    /**
     * Builds "title (artist, album, year)" from whichever of the three are non-empty, adds a space
     * and the item URI when hasUrl is true, and wraps the result in listening_to. Example: title
     * "T", artist "A", empty album, year "Y" gives "T (A, Y)". Without a title the URI alone is
     * used; a null item formats listening_to with an empty string.
     */
    private String buildTrackLabel(AudioItem item) {
        String title = "";
        if (item != null) {
            String episodeTitle = item.title;
            if (episodeTitle != null && episodeTitle.length() > 0) {
                String persons = item.artist;
                String body = item.album;
                String other = item.year;

                boolean hasPersons = persons != null && persons.length() > 0;
                boolean hasBody = body != null && body.length() > 0;
                boolean hasOthers = other != null && other.length() > 0;

                // Separators come only between parts that exist: artist and year without album
                // gives "(A, Y)", album alone gives "(B)".
                if (hasPersons || hasBody || hasOthers) {
                    title = episodeTitle + " (";
                    if (hasPersons) {
                        title += persons;
                        if (hasBody) {
                            title += ", " + body;
                        }

                        if (hasOthers) {
                            title += ", " + other;
                        }
                    }
                    else if (hasBody) {
                        title += body;
                        if (hasOthers) {
                            title += ", " + other;
                        }
                    }
                    else if (hasOthers) {
                        title += other;
                    }

                    title += ")";
                }
                else {
                    title = episodeTitle;
                }

                // A separating space is added only when the label already has text.
                if (item.hasUrl()) {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }
            } else {
                String filePath = item.uri;
                if (filePath != null && filePath.length() > 0)
                    title = item.uri;
            }
        }

        // Every path ends here, so the result always carries the listening_to wording around the
        // label.
        final String listeningTo = getString(R.string.listening_to, title);

        return listeningTo;
    }

    /**
     * Moves the playlist's current index first, so the row is marked even when nothing can play
     * yet. Playing needs an adapter item at index and a service reference; the playlist is handed
     * to the service and a play intent carries the index. If the service is not bound, the same
     * intent binds it and onServiceConnected finishes the setup; otherwise the seek bar is
     * refreshed at once.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // trackList is set in onCreate, so this must not run before onCreate has created it.
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                // The service gets this playlist object before the play intent, so the index in
                // the intent refers to it.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio305610.this,
                        audioService.getClass());
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
                startService(intent);

                // Set the track title
                trackTitleView = null;

                // bindService registers the connection at once, so serviceBindRequested is set
                // first to let onStop unbind it even if it never connects.
                if (!audioServiceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The view is found on first use; if the layout lacks it the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the stop and
     * now-playing checks stay correct.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Request codes for requestPermissions and also the type values carried through the
     * write-settings and storage steps; onRequestPermissionsResult maps each back to a
     * RingtoneManager type.
     */
    private static final int PERMISSION_CODE_RINGTONE = 1;
    private static final int PERMISSION_CODE_NOTIFICATION = 2;
    private static final int PERMISSION_CODE_ALARM = 3;

    /**
     * Ids of the managed dialogs built by onCreateDialog and filled or started by onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;

    /**
     * Names reported to the base activity's analytics; the title comes from the activity title
     * resource.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305610_activity_title);
    }

    /**
     * The base activity uses these class names for parent navigation.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background of -1 means no color was found, so the control strip keeps its own; the text
     * color, or -1, still goes to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int bodyTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Set color for playback controls
        applyToolbarTheme(bodyTextColor);
    }

    /**
     * With textColor -1 the active color is the toolbar theme's primary color, left as it was if
     * the theme attribute does not resolve; otherwise textColor is used. The inactive color starts
     * equal to the active one and is replaced by the theme's secondary color derived from it when
     * the theme resolves. Transport buttons, title and times get the active tint; the shuffle and
     * repeat indicators start inactive until updateShuffleIcon and updateRepeatIcon set them by
     * mode.
     */
    private void applyToolbarTheme(final int textColor) {
        if (textColor == -1) {
            final int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                final int color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                activeIconColor = color;
            }
        } else {
            activeIconColor = textColor;
        }

        // Without a toolbar theme both tints end up equal, so on and off indicators look alike
        // except for their drawables.
        inactiveIconColor = activeIconColor;

        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            final int color = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), activeIconColor);
            inactiveIconColor = color;
        }

        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start with the inactive tint; the mode-specific tint is applied when the
        // icons are updated after the service connects or a playlist arrives.
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Set color for time display
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * Inflates the control strip, wires every button to onClick, sets up the list and restores
     * saved state, then gets a playlist in one of three ways: a LOAD request to the playlist
     * manager for an expandable playlist, an immediate build from resource arrays otherwise, or,
     * while the manager is already loading, waiting for its broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305610_activity_title);

        // The control strip is a ViewStub in the main layout; it is inflated here and hidden if
        // inflation gives no view.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null){
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        // Pause
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Previous
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        // Next
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        // Shuffle
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        // Repeat
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Set up the track list
        trackList = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not change the list's own size, so RecyclerView can skip relayout of the
        // list itself.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Resolved once; a retained value other than -1 is kept.
        if (defaultAccentColor == -1)
            defaultAccentColor = ColorResolver.resolve(this);

        // Used by Activity state persistence
        boolean showingDialog = false;
        // Restores the info dialog data, pending lookup, spinner and refresh flags, and title text
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup means the progress dialog was showing, which later shortens the
            // playlist age limit.
            if (pendingTrackInfoItem != null)
                showingDialog = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These restored flags are overwritten below whenever the manager is not loading,
            // because the playlist is then requested again.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Any saved state, including a rotation, disables the first-track autoplay.
        needsInitialLoad = savedInstanceState == null;

        // While the manager is already loading this playlist, no second LOAD is sent and its
        // broadcasts are awaited instead.
        if (!Audio305610_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio305610_track_types,
                    R.array.Audio305610_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long expiredAfterMsecs;
                // 24 * 3600 * 1000 = 86,400,000 ms, so a saved playlist up to one day old is
                // accepted; while the info dialog or its progress dialog is being restored the age
                // limit sent is 0.
                if (!showingTrackInfo && !showingDialog)
                    expiredAfterMsecs = 24 * 3600 * 1000;
                else
                    expiredAfterMsecs = 0;

                // Load the saved playlist if it is recent enough
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305610.PlaylistManager.action.LOAD", null, this,
                        Audio305610_PlaylistManager.class);
                // The file name must match the one savePlaylistFile and expandPlaylist use, so
                // saved and loaded playlists are the same file.
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305610_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", expiredAfterMsecs);
                startService(intent);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with no manager involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305610/playlist_788346_504518_305610";

                expander = expander.addTracks(this,
                        R.array.Audio305610_track_files,
                        R.array.Audio305610_track_titles,
                        R.array.Audio305610_track_descriptions,
                        R.array.Audio305610_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The persisted modes are applied at build time, so the first list already shows
                // the saved shuffle and repeat settings.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshTrackList();
            }
        } else {
            // Only a fresh start recomputes these flags; a recreation keeps the values restored
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio305610_track_types,
                        R.array.Audio305610_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If an expansion is in progress the spinner is requested; with no menu yet,
            // startRefreshSpinner defers it to onCreateOptionsMenu.
            if (Audio305610_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The include layout for the ad
        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            initialRotation = display.getRotation();

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist, so playback of
     * a different playlist never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlaylistPlaying is true for paused and stopped states too, as long as the service
            // holds this playlist.
            if (isPlaylistPlaying()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState and NullPointerException when the STATE extra is missing.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // While a track prepares, the pause button shows, blinking stops with the
                        // time visible, and the time resets to 0:00.
                        case Preparing: {
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // Reset time to zero
                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                        }
                        break;

                        // updateSeekBar re-reads duration and position and restarts the one-second
                        // progress chain.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        break;

                        // Pause shows the play button and blinks the time; the progress chain ends
                        // on its own because the service no longer reports playing.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                        break;

                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        case Stopped: {
                            if (seekBar == null)
                                seekBar = (SeekBar) Audio305610.this.findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // If we're not showing an error, clear the display
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                        }
                        break;

                        default: break;
                    }

                    // Rows are redrawn after every state change.
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts are ignored while no seek bar is cached.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text =
                            intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text arriving while the service is
                    // stopped blanks the title unless the title currently shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        // Don't show any track title unless it's an error message
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null &&
                                        !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(text);
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // Error text replaces the title and stays until a later state or text
                    // broadcast changes it.
                    String text = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (text != null)
                        setTrackTitle(text);
                }
            }
        }
    }

    /**
     * True only with the cache service bound, a non-empty URL, and a file at the path the cache
     * service reports for it.
     */
    private boolean isCachedFilePresent(final String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Brings the cache service's per-item records in line with reality off the main thread:
     * complete flags are dropped when caching is off or the file is gone, queued items are
     * downloaded when auto-download is on, and play status is set for the service's current item
     * and reset for stale ones. It returns whether anything changed, so onPostExecute redraws only
     * then. The activity field must be set before execute, and the loops check isCancelled on each
     * item so onStop's cancel ends them early.
     */
    final class CacheStateTask extends AsyncTask<Object, Object, Object> {
        Audio305610 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both preferences are read once per run, so a change during the pass applies from
                // the next one.
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean downloadNewItems = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, isSamePlaylist is false and every
                    // PLAYING or STREAMING record here is reset to STOPPED below.
                    final AudioItem currentItem =
                            isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A complete record stays complete only while caching is enabled
                                // and its file exists; for example, a deleted file with caching on
                                // still loses the flag.
                                if (cacheItem.complete && !(cacheEnabled && activity.isCachedFilePresent(url))) {
                                    activity.audioCacheService.setItemComplete(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are only downloaded when auto-download is on and
                                // the item is cacheable and not live.
                                if (downloadNewItems && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadItem(item.uri, false, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark survives only on the service's
                                    // current item of this same playlist.
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item is marked STREAMING or PLAYING while playing,
                            // PAUSED while paused, and left alone when stopped.
                            if (isSamePlaylist && isCurrentItem) {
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
                    // Without the audio service only the complete flags are checked, since no play
                    // status can be known.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;

                            if (activity.audioCacheService.containsItem(url)
                                    && activity.audioCacheService.getCacheItem(url).complete
                                    && !(cacheEnabled && activity.isCachedFilePresent(url))) {
                                activity.audioCacheService.setItemComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * changed is always a Boolean from doInBackground, so the cast holds.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll offset is stored only while
     * that dialog shows; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view rather than the field, so the position the user
        // scrolled to is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels any running info lookup and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Request code 50 is the one requestWriteSettingsThenSet used. The result code is not
     * consulted: the permission is checked again, and if it is now granted and a request is
     * pending the flow continues with the storage step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    setAsWithStoragePermission(pendingPermissionType, pendingTrackIndex);
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file that setRepeatMode writes, defaulting to
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            final String modeString =
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode.
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        // These fallbacks are reached only when getSharedPreferences gives null.
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Applies the mode to the service and the activity playlist, updates the icon, persists it and
     * shows toastText if non-empty; menu calls pass null and get no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        // Set the service's repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set the playlist's repeat mode
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next getRepeatMode call, even right after,
                // reads the new value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Reads PLAYLIST_MODE from the same shared file, defaulting to SEQUENTIAL; an unknown stored
     * name makes valueOf throw IllegalArgumentException, and the fallbacks apply only when
     * preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            final String modeString =
                    preferences.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Choosing SHUFFLE reshuffles the activity playlist; choosing SEQUENTIAL only changes the mode
     * fields here. The new mode is then persisted with a synchronous commit and shown on the icon.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Activity playlist
        Playlist activityPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

            activityPlaylist = playlist;
        }

        // Service playlist
        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's playlist is shuffled only if there is no activity playlist or its order
        // differs, so when both are the same object, as after onServiceConnected adopts the
        // service's playlist, it is shuffled once and not twice.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Force the service's playlist to shuffle if the current one is different
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (activityPlaylist == null || !servicePlaylist.hasSameOrder(activityPlaylist))) {
                servicePlaylist.shuffle();
            }
        }


        updateShuffleIcon(shuffleMode);

        // Remember this playlist mode setting
        SharedPreferences preferences = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any other value
     * also reset the drawable to the shuffle icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Update the indicator icon
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable with the active tint, ALL_TRACKS the repeat drawable
     * with the active tint, and OFF or anything else the repeat drawable with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // Update the indicator icon
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case ONE_TRACK: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    view.setImageDrawable(drawable);
                    view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(drawable);
                    final int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    view.setColorFilter(primaryColor);
                    view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case OFF:
                default: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(drawable);
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Delegates to the static ParentChecker with this activity and the style key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Handles every control wired in onCreate; stop appears here only if a view with that id
     * routes to this listener.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;

            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity playlist to the service and resumes at the
                    // playlist's current index, or 0 without a playlist; unlike playTrackAt it
                    // does nothing when the service reference is missing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, Audio305610.this,
                            audioService.getClass());
                    int index = 0;
                    if (playlist != null)
                        index = playlist.getCurrentIndex();
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, Audio305610.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Audio305610.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service holds this playlist, previous and next go to the service;
                // otherwise only the playlist's current index moves and the list redraws, and
                // nothing plays until Play.
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null, Audio305610.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter activeAdapter = trackList.getAdapter();
                        if (activeAdapter != null) {
                            activeAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio305610.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, Audio305610.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter activeAdapter = trackList.getAdapter();
                        if (activeAdapter != null) {
                            activeAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio305610.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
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

                    default: break;
                }
            }
        }
    }

    /**
     * Writes to this activity's own preferences, separate from the shared file used for modes: the
     * first fully visible row, or 0 when none is, plus the playlist's playback state name and
     * current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * For expandable playlists the ad manager refreshes when the activity comes back from being
     * stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * The list position is saved on every pause, so refreshTrackList can restore it after a reload
     * or recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // Note that we're not retaining the instance
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; the next onPause
     * clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes everything onStart set up and drops cached views, so the next onStart starts from
     * fresh lookups and bindings.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist file is saved only for expandable playlists, and only when the manager is
        // not already saving.
        if (playlistExpandable && !Audio305610_PlaylistManager.isSaving(this))
            savePlaylistFile();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that never connected is unbound too, since bindService registered the connection
        // when it was called.
        if (audioServiceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            serviceBindRequested = false;
        }

        // The cache reference is dropped here because the disconnect callback is not delivered for
        // an explicit unbind.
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

        // Reset the track title view
        trackTitleView = null;

        // Reset the seek bar
        seekBar = null;

        // onServiceConnected starts the blinking again after the restart when playback is paused.
        if (blinkTimer != null)
            blinkTimer.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

        stopRefreshSpinner();
    }

    /**
     * Binds the audio service with a START intent unless a bind exists or is pending, binds the
     * cache service, registers the three receivers and refreshes the seek bar. Broadcasts sent
     * while the activity was stopped were not received, so the final updateSeekBar reads the state
     * directly from the service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Set the player type
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBindRequested is set before bindService so a later playTrackAt does not bind
        // again while this one is in flight.
        if (!audioServiceBound && !serviceBindRequested) {
            Intent intent;

            serviceBindRequested = true;

            intent =
                    new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, Audio305610.this,
                            AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!cacheServiceBound) {
            // bindService's return value decides cacheServiceBound, so a refused bind leaves
            // nothing for onStop to unbind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists the actions AudioServiceReceiver tests for, plus TRACK_CHANGED.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305610.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305610.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305610.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updateSeekBar();
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource ids carried in the
     * intent, then save it to the same file used by LOAD and SAVE. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        final Intent intent =
                new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305610.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio305610_PlaylistManager.class);

        // Create expander manager, set values
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305610/playlist_788346_504518_305610";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The built playlist carries only id, source, modes and owner; it is parked with the
        // manager before startService so the manager finds it when the EXPAND action arrives.
        Audio305610_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio305610_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio305610_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio305610_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio305610_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305610_playlist.json");
        // Asks the manager to save the result after expanding.
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshSpinner();
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // With no service or no new playlist nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();

                // When the service's playlist does not match the activity's current one, the new
                // playlist replaces it only if both describe the same playlist; for a different
                // one the method returns and the service keeps what it plays.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is kept while it still points at the service's
                    // current item; otherwise that item is looked up in the new playlist by item,
                    // then by URI. An index of -1 leaves the new playlist's current index as it
                    // is.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist takes over the service's playback state so both report the same
                // state.
                newPlaylist.playbackState = audioService.getState();
            }

            // With no service playlist the new one is simply installed, and in every path
            // startIndex is reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's, a failed load triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old one; true when the service has no playlist or the same one.
                boolean isPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the result through its static current playlist, which the
                // persisted modes then override.
                Playlist holder = Audio305610_PlaylistManager.getCurrentPlaylist();
                if (holder != null) {
                    playlist = holder;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist, now carrying the current modes and service index, is
                    // written back to its file.
                    savePlaylistFile();

                    // A service that was on the old playlist is handed the new object so both keep
                    // sharing it.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlaylistPlaying()) {
                        AudioService.PlaybackState state =
                                audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            // Blink the time display while paused
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No recent enough saved file, so the playlist is built anew.
                expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    wasPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist holder = Audio305610_PlaylistManager.getCurrentPlaylist();
                if (holder != null) {
                    playlist = holder;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even if the manager had no playlist to hand over.
                stopRefreshSpinner();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305610.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateStr =
                        intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                // PlaylistStatus.valueOf throws IllegalArgumentException for an unknown status
                // name; only ERROR_EXPANDING has an effect.
                if (stateStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateStr);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                        }
                        break;

                        default: {
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter once, passing this activity as its click and context-menu listener, and
     * afterwards only swaps the playlist in. It then scrolls to the row saved by savePlaybackState
     * and may autoplay the first track.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(Audio305610.this, Audio305610.this,
                        Audio305610.this, playlist, R.layout.audio_list_row_audio305610));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // listIndex is 0 when nothing was saved, so the list starts at the top.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            // Autoplay needs both the playlist and the service; if the service is not connected
            // yet, onServiceConnected makes the same decision later with needsInitialLoad still
            // set.
            if (needsInitialLoad) {
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // Here isPlaying means the service holds this playlist: track 0 starts when
                    // the service is stopped, or paused on a different playlist.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isPlaying)) {
                        playTrackAt(0);
                    }

                    needsInitialLoad = false;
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
     * Expands the refresh item's action view; if the options menu does not exist yet, the request
     * is remembered and replayed by onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request so a later menu creation does not start the spinner again.
     */
    void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Empty or null text shows nothing; otherwise the single shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(final String text) {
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
     * True only for a non-null URI other than the last one that returned no metadata; null is
     * never new.
     */
    private boolean isNewFailedUrl(final String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Refreshes the cached seek bar reference first, so a seek bar dropped in onStop is found
     * again. The bar stays disabled unless the service holds this playlist.
     */
    private void updateSeekBar() {
        SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);
        this.seekBar = seekBar;

        if (seekBar != null) {
            // isPlaylistPlaying already returns false without a service; the null check also
            // guards the calls below.
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                // Duration becomes the seek bar's maximum, so progress and seekTo use the same
                // units the service reports.
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress chain only while the service is actually
                    // playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }


                // fromUser filters out the setProgress calls from the progress chain and
                // broadcasts, so only drags seek; a drag after the service switched playlists
                // moves the time text but not playback.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            // Tell the media player or server to seek
                            if (audioService != null) {
                                if (isPlaylistPlaying())
                                    audioService.seekTo(progress);

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // Play and pause visibility follow the service's playing flag at the moment of the
                // refresh.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whether playing, paused or stopped; it means
     * the service is on this list, not that audio is sounding.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null)
            isPlaying = playlist.isSameAs(audioService.getPlaylist());

        return isPlaying;
    }

    /**
     * The pause button shows only when playing and the service holds this playlist; in every other
     * case the play button shows.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean playlistIsPlaying = isPlaying && isPlaylistPlaying();

        // Toggle the state of the play/pause buttons
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playlistIsPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playlistIsPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Parks the current playlist with the manager, then asks it to save to the shared playlist
     * file; setCurrentPlaylist must come before startService so the manager saves this playlist.
     */
    private void savePlaylistFile() {
        Intent intent =
                new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305610.PlaylistManager.action.SAVE", null, Audio305610.this,
                        Audio305610_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305610_playlist.json");
        Audio305610_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Example: item title "T" and song title "S" give "T", two line separators, then "S". A
     * non-zero status reads as online and 0 as offline, followed by listener counts and bitrate,
     * one per line. Artist, album and year are always cleared, so onPrepareDialog hides those
     * sections; the description always comes from the item.
     */
    private void fillTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Stream status text is built only when metadata arrived; without it the section is
            // empty and hidden.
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
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Set after both branches, so leftover values from an earlier lookup never reappear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to handler so it runs on the
     * thread that created the activity whatever thread reports the result: the progress dialog is
     * removed, the data filled, the scroll reset and the info dialog shown.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    // An empty result for a new URI is remembered, so asking about the same live
                    // stream again shows the dialog without another network lookup.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && isNewFailedUrl(item.uri)) {
                        lastFailedUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Builds the two managed dialogs; later showDialog calls reuse them, and onPrepareDialog
     * refreshes their contents each time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is inflated once per dialog creation and kept in trackInfoView so
                // onPrepareDialog and onSaveInstanceState can reach it.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            } break;

            // The progress dialog only shows a message; the lookup itself is started by
            // onPrepareDialog.
            case PROGRESS_DIALOG_ID: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and clears the pending
                // item, so no info dialog follows.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
            } break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog it fills the view from the trackInfo strings; for the progress dialog it
     * starts the lookup that matches the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                // The view is filled only while showingTrackInfo is set; onTrackInfoLoaded sets it
                // before calling showDialog.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            // An empty title shows the track_has_no_title text instead of a blank
                            // line.
                            if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                                tv.setText(getString(R.string.track_has_no_title));
                            else
                                tv.setText(trackInfoTitle);
                        }

                        // Artist/Performer
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        // Each section below follows the same rule: heading, divider line and text
                        // are shown together when the string is non-empty and all hidden
                        // otherwise.
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (artistTv != null) {
                                artistTv.setText(trackInfoArtist);
                                artistTv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (artistTv != null)
                                artistTv.setVisibility(View.GONE);
                        }

                        // Album
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTv = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (albumTv != null) {
                                albumTv.setText(trackInfoAlbum);
                                albumTv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (albumTv != null)
                                albumTv.setVisibility(View.GONE);
                        }

                        // Year
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTv = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (yearTv != null) {
                                yearTv.setText(trackInfoYear);
                                yearTv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (yearTv != null)
                                yearTv.setVisibility(View.GONE);
                        }

                        // Shoutcast
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (shoutcastTv != null) {
                                shoutcastTv.setText(trackInfoShoutcast);
                                shoutcastTv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (shoutcastTv != null)
                                shoutcastTv.setVisibility(View.GONE);
                        }

                        // Description
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTv = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (descriptionTv != null) {
                                descriptionTv.setText(trackInfoDescription);
                                descriptionTv.setVisibility(View.VISIBLE);

                                // Scrolling is posted so it runs after the filled text has been
                                // laid out; earlier the scroll view would have no height to
                                // scroll.
                                final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scroller != null) {
                                    scroller.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroller.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (descriptionTv != null)
                                descriptionTv.setVisibility(View.GONE);
                        }
                    }
                }
            } break;

            // Showing the progress dialog is what starts a lookup: live streams, assets and other
            // files each get their own task kind, and every path ends in onTrackInfoLoaded.
            case PROGRESS_DIALOG_ID: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream that already failed once goes straight to the info dialog
                        // with empty metadata.
                        if (!isNewFailedUrl(item.uri)) {
                            onTrackInfoLoaded(item, TrackMetadata.empty());
                        } else {
                            pendingTrackInfoItem = item;
                            StreamTrackInfoTask task = new StreamTrackInfoTask(new TrackListenerAdapter(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    } else {
                        // Non-live items share one TrackInfoLoadCallback; only the task kind
                        // differs.
                        pendingTrackInfoItem = item;
                        TrackInfoListener infoListener = new TrackInfoLoadCallback(this, item);

                        // Asset tracks are read through an AssetFileDescriptor from the app's
                        // assets.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(infoListener);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                // The playlist folder is prefixed when set: folder "audio" and URI
                                // "a.mp3" open "audio/a.mp3".
                                String dataFolder = (playlist != null) ? playlist.folder : null;
                                if (dataFolder != null && !"".equals(dataFolder))
                                    path = dataFolder + "/" + path;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onTrackInfoLoaded(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Anything neither live nor an asset is looked up from its URI by
                            // RemoteTrackInfoTask.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(infoListener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item both dialogs are removed and an error toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_ID);
                                removeDialog(PROGRESS_DIALOG_ID);
                                Toast.makeText(Audio305610.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            } break;
        }
    }

    /**
     * Keeps the share item as an always-visible action or removes it, and keeps the refresh item
     * only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item gets its icon and always-visible placement only when shareActionEnabled
        // is true.
        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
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

        // The refresh item is captured here, so a spinner requested before the menu existed starts
        // now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        // Update shuffle mode
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = null;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                else
                    item = subMenu.findItem(R.id.shuffle_mode_on);

                if (item != null)
                    item.setChecked(true);
            }
        }


        // Update repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // ALL_TRACKS and ONE_TRACK select their entries; OFF and anything else check
                // repeat_mode_off.
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type: a grant calls setItemAsSound with pendingTrackIndex, a
     * denial or empty result does nothing, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CODE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case PERMISSION_CODE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case PERMISSION_CODE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending fields are cleared for every request code, granted or not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handled items set success; any item left with success false is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        switch (item.getItemId()) {
            // This item only shows a long toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                success = true;
            } break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio305610.this,
                            audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;

            // The list position is saved before expanding so refreshTrackList can scroll back to
            // it when the new playlist arrives.
            case R.id.refresh: {
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                success = true;
            } break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat entries change the mode only when a playlist exists; without one they
            // fall through to the superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
            break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
            break;

            // A prepared service track is shared with its title, unless that is no_track, plus its
            // shareable URL. Otherwise the label of the playlist's current item is used, and the
            // activity title is the last resort.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUrl()) {
                            if (text.length() > 0)
                                text += " ";

                            text += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        text = buildTrackLabel(currentItem);
                    }
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to,
                            getString(R.string.Audio305610_activity_title));

                android.content.Intent sendIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                success = true;
            } break;
        }

        if (!success)
            success = super.onOptionsItemSelected(item);

        return success;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
