/*
 * Shows one playlist of audio tracks and drives a bound playback service and a bound cache
 * service, so the user can play, pause, seek, shuffle, repeat and share tracks, or set one as
 * ringtone, notification or alarm sound. The playlist is either built at once from resource arrays
 * in onCreate or loaded and expanded by Audio305604_PlaylistManager, which answers through
 * broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop saves, unbinds and unregisters, so every service call must cope with a
 * null audioService. Shuffle and repeat modes live in one shared-preferences file read back by
 * getShuffleMode and getRepeatMode. The track-info dialogs 2 and 3 are built in onCreateDialog,
 * filled in onPrepareDialog and carried across recreation through onSaveInstanceState.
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
 * The activity is its own listener for the transport buttons and for the adapter's row taps and
 * row context menus. Row taps reach playTrackAt through onItemClick, and menu creation reaches
 * onCreateTrackContextMenu, whose group and item ids come back in onContextItemSelected.
 */
public class Audio305604 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Shared by all instances; its only use is isParentReachable, which passes this activity and
     * the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 means not yet resolved. onCreate fills it once through ColorResolver, and the share
     * action uses it when the formatted share text comes out empty.
     */
    int fallbackIconRes = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", and AudioServiceReceiver compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * These six strings feed the track-info dialog. showTrackInfo or the asset-failure path fills
     * them, onPrepareDialog reads them, and onSaveInstanceState stores each one under its own key
     * so the dialog can be rebuilt after recreation.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * Null until playbackConnection connects and again after onDestroy. onServiceDisconnected
     * clears only serviceBound and keeps this reference, so checks use this field rather than the
     * flag.
     */
    private AudioService audioService;
    /**
     * Set from the return value of bindService in onStart and by the connection callbacks. onStop
     * unbinds the cache connection only while this is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop so a running pass stops before the cache service reference
     * is dropped.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheLoader cacheTaskHolder;
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionArg = -1;
    /**
     * Starts as STREAM and is replaced in onStart with the default play mode from
     * PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so each new message updates the same Toast
     * instance instead of making another.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    /**
     * Both colors start at the same constant and are replaced by applyThemeColors, which runs from
     * onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * serviceBindRequested is set as soon as bindService is called, which stops onStart and
     * playTrackAt from binding twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each tick of seekBlinker to alternate the current-time label between shown and
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; track-info callbacks post their dialog work
     * through it so dialogs are shown and removed on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured in onCreate; -1 means no display was available.
     */
    private int lastRotation = -1;
    /**
     * On connect this adopts the service, refreshes the seek bar, starts the blink when paused,
     * and reconciles the local and service playlists before redrawing the shuffle and repeat
     * indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder is expected to be a ServiceBinder whose stored reference yields the
            // AudioService instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below. If the service still holds another
            // playlist, isPlayingThisPlaylist is false and the seek bar is disabled until a later
            // update.
            updateSeekBar();
            // A paused service makes the current-time label blink, matching the Paused case in
            // AudioServiceReceiver.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (seekBlinker != null) {
                    seekBlinker.start();
                }
            }
            // Make sure service is using the correct playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it. When that playlist is the same as
                // ours, the service's instance is adopted, so both sides then share one object and
                // see each other's index changes. A different playlist is left untouched here.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The service's start index is reset to 0 and auto-play turned off, the
                        // same pair set wherever this screen hands a playlist to the service.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it receives this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // needsPlaylistRefresh is true only after a fresh onCreate. Track 0 is started
                // once and the flag is cleared, so a later reconnection does not restart playback.
                // A service playing or paused on this same playlist is left alone.
                if (needsPlaylistRefresh) {
                    // Example: on a fresh launch with the service stopped, or playing a different
                    // playlist, track 0 starts. With the service paused or playing this same
                    // playlist, nothing is restarted.
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    needsPlaylistRefresh = false;
                }
            }
            // The indicators are redrawn here because their views may not have reflected the
            // stored modes before the service was available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService still points at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Tracks the cache service. Each connect points the service at this screen's cache file, and a
     * disconnect drops every cache reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache file name is passed on every connect, so each rebind after onStop switches
            // the service back to this screen's cache.
            audioCacheService.switchCache("Audio305604_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            // Drops the cache task holder and service so cache calls take the intent fallbacks in
            // onContextItemSelected.
            cacheTaskHolder = null;
            audioCacheService = null;
        }
    };

    /**
     * The timer runs this runnable repeatedly. It is started when playback pauses and stopped on
     * Playing, Preparing and Stopped, and each of those also forces the label visible so it never
     * stays hidden.
     */
    private BlinkTimer seekBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied, so starting from false the first tick
                // hides the label and the next shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for one item. Example: title "T", album "A", no artist, year "Y" gives
     * "T (A, Y)", and an item with a URL gets a space and its uri appended. With no title the uri
     * alone is used, and the result is always wrapped in the listening_to string.
     */
    private String getListeningToText(final AudioItem currentItem) {
        String content = "";
        if (currentItem != null) {
            // Get title
            final String title = currentItem.title;
            if (title != null && title.length() > 0) {
                // Check tag fields
                final String tag1 = currentItem.album;
                final String tag2 = (currentItem).artist;
                final String tag3 = (currentItem).year;
                final boolean hasTag1 = tag1 != null && tag1.length() > 0;
                final boolean hasTag2 = tag2 != null && tag2.length() > 0;
                final boolean hasTag3 = tag3 != null && tag3.length() > 0;
                // Add tags
                if (hasTag1 || hasTag2 || hasTag3) {
                    content = title + " (";
                    if (hasTag1) {
                        content += tag1;
                        if (hasTag2) {
                            content += ", " + tag2;
                        }
                        if (hasTag3) {
                            content += ", " + tag3;
                        }
                    } else if (hasTag2) {
                        content += tag2;
                        if (hasTag3) {
                            content += ", " + tag3;
                        }
                    } else if (hasTag3) {
                        content += tag3;
                    }
                    content += ")";
                } else {
                    content = title;
                }

                // Add link
                if (currentItem.hasUrl()) {
                    if (content.length() > 0) {
                        content += " ";
                    }
                    content += currentItem.uri;
                }
            } else {
                final String url = (currentItem).uri;
                if (url != null && url.length() > 0) {
                    content = currentItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, content);
    }

    /**
     * requestCode 1, 2 and 3 stand for ringtone, notification sound and alarm sound, the same
     * values as the context menu groups. trackIndex is the track position. Both are kept in fields so the
     * dialog, onRequestPermissionsResult and onActivityResult can finish the request. -1 means
     * nothing is pending.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        // Stored before any branch so the rationale dialog, onRequestPermissionsResult and
        // onActivityResult can all read which action and track are pending.
        pendingPermissionRequestCode = requestCode;
        pendingPermissionArg = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears when the system reports the user denied the permission
            // before. OK issues the request with the stored code; Cancel, any other button or
            // dismissing the dialog clears both pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int dlgButton) {
                                switch (dlgButton) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // The request code is the stored 1, 2 or 3, so the answer
                                        // lands in the matching case of
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio305604.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequestCode = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionArg = -1;
                    }
                });
            } else {
                // No rationale needed, so the system prompt is shown directly; the result is
                // handled in onRequestPermissionsResult with pendingPermissionArg as the track.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: act at once and clear the pending fields. Example:
            // requestCode 2 and trackIndex 5 set track 5 as notification sound.
            switch (requestCode) {
                case 1:
                    setAudioAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAudioAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAudioAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequestCode = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Scroll offset of the track-info description. onSaveInstanceState reads it from the live view
     * and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; non-null while progress dialog 3 is up.
     * onPrepareDialog reads it to start a task, and it is saved as "GettingTrackInfo" so onCreate
     * can tell a fetch was running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata came back empty. onPrepareDialog skips a new
     * network query for that same uri and shows empty metadata instead. Volatile makes writes
     * visible to any reading thread.
     */
    volatile String lastBadHtml;

    /**
     * True while dialog 2 is showing. OK or cancel clears it; it is saved so onCreate can shorten
     * the playlist load age while the dialog is being restored.
     */
    boolean showingTrackInfo;
    /**
     * True when the resource arrays describe an expandable playlist. Then the playlist comes from
     * the manager service, is saved in onStop, and onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    private boolean needsPlaylistRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item. startProgressWhenReady records a
     * progress request made before the menu existed, and refreshActionNeeded decides whether the
     * refresh item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean refreshActionNeeded;

    /**
     * Clears the fetch state at once, then on the handler's thread closes progress dialog 3, fills
     * the dialog fields and shows dialog 2. Artist, album and year are always cleared on this
     * path, so those rows stay hidden.
     */
    void showTrackInfo(final AudioItem trackInfoItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            final AudioItem strongRef = trackInfoItem;
            final TrackMetadata metadataRef = metadata;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // TrackMetadata.empty() is compared by reference and treated like null: the
                    // dialog then shows only the item title and no stream section.
                    if (metadataRef != null && metadataRef != TrackMetadata.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        final String streamTitle = metadataRef.getSongTitle();
                        // Example: item title "Track" with stream title "Song" gives "Track", a
                        // blank line, then "Song"; an empty stream title leaves just "Track".
                        if (streamTitle.length() > 0) {
                            trackInfoTitle = strongRef.title + newLine + newLine + streamTitle;
                        } else {
                            trackInfoTitle = strongRef.title;
                        }

                        // A non-zero status is shown as online, zero as offline, followed by
                        // listener counts, peak, maximum and bitrate, one per line.
                        final boolean online = metadataRef.status != 0;
                        String onlineString;
                        if (online) {
                            onlineString = getString(R.string.metadata_status_online);
                        } else {
                            onlineString = getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = onlineString
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                        metadataRef.currentListeners, metadataRef.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners,
                                        metadataRef.peakListeners)
                                + newLine + getString(R.string.metadata_max_listeners,
                                        metadataRef.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate,
                                        metadataRef.bitrate);
                    } else {
                        trackInfoTitle = strongRef.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = strongRef.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // With no metadata, the stream uri is remembered, so reopening info for the
                    // same stream skips the network task and goes straight to this empty display.
                    if ((metadataRef == null || metadataRef == TrackMetadata.empty()) && isDifferentFromLastBadHtml(strongRef.uri)) {
                        lastBadHtml = strongRef.uri;
                    }
                }
            });
        }
    }

    /**
     * Redraws the shuffle button. SEQUENTIAL and any other mode set the shuffle drawable with the
     * inactive tint; SHUFFLE only changes the tint to the active color and keeps the current
     * drawable.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            switch (mode) {
                case SEQUENTIAL:

                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:

                    b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, redraws the
     * indicator, persists the mode and optionally shows a toast. Choosing SHUFFLE reorders each
     * list.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service list is reshuffled only when its order differs from the local
                    // one, so when both fields hold one object, as after onServiceConnected adopts
                    // it, the list is shuffled once rather than twice.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save to preferences immediately
        final SharedPreferences settings = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and so change the mode silently; the shuffle button passes a
        // message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Redraws the repeat button: OFF and unknown modes use the plain repeat drawable with the
     * inactive tint, ONE_TRACK the repeat-one drawable with the active tint, ALL_TRACKS the plain
     * drawable with the active tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {

        final ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (mode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:

                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:

                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service through its setter and the local playlist through its field, redraws the
     * indicator, and persists the mode under "REPEAT_MODE" in the same file that getRepeatMode
     * reads.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        // Update service playlist
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Update local playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save to preferences immediately
        final SharedPreferences settings = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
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
     * OK and Cancel share one click listener, which tells them apart by the button constant; the
     * cancel listener covers back and outside touches, where no button is pressed.
     */
    private void showConfirmDialog(final String prompt,
            final DialogInterface.OnClickListener buttonListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt)
                .setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while the service is playing this screen's playlist; otherwise
     * play shows. Both views are looked up lazily and kept in fields.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean playing = isPlaying && isPlayingThisPlaylist();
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

    /**
     * Example: a null uri returns false, so onPrepareDialog shows empty metadata without starting
     * a task; "a" returns true unless lastBadHtml is "a".
     */
    private boolean isDifferentFromLastBadHtml(final String html) {
        boolean different = false;
        if (html != null) {
            different = !html.equals(lastBadHtml);
        } else {
            different = false;
        }
        return different;
    }

    /**
     * False without a bound cache service or with a null or empty uri; otherwise checks whether
     * the path reported by the cache service exists on disk.
     */
    private boolean cachedFileExists(final String fileUri) {
        return audioCacheService != null && fileUri != null && fileUri.length() > 0
                && new File(audioCacheService.getFilePath(fileUri)).exists();
    }

    /**
     * Records the pending action, then asks the user to allow system-settings changes. OK opens
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * continues from there; any other answer clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionArg = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int dlgButton) {
                switch (dlgButton) {
                    case DialogInterface.BUTTON_POSITIVE:

                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequestCode = -1;
                        pendingPermissionArg = -1;
                        break;
                }
            }
        },
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingPermissionRequestCode = -1;
                pendingPermissionArg = -1;
            }
        });
    }

    /**
     * Empty or null messages are ignored; otherwise the single reused toast gets the new text and
     * is shown.
     */
    private void showToast(final String message) {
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
     * Looks up the total-time view on first use and keeps it; a missing view is skipped silently.
     */
    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * -1 means derive the active color from the toolbar theme's primary color; any other value is
     * used directly. The inactive color is then derived from the active one through the toolbar
     * theme. Example: with no toolbar theme and -1, activeColor keeps its previous value and
     * inactiveColor equals it.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                // Set active color based on toolbar context
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = color;
        }

        // Set inactive color based on toolbar context
        inactiveColor = activeColor;
        // Without a toolbar theme the inactive color stays equal to the active color, so both
        // indicator states look the same.
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        // Transport buttons, title and time labels get the active color; the shuffle and repeat
        // indicators get the inactive one until update*Indicator recolors them by mode.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, the device has a phone. Then
     * SetRingtoneService receives the item, the playlist folder and the type. Each failed check
     * shows its own toast.
     */
    private void setAudioAsSound(final int trackPosition, final int ringtoneType) {
        // Get SD card state
        String sdCardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.getItem(trackPosition);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Set as ringtone using RingtoneManager in service
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the local playlist to the position, hands the playlist to the service and sends a play
     * intent carrying the index. startService keeps the service running past this screen's
     * binding. Nothing is sent unless the adapter has an item at the position and the service is
     * connected.
     */
    private void playTrackAt(final int trackPosition) {
        // Go to track if it exists
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }

        AudioItem currentItem = null;
        // The item is taken from the adapter, not the playlist, so the position must be a valid
        // adapter row; recyclerView is set in onCreate and must exist.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            currentItem = adapter.getItem(trackPosition);
        }

        // Send play signal to audio service
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackPosition);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar re-read the now-playing
            // text from the service.
            trackTitleView = null;

            // Binding with the play intent covers the case where the connection is not up yet;
            // onServiceConnected then updates the seek bar.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Example: "Audio" lowered to "audio" plus "_event" gives "audio_event".
     */
    private static String getEventName() {
        return PLAYBACK_CATEGORY.toLowerCase() + TRACK_EVENT_CATEGORY;
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(final int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * The text is stored in statusText even when the view is missing, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(final String newStatusText) {
        statusText = newStatusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newStatusText);
        }
    }

    /**
     * Asks the manager service to rebuild this screen's playlist from its four resource arrays and
     * save it afterwards as "Audio305604_playlist.json", then shows refresh progress. The result
     * comes back as a PLAYLIST_EXPANDED or ERROR broadcast, both of which end the progress.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio305604_PlaylistManager.class);

        // Add playlist metadata as extras
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305604/playlist_788346_504518_305604";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Save resources used to provide playlist defaults in case expanded items do not exist
        Audio305604_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305604_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305604_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305604_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305604_track_types);

        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305604_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows refresh progress now, or defers it until the options menu exists.
        expandRefreshItem();
    }

    /**
     * Attaches an adapter on first use or swaps the playlist into the existing one, scrolls to the
     * saved row, and on a fresh create may start playback. The row comes from getPreferences, a
     * per-activity file separate from the shared mode file.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio305604));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                final int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                // See if we need to play (if the service is not playing it)
                final boolean play = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && play)) {
                    playTrackAt(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Reads "REPEAT_MODE" with OFF as default, so whenever the preferences object exists the
     * result is non-null and the playlist and service fallbacks are skipped. A stored name that is
     * not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get from shared preferences, cached playlist or service
        Playlist.RepeatMode mode = null;
        // Try to get it from shared preferences for persistence
        final SharedPreferences settings = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            // Try to get it from cached playlist
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                // Just go with the most basic mode
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode with key "PLAYLIST_MODE" and SEQUENTIAL as default; an unknown
     * stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get from shared preferences, cached playlist or service
        Playlist.ShuffleMode mode = null;
        // First, try to get it from shared preferences for persistence
        final SharedPreferences settings = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Or try to get it from our playlist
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
     * Saves the first fully visible row, using 0 when no row is fully visible, plus the playlist's
     * playback state and current index. Example: with row 12 first fully visible,
     * refreshPlaylistView later scrolls back to 12. Nothing is saved before a layout manager
     * exists.
     */
    private void savePlaylistState() {
        // Update list index scroll position
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Save the list index to preferences
            final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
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

    /**
     * True when the service's playlist is the same as this screen's, whatever the playback state,
     * so paused and stopped count too.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            isPlaying = playlist.isSameAs(audioService.getPlaylist());
        }
        return isPlaying;
    }

    /**
     * From API 23 changing system sounds needs an explicit user grant; older versions always allow
     * it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Reports a phone only when the phone type is not NONE; if no TelephonyManager is returned,
     * the device is assumed to have one.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            final int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Expanding the refresh item's action view shows progress. Without a menu yet, the flag makes
     * onCreateOptionsMenu do it later, and it is saved across recreation.
     */
    private void expandRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is cancelled even when there is no menu item to collapse.
     */
    void collapseRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar on every call. It is enabled only while the service holds this
     * playlist, then its range, position and time labels come from the service. A position or
     * duration of -1 shows as 0 and "0:00". While playing, seekBarUpdater is scheduled every 1000
     * ms.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Duration and position come from the service in the same unit, and
                    // TimeFormatter turns them into the time labels.
                    seekBar.setMax(audioService.getDuration());

                    // Update visible title
                    if (trackTitleView == null) {
                        // The title is filled only when no title view is cached, which happens
                        // after onStop or playTrackAt cleared it.
                        final String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    // Update seekbar position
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
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);

                }

                // A new listener is installed on every call. Only user drags change anything: the
                // service seeks only when it holds this playlist, while the time label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress,
                            final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);


            }
        }
    }

    /**
     * Refreshes the position once per second and reposts itself only while the service is playing.
     * The loop ends when playback stops, the service is gone or seekBar is null, which onStop
     * sets.
     */
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                final SeekBar seekBar = Audio305604.this.seekBar;
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        // An unknown position shows "0:00" as the time text.
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Hands the current playlist to the manager's static holder and asks it to write
     * "Audio305604_playlist.json"; the PLAYLIST_SAVED reply is received but does nothing.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager.action.SAVE", null,
                this, Audio305604_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305604_playlist.json");
        Audio305604_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles a newly loaded playlist with the service's. If the service's list matches neither
     * the old local list nor the new one, the service is left alone. Otherwise the service's
     * current track is found in the new list, its playback state is copied, and the service takes
     * the new list.
     */
    private void syncLocalAndServicePlaylists(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service is on an unrelated playlist, so it keeps it and nothing is
                        // handed over.
                        return;
                    }
                    // Find the track the service is on in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing. Otherwise the item is searched by identity, then by
                    // uri. Example: the service on index 4 whose item now sits at 6 moves the new
                    // list's index to 6.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached also when the old list matched, so the new list always takes the
                // service's state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id carries the row position;
     * onContextItemSelected reads both back. Track info is offered only when the item exists, and
     * the ringtone entry only on devices with a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                final AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (allowRingtone
                        && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (allowNotificationSound) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarmSound) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (allowShare) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Combined in getEventName; PLAYBACK_CATEGORY is also the activity type reported for
     * analytics.
     */
    private static final String PLAYBACK_CATEGORY = "Audio";
    private static final String TRACK_EVENT_CATEGORY = "_event";
    private static boolean firstLaunch = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305604_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return PLAYBACK_CATEGORY;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent screens come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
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
     * Request 50 returns from the system write-settings screen. If the grant was given and both
     * pending values are still set, the flow continues to the storage-permission step; otherwise
     * the pending action is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        switch (requestCode) {
            case 50:

                if (canWriteSettings()) {
                    if (pendingPermissionRequestCode != -1
                            && pendingPermissionArg != -1) {
                        requestStoragePermission(pendingPermissionRequestCode, pendingPermissionArg);
                    }
                } else {
                    pendingPermissionRequestCode = -1;
                    pendingPermissionArg = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist,
     * with player type 0. Pause and stop forward their actions. Prev and next go to the service
     * only while it holds this playlist; otherwise they only move the local index.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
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
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Moving locally plays nothing; it only changes the current row, so the rows
                    // are redrawn to show the new position.
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                final Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so a press always lands on one of
                // the two modes.
                switch (mode) {
                    case SEQUENTIAL:

                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                        break;

                    default:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode
                final Playlist.RepeatMode mode = getRepeatMode();
                // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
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
     * The item id is the row position and -1 goes to the superclass. Groups 1 to 3 start the
     * permission chain, 4 shares, 6 opens track info, 11 to 13 download or cancel a cached copy,
     * 14 to 17 play, pause or stop, 18 resets, and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = true;
        final int position = item.getItemId();
        if (position != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (allowRingtone) {
                        // Write-settings access is checked first. The full chain runs
                        // requestWriteSettingsPermission, onActivityResult,
                        // requestStoragePermission, onRequestPermissionsResult and finally
                        // setAudioAsSound, with each step skipped once its grant is held.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (allowShare) {
                        Intent intent = null;

                        // Get audio item
                        AudioItem audioItem = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String content = getListeningToText(audioItem);
                                // An empty share text falls back to the listening_to template
                                // filled with the resolved fallback resource.
                                if (content.length() == 0) {
                                    content = getString(R.string.listening_to,
                                            ColorResolver.resolve(Audio305604.this,
                                                    fallbackIconRes));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, content);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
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
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item must be stored before showDialog(3), because
                            // onPrepareDialog for that dialog reads it to start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        // Only cacheable, non-live items are downloaded. With the cache service
                        // bound it is called directly; otherwise a DOWNLOAD intent carries the uri
                        // and AUTOPLAY true, while group 12 below does the same with AUTOPLAY
                        // false.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service; unlike download and delete there is
                    // no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause is sent only when this row is the service's current track on this
                        // playlist; other rows do nothing.
                        final boolean isPlaying = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        final boolean isPlaying = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean doUpdatePlaylist = false;

                        // Reset position and clear the cached size
                        final boolean isPlaying = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        // For the track now playing, playback rewinds to 0 and the cached size is
                        // zeroed; for any other row, only the cached size is zeroed, and only with
                        // the cache service bound. The rows are redrawn only when something
                        // changed.
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            doUpdatePlaylist = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            doUpdatePlaylist = true;
                        }

                        // Update list view
                        if (doUpdatePlaylist) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Without a bound cache service, deletion goes through a DELETE
                                // intent carrying the uri.
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                startService(intent);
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

    /**
     * Order matters: the controls stub is inflated before buttons are wired, the recycler is set
     * up before any playlist is shown, saved state is restored before the playlist source is
     * chosen because it shortens the load age, and colors are applied last once every view exists.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305604_activity_title);

        // See if layout includes music controls ViewStub
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Set layout
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id set in the inflated layout.
            // onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout.
            stub.setInflatedId(View.NO_ID);
            // Inflate ViewStub
            if (stub.inflate() == null) {
                // Just hide it if it couldn't inflate
                stub.setVisibility(View.GONE);
            }
        }

        // The play, pause, prev, next, shuffle and repeat buttons all route to onClick; missing
        // views are skipped.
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

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // Later code such as playTrackAt reads recyclerView.getAdapter() without a null check, so
        // the layout must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Set up RecyclerView layout manager
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept so savePlaylistState and refreshPlaylistView can read and
        // restore the scroll row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingInfo = false;
        // Resolved only once per instance.
        if (fallbackIconRes == -1) {
            fallbackIconRes = ColorResolver.resolve(this);
        }

        // Initialize properties from saved state
        if (savedInstanceState != null) {
            // Keys here must match onSaveInstanceState, including the "LastBad7Html" spelling.
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            final String html = savedInstanceState.getString("LastBad7Html");
            lastBadHtml = html;

            final AudioItem item = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackInfoItem = item;
            // A fetch running at save time means the info dialog will be reopened, which shortens
            // the playlist load age below.
            if (item != null) {
                gettingInfo = true;
            }

            String prop = savedInstanceState.getString("TrackInfoTitle");
            trackInfoTitle = prop;
            prop = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoAlbum = prop;
            prop = savedInstanceState.getString("TrackInfoArtist");
            trackInfoArtist = prop;
            prop = savedInstanceState.getString("TrackInfoYear");
            trackInfoYear = prop;
            prop = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoShoutcast = prop;
            prop = savedInstanceState.getString("TrackInfoDescription");
            trackInfoDescription = prop;
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Load status text
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title shown before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // Refresh playlist if it's newly created
        needsPlaylistRefresh = savedInstanceState == null ? true : false;

        // Initialize playlist
        if (!Audio305604_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check playlist mode: manual or automatic (there must be track file names/track type info)
            playlistExpandable = Playlist
                    .isExpandable(this, R.array.Audio305604_track_types, R.array.Audio305604_track_files);
            // An expandable playlist is loaded by the manager service from
            // "Audio305604_playlist.json" if it is newer than the maximum age, 24 * 60 * 60 * 1000
            // = 86,400,000 ms. PLAYLIST_LOADED delivers it and PLAYLIST_NOT_LOADED triggers
            // expandPlaylist.
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Try to load the expanded playlist
                // If the info dialog is being displayed, only load the static playlist saved to preferences
                long maxPlaylistAge = 24 * 60 * 60 * 1000;
                // An age of 0 is used while the info dialog is up or being fetched.
                if (showingTrackInfo || gettingInfo) {
                    maxPlaylistAge = 0;
                }

                final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager.action.LOAD", null,
                        this, Audio305604_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305604_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
                startService(intent);
            } else {
                // Build the playlist from resources in package
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305604/playlist_788346_504518_305604";
                final Playlist.PlaylistExpander resourceExpander = expander
                        .addTracks(this, R.array.Audio305604_track_files,
                                R.array.Audio305604_track_titles,
                                R.array.Audio305604_track_descriptions,
                                R.array.Audio305604_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                final Playlist newPlaylist = resourceExpander.build();
                playlist = newPlaylist;
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding, so the playlist will arrive by
            // broadcast. The flags are recomputed only on a fresh create, since saved state
            // already restored them otherwise.
            if (savedInstanceState == null) {
                // Check playlist mode: manual or automatic (there must be track file names/track type info)
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio305604_track_types,
                        R.array.Audio305604_track_files);
            }
            // An expansion in progress shows refresh progress again, deferred until the menu
            // exists if needed.
            if (Audio305604_PlaylistManager.isExpanding(this)) {
                expandRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // Apply theme colors
        applyThemeColors(-1);
    }

    /**
     * Inflated view of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
     * children.
     */
    private View trackInfoView;

    /**
     * Dialog 2 is the track-info dialog, whose OK and cancel both clear showingTrackInfo. Dialog 3
     * is an indeterminate progress dialog whose cancel stops the fetch and removes the dialog.
     * Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:

                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:

                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Removing the dialog makes the next showDialog(3) build a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is forced onto the toolbar with its icon, or removed. The refresh item is
     * kept only when refreshActionNeeded, and progress deferred by expandRefreshItem starts here.
     * The base class finishes through its three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Unbinding already happened in onStop; here the fetch is cancelled, the blink stopped and the
     * service reference dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (seekBlinker != null) {
            seekBlinker.stop();
        }
        audioService = null;
    }

    /**
     * Repeat items need a playlist or fall through unhandled. Shuffle items return false so the
     * superclass also sees them. Share uses the service's now-playing text, else the current
     * playlist item, else the activity title. Refresh saves the scroll row first, then expands.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String content = "";
                String title = "";
                // Handle share action
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as if it were a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        content = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (content.length() > 0) {
                            content += " ";
                        }
                        content += currentItem.uri;
                    }
                } else if (playlist != null) {
                    final int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        content = getListeningToText(playlist.getCurrentItem());
                    }
                }

                // With nothing else available, the activity title fills the template, so the
                // shared text is never empty.
                if (content.length() == 0) {
                    content = getString(R.string.listening_to,
                            getString(R.string.Audio305604_activity_title));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(intent);
                break;

            case R.id.refresh:

                // The scroll row is saved first so refreshPlaylistView can restore it once the
                // expanded list arrives.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and playback state are saved on every pause, so they survive even if
        // the process is killed afterwards.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills the title, using a placeholder when it is empty, and each optional
     * section. For dialog 3, starts the matching info task for the pending item, or closes the
     * dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {

            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = null;
                View v = null;
                TextView tv2 = null;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    final String title = trackInfoTitle;
                    if (title != null && title.length() > 0) {
                        tv.setText(title);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section shows or hides its heading, divider and text together, so
                // an empty field leaves no gap; album, year, stream and description below follow
                // the same pattern.
                v = trackInfoView.findViewById(R.id.artist_heading);
                final View v3 = trackInfoView.findViewById(R.id.artist_line);
                tv2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                final String artist = trackInfoArtist;
                if (artist != null && artist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v3 != null) {
                        v3.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(artist);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v3 != null) {
                        v3.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                final View v4 = trackInfoView.findViewById(R.id.album_line);
                tv2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                final String album = trackInfoAlbum;
                if (album != null && album.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v4 != null) {
                        v4.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(album);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v4 != null) {
                        v4.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                final View v5 = trackInfoView.findViewById(R.id.year_line);
                tv2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                final String year = trackInfoYear;
                if (year != null && year.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v5 != null) {
                        v5.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(year);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v5 != null) {
                        v5.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View v6 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                final String shoutcast = trackInfoShoutcast;
                if (shoutcast != null && shoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v6 != null) {
                        v6.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(shoutcast);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v6 != null) {
                        v6.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                final View v7 = trackInfoView.findViewById(R.id.description_line);
                tv2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                final String description = trackInfoDescription;
                if (description != null && description.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v7 != null) {
                        v7.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        TextView strongRef = tv2;
                        strongRef.setText(description);
                        strongRef.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the description
                            // has a height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v7 != null) {
                        v7.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live stream gets a network stream task unless its uri equals lastBadHtml, which
            // shows empty metadata at once. A bundled asset gets an asset task, and any other item
            // a remote task on its uri. The listener callbacks receive both this activity and the
            // item.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        final StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new Audio305604RemoteCallback(this, item));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    final TrackInfoListener listener = new Audio305604TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        // Get asset track info
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String itemPath = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // Asset paths are prefixed with the playlist folder. Example:
                                // folder "audio" and uri "01.mp3" open "audio/01.mp3"; a null or
                                // empty folder uses the uri as is.
                                itemPath = folder + "/" + itemPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(itemPath)});
                        } catch (final IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Just show file name instead
                                        removeDialog(3);
                                        // When the asset cannot be opened, the dialog shows the
                                        // last path segment, so "sub/01.mp3" becomes "01.mp3",
                                        // with no description.
                                        trackInfoTitle = new File(item.uri).getName();
                                        trackInfoDescription = null;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Get file track info
                        final RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Dismiss
                if (handler != null) {
                    // With no item, the progress dialog is removed in a posted runnable, which
                    // runs after the current showDialog call has returned.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }

        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
     * is shown; any repeat mode other than single or all checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Check the appropriate shuffle mode submenu item
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int menuItemId = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                }
                final MenuItem item = shuffleMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the appropriate repeat mode submenu item
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                final Playlist.RepeatMode mode = getRepeatMode();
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

                final MenuItem item = repeatMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermission. Example: code 3 granted with
     * pendingPermissionArg 7 sets track 7 as alarm sound; a denial does nothing. The pending
     * fields are cleared in every case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionArg = -1;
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
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here are read back in onCreate. The description scroll is captured from
        // the live view only while dialog 2 is showing.
        final AudioItem item = pendingTrackInfoItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        String prop = trackInfoTitle;
        outState.putString("TrackInfoTitle", prop);
        prop = trackInfoAlbum;
        outState.putString("TrackInfoAlbum", prop);
        prop = trackInfoArtist;
        outState.putString("TrackInfoArtist", prop);
        prop = trackInfoYear;
        outState.putString("TrackInfoYear", prop);
        prop = trackInfoShoutcast;
        outState.putString("TrackInfoShoutcast", prop);
        prop = trackInfoDescription;
        outState.putString("TrackInfoDescription", prop);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START action and player type 0 unless a bind is already up
     * or requested, binds the cache service, registers the three receivers, and refreshes the seek
     * bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Bind to playback service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!cacheBound) {
            // The bind result is kept, so a failed bind leaves the flag false and onStop does not
            // unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null, and onStop nulls the fields
            // after unregistering, so each start cycle registers each receiver once.
            final IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register receiver
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register receiver
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the receivers and drops cached views so the
     * next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist if necessary
        if (playlistExpandable && !Audio305604_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from playback service
        if (serviceBound || serviceBindRequested) {
            // Unbinds even when only a bind was requested, since bindService was already called in
            // that case.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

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

        // A null seekBar ends the seekBarUpdater loop on its next tick, and the cleared title view
        // makes updateSeekBar refresh the title after the next start.
        trackTitleView = null;
        seekBar = null;
        collapseRefreshItem();
    }

    private int toolbarColor;

    /**
     * A background color of -1 leaves the controls background unchanged. The music_controls view
     * must be a LinearLayout because of the cast. The text color then drives applyThemeColors,
     * where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            // Get container
            final LinearLayout musicControlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsContainer != null) {
                // Set background of music controls container
                musicControlsContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, sync it with
     * the service and redraw; LOADED also saves it and updates the seek bar. NOT_LOADED starts an
     * expansion. ERROR with ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if the service should be switched to the new playlist
                final boolean serviceUsingDefaultFileUri = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio305604_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Set playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync cached playlist with our playlist if necessary
                    syncLocalAndServicePlaylists(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted playlist, now carrying the stored modes, back to the
                    // manager's file.
                    savePlaylist();

                    if (serviceUsingDefaultFileUri) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        // A service paused on this playlist makes the time label blink again.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (seekBlinker != null) {
                                seekBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // See if the service should be switched to the new playlist
                final boolean serviceUsingDefaultFileUri = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSameAs(playlist));

                // Update cached playlist's repeat and shuffle modes
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio305604_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Use the new playlist but with updated modes
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync cached playlist with our playlist if necessary
                    syncLocalAndServicePlaylists(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update service playlist to match if necessary
                    if (serviceUsingDefaultFileUri) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the refresh progress
                collapseRefreshItem();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent
                        .getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:

                            collapseRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Recognises the ringtone-set and error broadcasts from SetRingtoneService but does nothing
     * for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * onReceive does nothing.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with files on disk and with
     * the service's state, then redraws the rows when anything changed. The activity field must be
     * assigned before execute, since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio305604 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(final Void... params) {
            boolean updateDisplay = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean cacheNewFiles = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Get audio service data
                    final boolean serviceUsingDefaultFileUri = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    // An empty item stands in as the current item when the service is on another
                    // playlist, so the isSameAs comparison below never sees null.
                    AudioItem currentItem = AudioItem.empty();
                    if (serviceUsingDefaultFileUri) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    // Update playlist caching states based on service states
                    final int size = activity.playlist.size();
                    // The loop checks isCancelled on every item, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fileUri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.containsItem(fileUri)) {
                                final CacheItem cacheItem = activity.audioCacheService
                                        .getCacheItem(fileUri);
                                if (cacheItem.complete) {
                                    // Mark the item incomplete unless caching is on and the file exists
                                    if (!(cacheEnabled && activity.cachedFileExists(fileUri))) {
                                        activity.audioCacheService
                                                .setItemComplete(fileUri, false);
                                        updateDisplay = true;
                                    }
                                }

                                // Download queued items if option is on
                                final CacheItem.CacheState itemStatus = cacheItem.state;
                                // Queued entries are downloaded when auto-download is on.
                                // Otherwise, entries still marked playing or streaming that are
                                // not the service's current track on this playlist are reset to
                                // STOPPED.
                                if ((cacheNewFiles && itemStatus == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // Download file to cache
                                        activity.audioCacheService.downloadItem(
                                                item.uri, false, false);
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING)
                                        && (!serviceUsingDefaultFileUri || !isCurrentItem)) {
                                    // If an item is not the current one, set it to the stopped state
                                    activity.audioCacheService.setItemStatus(fileUri,
                                            CacheItem.CacheState.STOPPED);
                                    updateDisplay = true;
                                }
                            }

                            // Mark item as playing or paused
                            if (serviceUsingDefaultFileUri && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fileUri,
                                                CacheItem.CacheState.STREAMING);
                                        updateDisplay = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileUri,
                                                CacheItem.CacheState.PLAYING);
                                        updateDisplay = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fileUri,
                                            CacheItem.CacheState.PAUSED);
                                    updateDisplay = true;
                                }
                            }
                        }
                    }
                } else {
                    // Update playlist caching states based on cache states
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fileUri = item.uri;

                            // Mark the item incomplete unless caching is on and the file exists
                            if (activity.audioCacheService.containsItem(fileUri)
                                    && activity.audioCacheService.getCacheItem(fileUri).complete
                                    && !(cacheEnabled && activity.cachedFileExists(fileUri))) {
                                activity.audioCacheService.setItemComplete(fileUri, false);
                                updateDisplay = true;
                            }
                        }
                    }
                }
            }

            // Return a value indicating whether to refresh the display
            return updateDisplay;
        }

        @Override
        protected final void onPostExecute(final Boolean updateDisplay) {
            // Update the display if an item has changed
            if (!isCancelled() && updateDisplay && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Ignores every broadcast unless the service holds this playlist. Only STATE_CHANGED redraws
     * the rows; position, title and error broadcasts update the controls alone, and TRACK_CHANGED
     * does nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean updateDisplay = false;

            // See if player should update visuals
            if (isPlayingThisPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateText = intent
                            .getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
                            0);
                    // Enum.valueOf throws IllegalArgumentException for an unknown state name and
                    // NullPointerException when the extra is missing.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    updateDisplay = true;
                    switch (state) {
                        case Stopped:

                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (seekBlinker != null && currentTimeView != null) {
                                seekBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Stopping clears the title unless it already shows the no_track
                            // placeholder.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Paused:

                            updatePlayPauseButtons(false);
                            if (seekBlinker != null) {
                                seekBlinker.start();
                            }
                            break;

                        case Playing:

                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (seekBlinker != null && currentTimeView != null) {
                                seekBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Preparing:

                            if (audioService != null) {
                                final String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            updatePlayPauseButtons(true);
                            if (seekBlinker != null && currentTimeView != null) {
                                seekBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        default:
                            break;
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar cached in the field is used; before it has been looked up,
                    // position updates are skipped.
                    final SeekBar seekBar2 = seekBar;
                    if (seekBar2 != null) {
                        final int seekPosition = intent
                                .getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar2.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent
                            .getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // Example: an empty text shows no_track; a non-empty text while the service is
                    // stopped and the title is not already no_track shows ""; otherwise the text
                    // is shown.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                    setTrackTitle(title);
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
                    // TRACK_CHANGED leaves the rows as they are.
                    updateDisplay = false;
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    final String statusText = intent
                            .getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (statusText != null) {
                        setTrackTitle(statusText);
                    }
                }

                // Only STATE_CHANGED sets the flag, so rows are redrawn when the playback state
                // changes and not on position ticks.
                if (updateDisplay) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
