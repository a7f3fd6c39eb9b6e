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

import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.CacheItem.CacheState;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.RepeatMode;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener, so the views and the PlaylistAdapter are all given this activity as
 * their callback target.
 */
public class Audio305575 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    // Music playlist
    private Playlist playlist;

    // Custom parent checker
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Last text put in the title area by setTrackTitle. It is saved in the instance state, and
     * Stopped and now-playing broadcasts compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Content view of the track info dialog (id 2), inflated once in onCreateDialog;
     * onPrepareDialog fills its sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    // Audio service
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before onServiceConnected sets serviceBound, so
     * onStart does not bind twice and onStop still unbinds a connection whose callback has not
     * arrived yet.
     */
    private boolean bindRequested = false;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy; every use checks
     * it for null because clicks and broadcasts can arrive before the connection completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the value bindService returned for the cache service, so onStop unbinds only when the
     * bind was accepted.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop; its loop checks isCancelled before each track.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared together with cacheService when the cache service disconnects.
     */
    private CacheLoader cacheStatus;

    // State
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode and pendingTrackIndex carry a set-sound request across the rationale
     * dialog, the system permission dialog and the write-settings screen; -1 in either means
     * nothing is pending. The code is the sound type 1, 2 or 3 (ringtone, notification, alarm),
     * which also doubles as the storage permission request code.
     */
    private int pendingTrackIndex = -1;
    private int toolbarColor;
    /**
     * Replaced in onStart with the default play mode read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 means not yet resolved; onCreate fills it from ColorResolver once and keeps any other
     * value.
     */
    int themeColor = -1;

    // Options and capabilities
    private boolean canSetRingtone = true;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and which
     * onContextItemSelected acts on; the ringtone entry additionally needs phone service.
     */
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    /**
     * Read by onCreateOptionsMenu: true pins the share item to the action bar with its icon, false
     * removes it from the menu.
     */
    private boolean showShareAction = true;

    // Avoid multiple consecutive Toasts
    private Toast toast = null;

    // Progress bar/play time display
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTrackTitle and then cached; playTrackAt and onStop set it back to
     * null so that the next updateSeekBar pulls the now-playing text from the service again.
     */
    private TextView trackTitleView;
    /**
     * Found on first use by setCurrentTime and setTotalTime and cached afterwards; onStop does not
     * reset these two.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Play/pause buttons
    private ImageButton playButton;
    /**
     * updatePlayPauseButtons shows one of the two buttons and hides the other, so they occupy the
     * same place in the bar.
     */
    private ImageButton pauseButton;

    // Colors
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both colors start at the same value until applyThemeColors replaces them; activeColor tints
     * buttons, texts and indicators that are on, inactiveColor indicators that are off.
     */
    private int inactiveColor = 0xDFFFFFFF;

    // Blink timer
    private boolean blinkOn = false;
    /**
     * Created with the looper of the thread that constructs the activity, the main thread, so
     * showTrackInfo and onPrepareDialog can post dialog work to it.
     */
    private final Handler handler = new Handler();

    /**
     * Blinks the current-time label while playback is paused: started on Paused, stopped on
     * Preparing, Playing and Stopped, where the label is also made visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after applying, so each tick does the opposite of the last; the first
                // tick with blinkOn false hides the label.
                blinkOn = !blinkOn;
            }
        }
    });

    // Progress bar update task
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Re-reads the service position and reposts itself every 1000 ms only while the
            // service is playing; once isPlaying is false it stops, and updateSeekBar posts it
            // again on the next Playing state.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 means the service has no position yet; the label then falls back to 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        // Hook through which the superclass learns which layout to inflate for this screen.
        setContentView(R.layout.audio_main);
    }

    // Generate text for share and set ringtone fields
    private String formatTrackTitle(AudioItem audioItem) {
        // Format the track title for display by adding the artist, album
        // and year information, if available.
        String audioTitle = "";

        // An item without a title falls back to its uri and gets no artist, album or year.
        // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; only album "B"
        // gives "T (B)"; nothing extra leaves "T". An item with a URL then gets a space and its
        // uri appended. The result is wrapped in the listening_to string, and a null item yields
        // listening_to with an empty argument.
        if (audioItem != null) {
            audioTitle = audioItem.title;
            if (audioTitle == null || audioTitle.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    audioTitle = audioItem.uri;
                } else {
                    audioTitle = "";
                }
            } else {
                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                String yearName = audioItem.year;
                boolean hasArtistName = ((artistName != null) && (artistName.length() > 0));
                boolean hasAlbumName = ((albumName != null) && (albumName.length() > 0));
                boolean hasYearName = ((yearName != null) && (yearName.length() > 0));
                if (hasArtistName || hasAlbumName || hasYearName) {
                    audioTitle += " (";
                    if (hasArtistName) {
                        audioTitle += artistName;
                        if (hasAlbumName) {
                            audioTitle += ", " + albumName;
                        }
                        if (hasYearName) {
                            audioTitle += ", " + yearName;
                        }
                    } else {
                        if (hasAlbumName) {
                            audioTitle += albumName;
                            if (hasYearName) {
                                audioTitle += ", " + yearName;
                            }
                        } else {
                            if (hasYearName) {
                                audioTitle += yearName;
                            }
                        }
                    }
                    audioTitle += ")";
                }
                if (audioItem.hasUrl()) {
                    if (audioTitle.length() > 0) {
                        audioTitle += " ";
                    }
                    audioTitle += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, audioTitle);
    }

    // Sets the selected track as the requested sound if external storage may
    // be written, otherwise remembers the request and asks for the permission.
    private void setSoundWithPermission(int soundType, int trackIndex) {
        // The request is recorded first because the rationale dialog and the system permission
        // dialog both finish asynchronously, and their handlers read these fields instead of the
        // arguments.
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // The same listener serves both buttons; only OK goes on to
                                // request the permission, while cancel, any other button and
                                // cancelling the dialog all reset the pending request to -1.
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Allow permission
                                        ActivityCompat.requestPermissions(Audio305575.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // Cancel
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation is needed, the permission can be requested directly
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Permission has already been granted.
            switch (soundType) {
                // Types 1, 2 and 3 map to ringtone, notification and alarm, the same mapping
                // onRequestPermissionsResult uses; any other value does nothing but still clears
                // the pending fields.
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clean up variables that were just used
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Fills the track info fields from the item and the stream metadata.
    private void setTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        // metadata is compared by identity with the shared empty instance, so only that exact
        // object counts as no data. When the stream reports a song title, the title becomes the
        // item title, a blank line and the song title.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Builds a five-line block joined by the system line separator: online or offline by
            // whether status is non-zero, current and unique listeners, peak listeners, maximum
            // listeners and bitrate, each from a format string resource.
            trackInfoShoutcast =
                    ((metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            // There is no metadata to display.
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied here, so onPrepareDialog hides those sections
        // for freshly fetched info; only the title, the stream block and the description can
        // appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    // Dismiss the waiting dialog and show the metadata.
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        // Ends the wait for metadata. Clearing the task and the pending item first tells the wait
        // dialog's cancel listener and onSaveInstanceState that no lookup is running any more. The
        // dialog work is posted to handler, so it runs on the handler's thread whichever thread
        // the caller is on.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss the waiting dialog
                    removeDialog(3);
                    // The fields must be filled before showDialog(2), because onPrepareDialog
                    // reads them when the dialog is shown.
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A URL that produced no metadata is remembered, so the next info request for
                    // that same URL in onPrepareDialog skips the network fetch and shows empty
                    // info at once.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && isNewBadHtml(audioItem.uri)) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the optional toast; a null or empty
     * toast shows nothing, as the menu items use.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentAudioServicePlaylist;
        if (audioService != null) {
            currentAudioServicePlaylist = audioService.getPlaylist();
        } else {
            currentAudioServicePlaylist = null;
        }
        if (currentAudioServicePlaylist != null) {
            currentAudioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled on its own only when there is no local
                // playlist or its order differs. When it already has this one's order, it is not
                // shuffled a second time.
                if ((playlist == null) ? true : !currentAudioServicePlaylist.hasSameOrder(playlist)) {
                    currentAudioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        // Save playlist mode preference
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        // The file name and the PLAYLIST_MODE and REPEAT_MODE keys are shared with
        // loadPlaylistMode, loadRepeatMode and setRepeatMode, so they must stay identical
        // everywhere; commit writes synchronously before returning.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the drawable and use inactiveColor; SHUFFLE only
     * recolors, keeping the drawable already set.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service through its setter and on the local playlist directly, then
     * refreshes the indicator, stores REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save repeat mode preference
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat drawable
     * and differ only in tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one click listener, so callers must switch on whichButton; the cancel
     * listener handles the dialog being cancelled without any button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A playing state counts only when the service holds this playlist, so playback started from
     * another screen leaves the play button showing here. The buttons are found lazily and cached
     * in their fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean configRetained;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private boolean playlistExpandable;
    private boolean autoSyncPending;

    /**
     * Returns true if the audio service holds this activity's playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        // False while the service is unbound or before this screen's playlist exists.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Versions before M always return true, so sound actions there skip the write-settings request
     * and go straight to the storage permission step.
     */
    private boolean canWriteSettings() {
        // Android M and up require getting permission to
        // actually write settings.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
    }

    // Return true if the device has phone service, false if not.
    private boolean hasPhoneService() {
        // A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE
        // counts as none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) ? true : (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    // Menu item for the progress action bar view.
    private MenuItem refreshItem;
    // Refresh in progress flags
    private boolean progressWhenReady;
    /**
     * needRefreshAction keeps the refresh item in the options menu and is set for expandable
     * playlists; progressWhenReady remembers a refresh animation asked for before the menu
     * existed. Both are saved in the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * When the menu item does not exist yet, only progressWhenReady is set; onCreateOptionsMenu
     * then starts the animation once it has found the refresh item.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a later menu creation does not start the animation again.
     */
    void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Updates the seekbar, the time displays and the play/pause buttons
     * from the audio service if it plays this playlist.
     */
    private void updateSeekBar() {
        // The bar is looked up on every call because onStop drops the cached reference. It is
        // enabled only while the service plays this playlist; otherwise it is disabled and its
        // progress left as it was.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress is the position in
                    // whatever unit the service reports; the labels use TimeFormatter on the same
                    // values.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        // Not yet playing, show the current position as 0
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Kicks off progressUpdater, which then reposts itself every second for as
                    // long as playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set listener so user can change playback position.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Progress set by code, from progressUpdater or position
                                // broadcasts, also fires this callback with fromUser false and is
                                // ignored. A user drag seeks only when this playlist is playing,
                                // but the time label follows the drag in either case.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isCurrentPlaylistPlaying()) {
                                            audioService.seekTo(progress);
                                        }
                                        // Show updated time whether it's currently
                                        // playing or not.
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // Final sync of the play and pause buttons with the service's state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Asks the playlist manager to expand the playlist.
    private void expandPlaylist() {
        // The intent targets the playlist manager service. A playlist template built here without
        // tracks goes into the manager's static slot before startService, and the extras name the
        // resource arrays for files, titles, descriptions and types plus the JSON file to save
        // into after expanding. The reply comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305575.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio305575_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The key has to be different for each audio activity.
        builder.playlistId = "Audio305575/playlist_788346_504518_305575";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadPlaylistMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio305575_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio305575_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio305575_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio305575_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio305575_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305575_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The refresh item spins until stopRefreshAnimation runs on the expanded or error
        // broadcast, or in onStop.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist,
     * then scrolls back to the saved row. Does nothing before onCreate has set recycler.
     */
    private void refreshPlaylistView() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305575));
            } else {
                // Set the playlist on the existing adapter if there is one.
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }

            // Restore the previous list position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // listIndex is written by savePlaybackState on pause and before a refresh; a
                // missing key scrolls to row 0.
                int firstVisibleIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleIndex);
                }
            }
            // autoSyncPending is true only on a fresh creation. Whichever of this method and
            // onServiceConnected first sees both the playlist and the service decides about track
            // 0 and clears the flag; here track 0 starts when the service is stopped, or paused on
            // a different playlist.
            if (autoSyncPending) {
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                    autoSyncPending = false;
                }
            }
        }
    }

    /**
     * Loads the repeat mode from preferences if present, otherwise from the
     * current playlist or the audio service.
     *
     * @return the repeat mode
     */
    private RepeatMode loadRepeatMode() {
        // The stored name goes through valueOf, so a stored name that is not a RepeatMode constant
        // throws IllegalArgumentException, and a missing key gives OFF. The playlist and service
        // fallbacks apply only when no preferences object comes back.
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Loads the shuffle mode from preferences if present, otherwise from the
     * current playlist or the audio service.
     *
     * @return the shuffle mode
     */
    private ShuffleMode loadPlaylistMode() {
        // Same lookup as loadRepeatMode under PLAYLIST_MODE; a missing key gives SEQUENTIAL.
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in this activity's private preferences; a result of -1, meaning no fully visible row, is
     * saved as 0. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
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
     * The manager reads the playlist from its static slot, so setCurrentPlaylist has to run before
     * startService; the file name must match the one used for LOAD and EXPAND.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305575.PlaylistManager.action.SAVE",
                null, this, Audio305575_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305575_playlist.json");
        Audio305575_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Play the track in the specified track index.
     *
     * @param trackIndex the index of the track to play.
     */
    private void playTrackAt(int trackIndex) {
        // The playlist selection moves even when the service is not bound; playback starts only
        // when the adapter returns an item for the index and the service is present.
        if (this.playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioItem = ((adapter != null) ? adapter.getItem(trackIndex) : null);
        if (audioItem != null && audioService != null) {
            // Update the audio service playlist and start at the selected track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The track to play travels in the TRACK_INDEX extra of the play intent, while
            // startIndex is reset to 0 and autoplay turned off on the service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar fetch the new
            // now-playing text from the service.
            trackTitleView = null;
            // Bind the service to this activity if it is not already bound.
            if (!serviceBound) {
                // Binding with the same play intent yields the connection whose onServiceConnected
                // calls updateSeekBar; when already bound, the update runs right away.
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION for a row that is no longer bound,
        // are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * volatile so that a write made on one thread is seen on any other; it also survives rotation
     * through the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Return true if the specified data is not null and differs from the
     * last recorded bad HTML address.
     */
    private boolean isNewBadHtml(String data) {
        // Example: with lastBadHtml equal to "u", isNewBadHtml("u") is false and any other
        // non-null string is true; null is always false.
        return (data != null && !data.equals(lastBadHtml));
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns a human-readable string representing the specified sound type.
     *
     * @param soundType the type of sound. Must be a value defined by the RingtoneManager class.
     * @return the string representing the sound type.
     */
    private String getSoundTypeName(int soundType) {
        // Used only to fill the error toasts of setTrackAsSound; any type other than ringtone,
        // notification or alarm throws.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * Asks the ringtone service to set the specified track as a sound.
     *
     * @param trackIndex the index of the current audio track.
     * @param ringtoneType the type of ringtone type to set. Must be a value
     *                     defined by the RingtoneManager class.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and phone service when the type is ringtone. The first failing check shows
        // its own toast and nothing is sent; otherwise SetRingtoneService gets the item, the
        // playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // This is a live stream source, unable to set as ringtone.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            // A device without phone service cannot use a ringtone.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request permission to modify settings, remembering the
     * requested sound type and track.
     */
    private void requestWriteSettingsAndSetSound(int setRingtoneType, int trackIndex) {
        // Request code 50 ties the settings screen back to onActivityResult, which resumes the
        // set-sound chain from the pending fields once writing settings is allowed.
        pendingRequestCode = setRingtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Allow permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // rather than the general list.
                                intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                // Cancel
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * One Toast is reused, so a new message replaces the text of one still on screen instead of
     * queueing another; null or empty messages are dropped.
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
     * Lazily finds and caches the total-time view; when the layout has no such view the call does
     * nothing.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the current-time label, which is also the view blinkTimer toggles.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text still reaches the instance
     * state and the broadcast checks.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305575_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The superclass receives the parent class names from the activity_000_classes array.
     */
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control-bar buttons by view id. Play, pause and stop go out as intents to the
     * bound service's class, so they do nothing until the service connection exists.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and plays the playlist's current index, or 0
            // when there is no playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
                            0);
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
                // When the service plays this playlist, previous and next go to the service;
                // otherwise they only move this playlist's selection and redraw the rows, without
                // starting playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the stored preference rather than the playlist field, so the
                // preference decides what the next tap does.
                ShuffleMode shuffleMode = loadPlaylistMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = loadRepeatMode();
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each entry's item id is the row position and its group id the action, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
     * invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Set the heading and create the context menu items.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists; the sound and share entries are
                // still added when it is null, under the generic heading.
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires phone service, the same condition setTrackAsSound
            // checks.
            if (canSetRingtone && hasPhoneService()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID holds the track index.
        int currentIndex = item.getItemId();
        boolean handled = false;

        // The item id is the track index and the group id is the action. Groups 1-4 and 6 come
        // from onCreateTrackContextMenu, and groups 11-19 are handled here as well. An index of -1 goes
        // to the superclass.
        if (currentIndex != -1) {
            // Find out what the user selected from the context menu.
            int groupId = item.getGroupId();
            // Sound actions need write-settings permission first: when it is missing the settings
            // request runs, and onActivityResult later continues with setSoundWithPermission for
            // the same type and index.
            switch (groupId) {
                case 1:
                    // Set as ringtone
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, currentIndex);
                        } else {
                            requestWriteSettingsAndSetSound(1, currentIndex);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, currentIndex);
                        } else {
                            requestWriteSettingsAndSetSound(2, currentIndex);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, currentIndex);
                        } else {
                            requestWriteSettingsAndSetSound(3, currentIndex);
                        }
                    }
                    break;
                case 4:
                    // Share selected track
                    if (canShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(currentIndex);
                            if (audioItem != null) {
                                // The share text comes from formatTrackTitle and is sent as plain
                                // text through ACTION_SEND, letting the user pick the target app.
                                String shareBody = formatTrackTitle(audioItem);
                                if (shareBody.length() == 0) {
                                    shareBody = getString(R.string.listening_to, ColorResolver.resolve(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored and the wait dialog shown; onPrepareDialog for id
                            // 3 reads pendingTrackInfoItem and starts the lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // The download cases act only on cacheable, non-live items. With the cache service
                // bound the call is direct; otherwise a DOWNLOAD intent starts the service with
                // the uri and the autoplay flag, true here for download-and-play and false in case
                // 12.
                case 11:
                    // Download And Play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        // Cancelling needs a bound cache service; without one the selection is
                        // still reported as handled and nothing happens.
                        AudioItem audioItem = playlist.getItem(currentIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Play and play-and-download both start the track through playTrackAt.
                case 14:
                    // Play
                    playTrackAt(currentIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // Play And Download
                    playTrackAt(currentIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause playback
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is playing; any other row is ignored.
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(currentIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop playback
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(currentIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Reset to start
                    if (audioService != null && playlist != null) {
                        // For the current track of the service's playlist it seeks to 0 and, with
                        // a cache service, zeroes the cached size; for any other row only the
                        // cached size is zeroed. The list redraws only when one of these happened.
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean updateList = false;
                        if (samePlaylist && playlist.isCurrentIndex(currentIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(currentIndex), 0);
                            }
                            updateList = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(currentIndex), 0);
                                updateList = true;
                            }
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete download
                    if (playlist != null) {
                        // Same direct-call-or-intent pattern as the download cases, using the
                        // DELETE action.
                        AudioItem audioItem = playlist.getItem(currentIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go straight to the superclass and skip the handled flag.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }

        // Handled actions return true without the superclass; only an index of -1 reaches it here.
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views and the recycler are set up before the saved state is read, because setTrackTitle
        // and refreshPlaylistView use them.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305575_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the music_controls layout; NO_ID as inflated id leaves the
            // inflated root's own id in place, and onToolbarSwatchReady later finds the bar by
            // R.id.music_controls.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button is wired to onClick; buttons missing from the layout are skipped.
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Create the layout manager for the playlist RecyclerView.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved only once; a value other than -1 is kept.
        themeColor = (themeColor == -1) ? ColorResolver.resolve(this) : themeColor;

        boolean gettingTrackInfo;
        // Restores the track info dialog state and menu flags written by onSaveInstanceState; the
        // keys, including LastBad7Html, must match the ones used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // gettingTrackInfo is true when a lookup was pending or the info dialog was up, which
            // makes the load below pass a max age of 0.
            gettingTrackInfo = (pendingTrackInfoItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // Only a fresh creation, without saved state, asks for the first track to start; see
        // refreshPlaylistView and onServiceConnected.
        autoSyncPending = (savedInstanceState == null) ? true : false;

        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // JSON through the manager, and a fixed one is built here directly from the resource
        // arrays.
        if (!Audio305575_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305575_track_types, R.array.Audio305575_track_files);

            if (playlistExpandable) {
                // Expandable playlists get the refresh menu item. The saved file may be at most
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, old, or 0 when track info was
                // shown or being fetched. A PLAYLIST_NOT_LOADED reply is answered with
                // expandPlaylist.
                needRefreshAction = true;
                // Maximum age of the saved playlist file
                long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? 1000L * 60 * 60 * 24 : 0L;
                // Get the playlist data from the service
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305575.PlaylistManager.action.LOAD",
                        null, this, Audio305575_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                        "Audio305575_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                startService(intent);
            } else {
                // Non-expandable playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // This key must be different for each audio activity.
                builder.playlistId = "Audio305575/playlist_788346_504518_305575";

                // addTracks reads the four parallel resource arrays of files, titles, descriptions
                // and types; the modes come from preferences.
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
                        R.array.Audio305575_track_files,
                        R.array.Audio305575_track_titles,
                        R.array.Audio305575_track_descriptions,
                        R.array.Audio305575_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = loadPlaylistMode();
                tracksBuilder.repeatMode = loadRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                // Build the playlist and update the adapter.
                playlist = tracksBuilder.build();
                // A fixed playlist is shown at once; the auto-start check in refreshPlaylistView
                // acts only if the service is already connected, and otherwise onServiceConnected
                // makes it.
                refreshPlaylistView();
            }
        } else {
            // The playlist manager is already loading the playlist.
            if (savedInstanceState == null) {
                // While the manager is busy, only a fresh creation recomputes the flags, since
                // after rotation they came from the saved state. The refresh animation resumes if
                // an expansion is under way.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio305575_track_types, R.array.Audio305575_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio305575_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume controls for music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        WindowManager systemService = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = systemService.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 resolves the colors from the toolbar theme attribute until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track info dialog and 3 the indeterminate wait shown while
        // metadata loads. A created dialog is reused until removeDialog drops it, and the content
        // for each showing is set in onPrepareDialog.
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        // Both ways of closing clear showingTrackInfo, so the dialog is not
                        // brought back after rotation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the wait also cancels the running lookup, clears the pending
                        // item and removes the dialog, so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings request, code 50, is handled. If writing is still not allowed
        // the pending request is dropped; otherwise a pending request continues into the storage
        // permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Settings not allowed
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item is kept only when needRefreshAction is set; its reference is stored so
        // startRefreshAnimation can expand it, and an animation requested earlier starts now.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata lookup and the blink timer and drops the service reference; the
        // binding itself was already released in onStop.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The reply to expandPlaylist arrives as a PLAYLIST_EXPANDED broadcast, whose handler
            // calls refreshPlaylistView, which scrolls back to the row saved here.
            case R.id.refresh:
                // Save the playlist position so it can be restored later.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item always just shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                String shareSubject = "";
                // The share text prefers the service's now-playing text, ignoring the no_track
                // text, plus the current item's URL; without a service track it formats the
                // playlist's selected item, and an empty result falls back to the activity title.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareSubject = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (shareSubject.length() > 0) {
                            shareSubject += " ";
                        }
                        shareSubject += audioItem.uri;
                    }
                } else {
                    // No current track, use the currently selected one.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareSubject = formatTrackTitle(playlist.getCurrentItem());
                    }
                }
                if (shareSubject.length() == 0) {
                    shareSubject = getString(R.string.listening_to, getString(R.string.Audio305575_activity_title));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                startActivity(sharingIntent);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; the shuffle items are
                // never marked handled, so the superclass also receives them.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saves the list position and playback state each time the screen leaves the foreground,
        // and clears configRetained, which onRetainCustomNonConfigurationInstance sets.
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown. For 2 it fills each section of the info view
        // and hides any section whose text is null or empty; for 3 it starts the metadata lookup.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Skipped unless showingTrackInfo is set, which showTrackInfo and the restored
                // state do.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist, album, year, stream and description sections follow one rule: the
                    // heading, divider and text are shown together or hidden together.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    // The stream block built by setTrackInfo lands here; it is empty for items
                    // without metadata, which hides the section.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Only the description section restores trackInfoScrollY, which
                            // onSaveInstanceState records and showTrackInfo resets to 0 for new
                            // info.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the scroll position once the view is laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // The lookup depends on the item type: live streams use StreamTrackInfoTask unless
                // the URL already returned nothing, assets use AssetTrackInfoTask on a descriptor
                // opened from the playlist folder, and other items use RemoteTrackInfoTask. The
                // running task is kept in trackInfoTask so cancelling the wait can stop it.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Get shoutcast metadata asynchronously.
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            RemoteTrackInfoTask.Listener listener = new Audio305575TrackCallback(this, audioItem);
                            StreamTrackInfoTask trackInfoGetter = new StreamTrackInfoTask(listener);
                            trackInfoTask = trackInfoGetter;
                            trackInfoGetter.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoListener listener = new Audio305575TrackInfoListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            // Get asset metadata asynchronously.
                            AssetTrackInfoTask trackInfoTaskAssets = new AssetTrackInfoTask(listener);
                            trackInfoTask = trackInfoTaskAssets;
                            try {
                                String fileName = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "f" and uri "a.mp3" open "f/a.mp3"; a null or
                                // empty folder opens "a.mp3" from the asset root.
                                String filePathAndName = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                trackInfoTaskAssets.execute(new AssetFileDescriptor[]{getAssets().openFd(filePathAndName)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                // An asset that cannot be opened still ends in the info dialog,
                                // shown with empty metadata.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(audioItem, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Get local files metadata asynchronously.
                            RemoteTrackInfoTask trackInfoFileTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = trackInfoFileTask;
                            trackInfoFileTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, the wait dialog is removed again; posting runs this
                    // after the current prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is prepared; an unknown repeat mode checks OFF.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadPlaylistMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = loadRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type passed by setSoundWithPermission, so 1, 2 and 3
        // resume the ringtone, notification or alarm request for pendingTrackIndex. A denial or an
        // empty result, as for an interrupted request, does nothing; other codes go to the
        // superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted, safe to access file(s).
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clean up variables regardless of result.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the instance is retained across a configuration change and cleared again on the
        // next onPause.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the keys onCreate reads back. The pending item is saved only while a lookup runs,
        // and the scroll offset only while the info dialog is up; otherwise onCreate's default of
        // 0 applies.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds the audio and cache services and registers the three receivers, each only if not
        // already done, so a repeated onStart does not bind or register twice.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Bind to the audio service if not already bound.
        if (!serviceBound && !bindRequested) {
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            bindRequested = true;
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered in code, so broadcasts reach this screen only between onStart
        // and onStop.
        if (audioServiceReceiver == null) {
            // Register to receive audio service broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            // Register to receive ringtone set/error broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            // Register to receive playlist load, expand, save and error broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305575.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305575.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305575.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // On the first start audioService is still null here, because binding completes
        // asynchronously; onServiceConnected repeats this update.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving, cancels the cache
        // sync, releases both bindings and all receivers, and drops the cached seek bar and title
        // views so updateSeekBar looks them up afresh.
        super.onStop();

        // Save the playlist unless the playlist manager is already saving it.
        if (playlistExpandable && !Audio305575_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind the service
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        // Unregister the broadcast receivers.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int theme) {
        // Called when the toolbar swatch is ready; recolor the controls.
        if (color != -1) {
            // -1 leaves the control bar background unchanged; the theme value goes on to
            // applyThemeColors in both cases.
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(theme);
    }

    /**
     * theme -1 takes the active color from the primary color of the toolbar_theme style; any other
     * value is used as the active color itself. The inactive color is the secondary color derived
     * from it, or the active color when no toolbar theme exists. Shuffle and repeat start inactive
     * until their update methods recolor them.
     */
    private void applyThemeColors(int theme) {
        if (theme == -1) {
            int logoTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (logoTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, logoTheme));
            }
        } else {
            activeColor = theme;
        }
        inactiveColor = activeColor;
        int logoTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (logoTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, logoTheme), activeColor);
        }
        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView currentTrack = (TextView) findViewById(R.id.track_title);
        if (currentTrack != null) {
            currentTrack.setTextColor(activeColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // The service binding object
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get the audio service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // Blinking starts right away if the service was already paused when this screen
            // connected.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentAudioServicePlaylist = audioService.getPlaylist();
                if (currentAudioServicePlaylist != null && currentAudioServicePlaylist.size() != 0) {
                    // Adopting the service's own instance means selection and playback state
                    // changed by either side are seen by the other, since both hold one object.
                    if (playlist.isSameAs(currentAudioServicePlaylist)) {
                        // The audio service is for this playlist, update playlist reference and set the adapter
                        playlist = currentAudioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(currentAudioServicePlaylist);
                        }
                    }
                } else {
                    // No audio service playlist, set it to our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // This path starts track 0. As in refreshPlaylistView, a service playing or paused on this
                // same playlist is left alone.
                if (autoSyncPending) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    autoSyncPending = false;
                }
            }

            // Restore the playback mode after the service is connected.
            updateShuffleIcon(loadPlaylistMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // The cache service binding object
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The object from the binder is used directly by the download, cancel, reset and
            // delete actions while bound.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio305575_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatus = null;
            cacheService = null;
        }
    };

    // Audio service broadcast receiver
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action updates the control bar; after a state change the list is also redrawn
            // so row indicators follow playback.
            String action = intent.getAction();

            boolean samePlaylist = isCurrentPlaylistPlaying();
            // Only update the controls if the audio service plays this playlist.
            if (samePlaylist) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // The STATE extra holds a PlaybackState constant name, which valueOf turns
                    // back into the enum.
                    switch (AudioService.PlaybackState.valueOf(stateValue)) {
                        // Preparing shows the pause button and stops blinking before playback
                        // starts, and resets the bar and time for the new track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Reset progress bar and play time for the new track.
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the bar and time, shows play, and blanks the title unless
                        // it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing goes through updateSeekBar to restart progressUpdater, which
                        // stops reposting while nothing plays.
                        case Playing:
                            // Start the seekbar if needed.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // The current time blinks until the next Preparing, Playing or Stopped
                        // state stops the timer.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update the seekBar progress and text.
                    if (seekBar != null) {
                        // Updates only a seek bar already cached; a missing extra reads as
                        // position 0.
                        int seekPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Set the track title.
                    String trackTitle = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. While the service is stopped, real
                    // text turns into an empty title unless the title area already shows no_track.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                trackTitle = "";
                            }
                        }
                    }
                    setTrackTitle(trackTitle);
                } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)
                        && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // This branch runs only for ERROR, whose message replaces the title;
                    // TRACK_CHANGED changes nothing here.
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Audio cache broadcast receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Track info dialog state, kept in fields so it can be written to and read back from the
     * instance state across rotation: whether the dialog is up, its section texts, the item whose
     * lookup is pending, the running task and the description scroll offset.
     */
    boolean showingTrackInfo;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    int trackInfoScrollY;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's replies: a loaded or expanded playlist replaces this screen's
            // playlist, a failed load starts an expansion, and an expansion error stops the
            // refresh animation.
            String action = intent.getAction();

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305575.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist; true also when the service has no playlist, and false while unbound.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes override whatever modes the loaded playlist carried.
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadPlaylistMode();
                Playlist currentPlaylist = Audio305575_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hand the loaded playlist to the audio service, keeping the
                    // service's current track where the playlists match.
                    do {
                        // do-while(false) serves as a block that break can leave early: without a
                        // service nothing is handed over, and a service playlist that neither
                        // matches nor is the same as the new one is left untouched.
                        if (audioService == null || currentPlaylist == null) {
                            break;
                        }
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (audioServicePlaylist != null) {
                            Playlist.prepare();
                            if (!audioServicePlaylist.matches(playlist)) {
                                if (!audioServicePlaylist.isSameAs(currentPlaylist)) {
                                    break;
                                }
                                // Finds where the service's current item sits in the new playlist:
                                // the service playlist's index is kept if it still points at that
                                // item, else the item is searched by identity and then by uri.
                                // Example: index 4 pointing elsewhere and the item found at 7 by
                                // uri sets the new index to 7; -1 leaves it unchanged.
                                int audioServiceTrackIndex = audioServicePlaylist.getCurrentIndex();
                                if (audioServiceTrackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(audioServiceTrackIndex), audioService.getCurrentItem())) {
                                    AudioItem currentItem = audioService.getCurrentItem();
                                    if (currentItem != null) {
                                        audioServiceTrackIndex = currentPlaylist.indexOf(currentItem);
                                        if (audioServiceTrackIndex == -1) {
                                            audioServiceTrackIndex = currentPlaylist.indexOfUri(currentItem.uri);
                                        }
                                    } else {
                                        audioServiceTrackIndex = -1;
                                    }
                                }
                                if (currentPlaylist.isValidIndex(audioServiceTrackIndex)) {
                                    currentPlaylist.setCurrentIndex(audioServiceTrackIndex);
                                }
                            }
                            // Copies the service's playback state into the new playlist whenever
                            // the service had a playlist and this point is reached.
                            currentPlaylist.playbackState = audioService.getState();
                        }
                        // Also reached when the service had no playlist, which then receives the
                        // new one.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    } while (false);

                    refreshPlaylistView();

                    updateShuffleIcon(loadPlaylistMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Only a load saves the playlist again here; an expansion was already
                    // requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // If the service was on the old version of this playlist, it is pointed at the
                    // new instance.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // After a load, a service paused on this playlist resumes the blinking time.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from its sources, which also
                // starts the refresh animation.
                expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305575.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the load branch, without the extra save or the blink check,
                // and the refresh animation stops in every case.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadPlaylistMode();
                Playlist currentPlaylist = Audio305575_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hand the expanded playlist to the audio service, keeping the
                    // service's current track where the playlists match.
                    do {
                        if (audioService == null || currentPlaylist == null) {
                            break;
                        }
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (audioServicePlaylist != null) {
                            Playlist.prepare();
                            if (!audioServicePlaylist.matches(playlist)) {
                                if (!audioServicePlaylist.isSameAs(currentPlaylist)) {
                                    break;
                                }
                                int audioServiceTrackIndex = audioServicePlaylist.getCurrentIndex();
                                if (audioServiceTrackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(audioServiceTrackIndex), audioService.getCurrentItem())) {
                                    AudioItem currentItem = audioService.getCurrentItem();
                                    if (currentItem != null) {
                                        audioServiceTrackIndex = currentPlaylist.indexOf(currentItem);
                                        if (audioServiceTrackIndex == -1) {
                                            audioServiceTrackIndex = currentPlaylist.indexOfUri(currentItem.uri);
                                        }
                                    } else {
                                        audioServiceTrackIndex = -1;
                                    }
                                }
                                if (currentPlaylist.isValidIndex(audioServiceTrackIndex)) {
                                    currentPlaylist.setCurrentIndex(audioServiceTrackIndex);
                                }
                            }
                            currentPlaylist.playbackState = audioService.getState();
                        }
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    } while (false);

                    refreshPlaylistView();

                    updateShuffleIcon(loadPlaylistMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Turn off the refresh animation if it was on
                stopRefreshAnimation();
            } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305575.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305575.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here; its STATUS extra names a PlaylistStatus constant, and
                // only ERROR_EXPANDING is acted on.
                String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
                    switch (plStatus) {
                        case ERROR_EXPANDING:
                            // Turn off the refresh animation if it was on
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with what the audio service is playing. Every step reads through activity, so that field
     * must be set before execute. doInBackground returns whether any record changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio305575 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean sync;

            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean automatic = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the comparison target is
                    // AudioItem.empty(), and because playlistActive is false the PLAYING and
                    // STREAMING reset below applies to every row.
                    AudioItem current = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    sync = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(current);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    // A completed item stays complete only if it may be kept and its file exists.
                                    boolean fileKept = false;
                                    if (keepCached) {
                                        if (activity.cacheService != null && uri != null && uri.length() > 0) {
                                            File file = new File(activity.cacheService.getFilePath(uri));
                                            if (file.exists()) {
                                                fileKept = true;
                                            }
                                        }
                                    }
                                    if (!fileKept) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        sync = true;
                                    }
                                }
                                CacheState cacheState = cacheItem.state;
                                // With auto-download on, items still QUEUED are submitted again,
                                // skipping live and uncacheable ones.
                                if (automatic && cacheState == CacheState.QUEUED) {
                                    // Queue it again.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                        && (!playlistActive || !isCurrentTrack)) {
                                    // A row marked as playing or streaming that is no longer the
                                    // service's current track is set to STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
                                    sync = true;
                                }
                            }
                            // The current track's state then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it as it is.
                            if (playlistActive && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheState.STREAMING);
                                        sync = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheState.PLAYING);
                                        sync = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheState.PAUSED);
                                    sync = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the completed-file check runs.
                    int size = activity.playlist.size();
                    sync = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    boolean fileKept = false;
                                    if (keepCached) {
                                        if (activity.cacheService != null && uri != null && uri.length() > 0) {
                                            File file = new File(activity.cacheService.getFilePath(uri));
                                            if (file.exists()) {
                                                fileKept = true;
                                            }
                                        }
                                    }
                                    if (!fileKept) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        sync = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                sync = false;
            }
            // Boxed so the untyped AsyncTask can return it as an Object.
            return new Boolean(sync);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
