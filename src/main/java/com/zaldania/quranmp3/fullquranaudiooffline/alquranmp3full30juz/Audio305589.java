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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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

public class Audio305589
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    // Activity initialization settings
    private static boolean enabledFlag = true;
    /**
     * Holds -1 until onCreate resolves it through ColorResolver; the share action in
     * onContextItemSelected passes the resolved value back to ColorResolver for its fallback text.
     */
    int themeId = -1;
    /**
     * True only when onCreate ran without saved state; it arms the single auto-play of track 0 and
     * is cleared by whichever of onServiceConnected or refreshPlaylistView first sees both a
     * playlist and the service.
     */
    private boolean initialLaunch; // when activity is first loaded
    /**
     * Request code (1 ringtone, 2 notification sound, 3 alarm) kept across the rationale dialog,
     * the permission prompt and the write-settings screen, so the action can resume afterwards; -1
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index that goes with pendingRequestCode; both are reset to -1 together whenever the
     * request completes, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * Replaced by onToolbarSwatchReady when a swatch color other than -1 arrives, and then used as
     * the background of the music controls.
     */
    private int toolbarColor = android.graphics.Color.TRANSPARENT;
    /**
     * Set in onStart from the default play mode stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // Toast handler
    private Toast toast = null;
    /**
     * Last text handed to setTrackTitleText, kept even when the title view cannot be found; it is
     * saved with the instance state and compared against the no_track string when playback stops.
     */
    private String statusText;

    // navigation
    private static ParentChecker navigationHelper = new ParentChecker();

    // Indicator colors
    private int activeColor = -536870913;
    /**
     * Tint for indicators that are switched off; applyColorTheme first copies activeColor here and
     * then derives a secondary color from the toolbar theme when one exists.
     */
    private int inactiveColor = -536870913;
    // Playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Decided by Playlist.isExpandable over the track type and file arrays; when true, tracks come
     * from the playlist manager service, the playlist is saved to file in onStop and onRestart
     * refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * Display rotation captured once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared again in
     * every onPause.
     */
    private boolean retainingInstance;
    // Menu settings
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share options item is shown as an action with its own icon; when false it is
     * removed from the menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Visibility applied to the current-time view on the next blink tick; the tick flips it each
     * time.
     */
    private boolean blinkVisible = false;

    // Now-playing audio service
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set on connect and cleared on disconnect or in onStop; playTrack binds again when this is
     * false.
     */
    private boolean serviceBound;
    /**
     * Marks that bindService was already called, so onStart does not bind twice while a connection
     * is pending; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceStartRequested = false;

    // Audio cache service
    private AudioCacheService cacheService;
    /**
     * Initialized from the return value of bindService in onStart and set again on connect, so
     * onStop unbinds whenever a bind succeeded even if no connection was delivered yet.
     */
    private boolean cacheBound;
    /**
     * Cleared together with cacheService when the cache service disconnects.
     */
    private CacheLoader cacheListener;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created with the activity, so posted work runs on the thread that built the activity;
     * track-info results are posted through it before any dialog is touched.
     */
    private final Handler handler = new Handler();

    // Playlist views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Playlist data
    private Playlist playlist;
    /**
     * Non-null only when onCreateOptionsMenu ran with refreshPending set; showRefreshAction and
     * hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it, and it survives recreation through the saved state.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
     */
    private boolean refreshPending;
    // Track info dialog
    boolean showingTrackInfo;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Track info dialog
    private View trackInfoView;
    /**
     * The track-info texts below are filled by showTrackInfo and saved and restored with the
     * instance state; an empty or null text hides its section in the dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;

    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose information is being fetched while progress dialog 3 is up; saving it lets a
     * recreated activity restart the lookup, and showTrackInfo clears it once results arrive.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URI of the last live stream whose lookup produced no metadata, so a repeat request for it
     * skips the network and shows the dialog at once; volatile makes a write visible to reads on
     * other threads.
     */
    volatile String lastBadHtml;


    // Player controls and status
    private TextView trackTitleView;
    /**
     * Looked up again on every updateSeekBar call and set to null in onStop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Updater for seek bar and playback position
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the time text then reads 0:00
                    // instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling stops here as soon as playback is no longer running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // Player control buttons
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Timer for blinking the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick applies the stored visibility and then inverts it, so the view
                // alternates between visible and invisible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Service connections
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from its reference; any
            // other binder type would throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The seek bar can only sync now that the service exists.
            updateSeekBar();
            // A paused service on connect means the time text should stay steady rather than
            // blink.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }
            // Share the playlist with the service if necessary
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this activity's playlist,
                // starting at index 0 without auto-play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds a playlist equal to this one, the activity
                    // adopts the service's instance so both share the current index and state, and
                    // the adapter is rebound to it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        PlaylistAdapter adapter;
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Auto-play of track 0 on a fresh launch happens once, either here or in
                // refreshPlaylistView, whichever first has both playlist and service. As there, a
                // service playing or paused on this same playlist is left alone.
                if (initialLaunch == true) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    initialLaunch = false;
                }
            }
            // Indicators are drawn from the persisted preferences, not from either playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps pointing at the old instance
            // until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connects to the cache service and points it at this activity's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder contract as the audio connection: the service comes from ServiceBinder's
            // reference.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Each playlist activity keeps its own cache data file; this one uses
            // Audio305589_cache.dat.
            cacheService.switchCache("Audio305589_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A dropped cache connection discards both the service and the cache listener.
            cacheBound = false;
            cacheListener = null;
            cacheService = null;
        }
    };


    /**
     * Builds a description of an audio item (now-playing text).
     * <p/>
     * The returned text will contain all relevant data that is available, for example
     * artist, album, year, title, and URL.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Worked example: title "A", artist "B", no album, year "2001" and a URL give "A (B, 2001)
        // " plus the URL, which is then placed into the listening_to string resource; album "C"
        // with year only gives "A (C, 2001)".
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artistText;
                String albumText;
                String yearText;
                boolean haveArtist;
                boolean haveAlbum;
                boolean haveYear;
                artistText = audioItem.artist;
                albumText = audioItem.album;
                yearText = audioItem.year;
                haveArtist = (artistText != null && artistText.length() > 0);
                haveAlbum = (albumText != null && albumText.length() > 0);
                haveYear = (yearText != null && yearText.length() > 0);
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty, so a bare title stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    // Have artist, album or year to add to the description
                    title += " (";
                    if (haveArtist) {
                        title += artistText;
                        if (haveAlbum) {
                            title += ", ";
                            title += albumText;
                        }
                        if (haveYear) {
                            title += ", ";
                            title += yearText;
                        }
                    } else {
                        if (haveAlbum) {
                            title += albumText;
                            if (haveYear) {
                                title += ", ";
                                title += yearText;
                            }
                        } else {
                            if (haveYear) {
                                title += yearText;
                            }
                        }
                    }
                    title += ")";
                }
                // The URL always follows the title after a single space when the item has one.
                if (audioItem.hasUrl()) {
                    if (title.length() > 0) {
                        // Have a title
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlayingText = title;
            } else {
                // Without a title, artist, album and year are not used and only the URL is shown.
                // With neither, the text stays empty and no listening_to text is built.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // An empty description yields an empty string rather than a formatted one, so callers can
        // detect it and choose their own fallback.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Gets the event name that is used for this activity type in analytics.
     *
     * @return the event name for analytics
     */
    private static String getAnalyticsEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gets the display name of the sound type.
     *
     * @param soundType the flag specifying the sound type, one of
     *                  {@link RingtoneManager#TYPE_RINGTONE},
     *                  {@link RingtoneManager#TYPE_NOTIFICATION},
     *                  {@link RingtoneManager#TYPE_ALARM}
     * @return the name of the sound type
     */
    private String getSoundTypeName(int soundType) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException, which would end the callers that build error toasts from it.
        String typeName;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * Sets the track at the specified index in the playlist as the ringtone, notification
     * sound, or alarm sound.
     *
     * @param trackIndex the zero-based track index in the playlist
     * @param soundType  the sound type flag
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        // Checks run in order: external storage mounted, playlist present, index valid and item
        // found, item not a live stream, and telephony present when a ringtone is asked for; each
        // failure shows a long toast and stops.
        boolean valid = false;
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            valid = true;
        }
        if (valid) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone; notification and alarm sounds are
                        // allowed on devices without telephony.
                        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            // The work is handed to SetRingtoneService with the item, the playlist
                            // folder and the sound type; its outcome comes back as a broadcast to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the track as a sound if storage permission is granted, otherwise requests it.
     *
     * @param requestCode the permission request code (1 ringtone, 2 notification, 3 alarm)
     * @param trackIndex  the zero-based track index in the playlist
     */
    private void setTrackAsSoundWithPermission(int requestCode, final int trackIndex) {
        // The pending code and index are stored before anything else because the rationale dialog
        // and the permission result arrive later through callbacks that read them.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirmation dialog explains it first; OK
            // requests the permission with the stored code, while Cancel, a back press or any
            // other button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio305589.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }

                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already granted the action runs at once; codes other than 1, 2
            // and 3 do nothing, and the pending values are cleared in every case.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Updates and shows the track information dialog.
     *
     * @param item     the item for which to get track information
     * @param metadata the metadata if any is available
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clearing the task and item first means onSaveInstanceState no longer records a pending
        // lookup; all dialog work is posted to the handler so callers on other threads do not
        // touch views directly.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Dismisses and discards the progress dialog so it is rebuilt fresh for the
                    // next lookup.
                    removeDialog(3);

                    String lineEnding = System.getProperty("line.separator");

                    // TrackMetadata.empty() is compared by reference, so only that shared instance
                    // counts as no metadata.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // A non-empty song title is appended to the item title after a blank line.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnding + lineEnding + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status;
                        // A non-zero status reads as online; zero reads as offline.
                        if (metadata.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        // Builds the multi-line stream statistics text: status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line.
                        trackInfoShoutcast = status + lineEnding +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + lineEnding +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineEnding +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineEnding +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Set track info property variables
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts the description scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 once through onCreateDialog and runs
                    // onPrepareDialog on every display, which copies these fields into the views.
                    showDialog(2);

                    // Recording the URI only when no metadata came back lets the next info request
                    // for the same live stream skip the lookup and go straight to an empty result.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && isNewTrackHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Checks whether the specified address differs from the last one known to be bad.
     *
     * @param html the address to check
     * @return true if the address is not the last bad one
     */
    private boolean isNewTrackHtml(String html) {
        // A null address is never reported as new, so it never triggers a lookup.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Checks whether the cached file for the specified URL exists.
     *
     * @param url the URL of the cached item
     * @return true if the cached file exists
     */
    private boolean isCacheFilePresent(String url) {
        // Returns false when the cache service is not bound or the URL is empty; otherwise the
        // service maps the URL to a file path and the file's existence decides.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Updates the view that shows the shuffle mode.
     *
     * @param shuffleMode the shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // The SHUFFLE case only changes the tint and keeps whatever drawable is already set; every
        // other mode also resets the drawable.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the view that shows the repeat mode.
     *
     * @param repeatMode the repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
        // with the active tint only for ALL_TRACKS.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the play and pause buttons according to whether playback is in progress.
     *
     * @param playing true if playback is in progress, false if the audio is paused
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible: pause only when playing is true and the
        // service holds this activity's playlist, play in every other case, including playback of
        // another playlist.
        boolean playingOurPlaylist = false;
        if (playing && isPlayingCurrentPlaylist()) {
            playingOurPlaylist = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingOurPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingOurPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Vertical scroll of the track info description; captured from the live view in
     * onSaveInstanceState, restored in onCreate, reset by showTrackInfo and applied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;

    /**
     * Shows a toast, after initializing it if necessary.
     *
     * @param message the message for the toast
     */
    private void showToast(String message) {
        // One Toast instance is created on first use and reused with new text each time; null or
        // empty messages are ignored.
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
     * Shows a confirmation dialog with the same listener on both buttons.
     *
     * @param message        the message to display
     * @param clickListener  the listener for the dialog buttons
     * @param cancelListener the listener for cancelling the dialog
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument, so
        // callers must switch on BUTTON_POSITIVE and BUTTON_NEGATIVE.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets the repeat mode.
     *
     * @param mode    the repeat mode
     * @param message the optional message to display in a toast
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Updates the service and the activity playlist separately because they can be different
        // objects, then redraws the indicator and persists the mode name under REPEAT_MODE.
        if (audioService != null) {
            // Update audio service playlist
            audioService.setRepeatMode(mode);
        }

        // Update main playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Persist new repeat mode
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a following getRepeatMode reads the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode.
     *
     * @param mode    the shuffle mode
     * @param message the optional message to display in a toast
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Get service playlist if necessary so both playlists can be set
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // Update activity playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                // The service playlist is shuffled only when hasSameOrder reports its order
                // differs from the activity playlist after that was shuffled, which spares a
                // second shuffle when both already match.
                if (playlist != null) {
                    shouldShuffle = (!servicePlaylist.hasSameOrder(playlist));
                }
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Persist new shuffle mode
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Gets the repeat mode.
     *
     * @return the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name decides, with OFF when none is stored; the fallback to playlist, service
        // or OFF runs only if getSharedPreferences returns null, and a stored name outside the
        // enum makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * Gets the shuffle mode.
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the playlist position in the activity's preferences so it can be
     * restored.
     */
    private void savePlaylistPosition() {
        // Stores the first fully visible row, or 0 when none is fully visible, in the
        // activity-private preferences; refreshPlaylistView reads listIndex back to restore the
        // scroll position.
        if (layoutManager != null) {
            // Save the position of the playlist
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    // Playback state name and current index are written only when a playlist
                    // exists.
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
     * Checks if the audio service is using this activity's playlist.
     *
     * @return true if the audio service has this activity's playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds a playlist that isSameAs this one, whether it is
        // playing, paused or stopped; false when either side is missing.
        boolean playing = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(servicePlaylist)) {
                    playing = true;
                }
            }
        }
        return playing;
    }

    /**
     * Sets the text for the track title view.
     *
     * @param title the text to display
     */
    private void setTrackTitleText(String title) {
        // The text is stored first so it survives even when the view is not in the layout yet.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Gets a flag indicating if this app can write settings or not.
     *
     * @return true if this app can write settings
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        // Before API 23 there is no runtime write-settings check, so writing is assumed allowed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            // this check isn't needed before 23
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Requests permission to write settings.
     *
     * @param requestCode the permission request code
     * @param trackIndex  the zero-based track index in the playlist
     */
    private void requestWriteSettings(int requestCode, final int trackIndex) {
        // Stores the pending request, then opens the system write-settings screen for this package
        // with request code 50; onActivityResult rechecks and resumes, while a refusal clears the
        // pending values.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks if this device supports telephony.
     *
     * @return true if this device supports telephony
     */
    private boolean hasTelephony() {
        // Assumes telephony when the TelephonyManager is unavailable; otherwise only
        // PHONE_TYPE_NONE counts as no telephony.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = !(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressPending so onCreateOptionsMenu replays the request.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Always clears the pending flag, even when there is no menu item to collapse.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Dialog 2 is the track information dialog built around trackInfoView; dialog 3 is an
        // indeterminate progress dialog shown while a lookup runs; other ids go to the superclass.
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and forgets its item,
                        // and removeDialog makes the next showDialog(3) build a new dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        View heading;
        View bullet;
        TextView textView;
        if (dialogId == 2) {
            // Views are filled only while the dialog is meant to be showing and its view was
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section (heading, line, text) below follows the same rule: all three are
                // shown when its text is non-empty and hidden otherwise.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                bullet = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (bullet != null) {
                        bullet.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (bullet != null) {
                        bullet.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                bullet = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (bullet != null) {
                        bullet.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (bullet != null) {
                        bullet.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                bullet = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (bullet != null) {
                        bullet.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (bullet != null) {
                        bullet.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                bullet = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (bullet != null) {
                        bullet.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (bullet != null) {
                        bullet.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                bullet = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (bullet != null) {
                        bullet.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling immediately would use the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (bullet != null) {
                        bullet.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // trackInfoItem is set by the track info menu action or restored from saved state
            // before showDialog(3) triggers this path.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams go to StreamTrackInfoTask only when their URI differs from the last
                // one that gave no metadata; otherwise the dialog shows at once with empty
                // metadata.
                if (item.type.isLiveStream()) {
                    if (isNewTrackHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new Audio305589TrackCallback(this, item));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener listener = new Audio305589TrackInfoListener(this, item);
                    // Asset paths get the playlist folder as a prefix when it is non-empty, for
                    // example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetFilename = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFilename = assetFolder + "/" + assetFilename;
                            }
                            // When openFd throws, the lookup is abandoned and the dialog is shown
                            // with empty metadata instead.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read by
                        // RemoteTrackInfoTask from their URI.
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed; the removal is posted
                // because this runs while the dialog itself is being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to build the playlist from the track arrays: an expander
     * with this playlist id, AUTOMATIC source, the persisted modes and this class as owner is
     * handed over statically, and the service saves the result to Audio305589_playlist.json and
     * broadcasts PLAYLIST_EXPANDED or an error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio305589_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305589/playlist_788346_504518_305589";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist.RepeatMode repeatMode = getRepeatMode();
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = repeatMode;
        expander.ownerClassName = getClass().getName();
        Audio305589_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio305589_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio305589_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio305589_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio305589_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305589_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Refresh progress stays visible until the expanded broadcast or an ERROR_EXPANDING status
        // hides it.
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist later, then scrolls to the
     * saved row and performs the one-time auto-play when the service is already connected.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio305589));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int firstVisibleIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleIndex);
                }
            }
            if (initialLaunch == true && playlist != null && audioService != null) {
                boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Plays track 0 when the service is stopped or paused on a different playlist; a
                // service playing another playlist is not interrupted here, unlike in
                // onServiceConnected.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(0);
                }
                initialLaunch = false;
            }
        }
    }

    /**
     * The playlist is passed to the manager through a static setter, and the intent only names the
     * target file.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager.action.SAVE",
                null, this, Audio305589_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305589_playlist.json");
        Audio305589_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Carries the current track and state of the service playlist over to the target
     * playlist, then hands the target to the audio service.
     *
     * @param target the newly loaded playlist
     */
    private void mergeServicePlaylist(Playlist target) {
        // Hands a newly loaded or expanded playlist to the service while keeping its position: if
        // the service playlist does not match the old activity playlist it must at least be
        // isSameAs the target, or the service keeps its own and nothing is handed over.
        if (audioService != null && target != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(target)) {
                        return;
                    }
                    // The service's current index is trusted only when its item equals the
                    // service's current item; otherwise the current item is searched in the target
                    // by item and then by URI, and -1 means no match.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = target.indexOf(currentItem);
                            if (index == -1) {
                                index = target.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the target leaves the target's current index unchanged.
                    if (target.isValidIndex(index)) {
                        // Current service index maps to the target,
                        // so use it as the playlist index
                        target.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, even when no
                // index was mapped.
                target.playbackState = audioService.getState();
            }
            audioService.setPlaylist(target);
            audioService.startIndex = 0;
        }
    }

    /**
     * Updates the seek bar to keep it in sync with the audio service.
     */
    private void updateSeekBar() {
        // Enables the bar only while the service holds this playlist; then sets the maximum to the
        // duration, fills the time texts, starts polling when playing and installs the seek
        // listener, and otherwise disables it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, which
                    // playTrack arranges by clearing it.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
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
                    // Starts the one-second poll; progressRunnable keeps it going only while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic setProgress calls from polling and
                        // broadcasts pass fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sets the text for the current time view.
     *
     * @param currentTime the text to display
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Sets the text for the total time (track duration) view.
     *
     * @param totalTime the text to display
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Plays the track at the specified index.
     *
     * @param index the track index in the playlist
     */
    private void playTrack(int index) {
        // Sets the playlist index first, then takes the item from the adapter; without an item or
        // a connected service nothing is sent, though the index has already moved.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // Request track by index from audio service
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
                startService(intent);

                // Nullify track title so it gets set upon completion of play request
                trackTitleView = null;

                // When the service is not bound yet, the same intent is used to bind, and
                // onServiceConnected later syncs the seek bar; otherwise the bar is synced now.
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Handles click events in the player controls.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {

                // Play hands this playlist to the service and resumes at its current index, or 0
                // without a playlist, with player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    int playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
                            playerType);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service when it holds this playlist; otherwise only
                // the local index moves and the rows are redrawn, without starting playback.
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
            } else if (viewId == R.id.next) {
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
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
                // mode in a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
     * Handles item click events in the playlist.
     *
     * @param index the zero-based index of the item in the current list
     */
    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Creates the context menu for playlist items.
     *
     * @param contextMenu      the context menu
     * @param contextMenuIndex the zero-based index of the item that will use the menu
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int contextMenuIndex) {
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id carries the track index, which onContextItemSelected reads back.
        if (playlist != null) {
            if (playlist.isValidIndex(contextMenuIndex)) {
                AudioItem selectedItem = playlist.getItem(contextMenuIndex);
                if (selectedItem != null) {
                    // The track info entry is added only when the row's item exists; otherwise a
                    // generic header is used.
                    contextMenu.setHeaderTitle(selectedItem.title);

                    // group 6: track info
                    contextMenu.add(6,
                            contextMenuIndex,
                            Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    // The ringtone entry also requires telephony, matching the check in
                    // setTrackAsSound.
                    if (hasTelephony()) {
                        contextMenu.add(1,
                                contextMenuIndex,
                                Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    contextMenu.add(2,
                            contextMenuIndex,
                            Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    contextMenu.add(3,
                            contextMenuIndex,
                            Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    contextMenu.add(4,
                            contextMenuIndex,
                            Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Handles selection of item from context menu.
     *
     * @param menuItem the selected item
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index; -1 goes straight to the superclass, and unknown group
        // ids fall to the default branch.
        boolean handled = false;
        int clickedIndex;
        clickedIndex = menuItem.getItemId();
        if (clickedIndex != -1) {
            handled = true;
            switch (menuItem.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        // Sound actions first need the write-settings ability, then the storage
                        // permission; each step stores the pending request so the chain can
                        // resume.
                        if (canWriteSettings()) {
                            setTrackAsSoundWithPermission(1, clickedIndex);
                        } else {
                            requestWriteSettings(1, clickedIndex);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSoundWithPermission(2, clickedIndex);
                        } else {
                            requestWriteSettings(2, clickedIndex);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSoundWithPermission(3, clickedIndex);
                        } else {
                            requestWriteSettings(3, clickedIndex);
                        }
                    }
                    break;
                case 4: // share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(clickedIndex);
                            if (selectedItem != null) {
                                // An item that produces no description falls back to a
                                // listening_to text built from ColorResolver's result for themeId.
                                String message = buildNowPlayingText(selectedItem);
                                if (message.length() == 0) {
                                    String themeName = ColorResolver.resolve(this, themeId);
                                    message = getString(R.string.listening_to, themeName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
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
                case 14:
                // Both groups 14 and 15 play the row immediately.
                case 15: // play immediately
                    playTrack(clickedIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(clickedIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(clickedIndex);
                        if (item != null) {
                            // Only cacheable items that are not live streams are downloaded; the
                            // bound service is called directly, otherwise a DOWNLOAD intent with
                            // AUTOPLAY true starts the cache service.
                            if (item.isCacheable()) {
                                if (!item.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.downloadItem(item.uri, false, true);
                                    } else {
                                        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(clickedIndex);
                        // Same conditions as download-and-play, but without auto-play.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; there is no intent fallback
                        // for it.
                        if (cacheService != null) {
                            AudioItem item = playlist.getItem(clickedIndex);
                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;
                case 19: // remove from cache
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(clickedIndex);
                        if (item != null) {
                            // Removal uses the bound service when present and a DELETE intent
                            // otherwise.
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 18: // reset to start
                    // When the row is the service's current track on this playlist, playback seeks
                    // to 0 as well; in either case the cache's stored size for its URI is set to
                    // 0, and rows are redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(clickedIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(clickedIndex), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(clickedIndex), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 16: // pause
                    // Pause and stop act only when the clicked row is the current track of this
                    // playlist in the service; other rows are ignored.
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(clickedIndex)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(clickedIndex)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Creates the options menu; called when the menu button is pressed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item survives only while refreshPending is set, and a progress request made
        // before the menu existed is replayed here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Responds to a selection from the options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle selections set handled to false, so the superclass also receives them after the
        // mode changes; repeat selections without a playlist go to the superclass only and change
        // nothing.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share: {
                // With a service track the text is its now-playing text, unless that equals
                // no_track, followed by the item URL; otherwise the activity playlist's current
                // item is described.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                // The activity title is used when nothing else produced text.
                if (message.length() == 0) {
                    String activityTitle = getString(R.string.Audio305589_activity_title);
                    message = getString(R.string.listening_to, activityTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            // The stop item sends the stop action to the service whenever it is connected,
            // regardless of which playlist it holds.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Refresh saves the scroll position, then re-expands the playlist through the manager
            // service.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Handles preparation of the menu, called right before the menu is shown.
     * <p/>
     * Checks the menu item that corresponds to the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the persisted shuffle and repeat modes before the
        // menu opens.
        int itemId;
        MenuItem item;
        MenuItem selectedItem;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        SubMenu subMenu = null;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                itemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                selectedItem = subMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                selectedItem = subMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the result of the user's response to a permission request and calls the method
     * matching the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, and the stored track index is used rather than
        // anything from the result; the pending values are cleared for every request code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The retained object itself comes from the superclass; only the flag is recorded here.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state of the activity.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here must match the ones onCreate reads; the scroll position is taken from
        // the live dialog view only while the info dialog is showing.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when this activity becomes visible to the user.
     */
    @Override
    protected void onStart() {
        // Binds the audio service once through a START action intent with player type 0, binds the
        // cache service, registers the three receivers once each, and finally syncs the seek bar.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound follows the bindService result, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null, keeping registration and removal paired.
        if (audioServiceReceiver == null) {
            // Set up a receiver for audio service broadcast announcements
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
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneSetIntentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            ringtoneSetIntentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            ringtoneSetIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneSetIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Called when this activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving, cancels cache work,
        // unbinds both services, unregisters all three receivers and drops cached views so they
        // are looked up again after restart.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio305589_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }

        // Stop the cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also when only a bind was requested keeps every bindService call paired with
        // an unbindService.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Applies the toolbar swatch colors to the music controls.
     *
     * @param swatchColor      the background color, or -1 if none
     * @param swatchTrackColor the color for the controls, or -1 to use the theme
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTrackColor) {
        // A swatch of -1 leaves the control background alone; the track color is passed on to
        // applyColorTheme, where -1 means use the toolbar theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(swatchTrackColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305589_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Overridden with an empty body, so leaving through Home does nothing extra here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Top-level initialization.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the music controls, wires click listeners, sets up the list, restores saved
        // state, and then either starts the playlist manager, builds the playlist from resources,
        // or waits for a load already in progress.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305589_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        // The list's size does not depend on its contents, so RecyclerView can skip re-measuring
        // it on item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ColorResolver.resolve(this);
        }
        boolean restoredTrackInfoState = false;
        // Restoring a pending track info item marks that a lookup must resume, which also forces a
        // fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoredTrackInfoState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Set after restoring, so only a fresh launch arms auto-play.
        initialLaunch = (savedInstanceState == null);

        // Read tracks from playlist
        if (!Audio305589_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio305589_track_types, R.array.Audio305589_track_files);
            if (playlistExpandable) {
                // Delegate track management to the playlist manager service
                refreshPending = true;
                // Permitted age of the saved file is one day unless track info is being restored
                long maxAgeMillis;
                // A maximum age of 0 is sent when track info is shown or restored; otherwise 1000
                // * 60 * 60 * 24 = 86,400,000 ms, one day.
                if (showingTrackInfo || restoredTrackInfoState) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 1000 * 60 * 60 * 24;
                }
                Intent loadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager.action.LOAD",
                        null, this, Audio305589_PlaylistManager.class);
                loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                        "Audio305589_playlist.json");
                loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                startService(loadIntent);
            } else {
                // Non-expandable playlists are built directly from the four track arrays;
                // audioService is still null this early, so refreshPlaylistView cannot auto-play
                // and onServiceConnected does it instead.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305589/playlist_788346_504518_305589";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio305589_track_files,
                        R.array.Audio305589_track_titles,
                        R.array.Audio305589_track_descriptions,
                        R.array.Audio305589_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the expandable and refresh flags come from the saved state, so they
            // are recomputed only on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio305589_track_types, R.array.Audio305589_track_files);
                refreshPending = playlistExpandable;
            }
            // A refresh already under way shows its progress again.
            if (Audio305589_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Allow the user to use the hardware volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdManager.initialize();

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's colors for the controls until a swatch arrives.
        applyColorTheme(-1);
    }

    /**
     * Responds when this activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Cancels any lookup, stops blinking and drops the service reference, so late callbacks
        // find audioService null.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Nullify the service references
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        retainingInstance = false;

        // Saving here captures the scroll position and playback state each time the activity
        // leaves the foreground.
        savePlaylistPosition();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when this activity restarts after having been stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Handles the result of the write settings request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen; if writing is now allowed and a request is
        // pending, the storage-permission step resumes, otherwise the pending request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setTrackAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles back button events.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes "material" along with this activity to the shared navigation helper.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Broadcast receiver for broadcasts from the cache download service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Responds to the indicated intent received from the audio service.
         *
         * @param context the application context
         * @param intent  the intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name; a missing or unknown value
                    // makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing shows the new title, shows the pause button, resets the
                        // position to 0:00 and starts blinking the time.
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
                        // Stopped resets the bar and time, shows the play button, blinks the time,
                        // and blanks the title unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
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
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so the current-track marker
                    // follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a non-empty text while stopped is blanked
                    // unless the title already shows no_track.
                    if (message == null || message.length() == 0) {
                        message = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                message = "";
                            }
                        }
                    }
                    setTrackTitleText(message);
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // Error messages replace the track title; a null message is ignored.
                    String message = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for broadcasts from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Responds to the indicated intent received from the playlist manager service.
         *
         * @param context the application context
         * @param intent  the intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistIsPlayingOrQueued = false;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                // Whether the service should get the new playlist is decided against the old
                // playlist before it is replaced; a service with no playlist also counts.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        playlistIsPlayingOrQueued = true;
                    }
                }

                // Save repeat and shuffle modes
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio305589_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Restore repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded playlist is written back to its file through the manager.
                    savePlaylistToFile();

                    if (playlistIsPlayingOrQueued) {
                        // audioService is non-null here because the flag is only set when it was
                        // non-null.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service on this playlist keeps the time text steady instead of
                    // blinking.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the tracks are expanded from the
                // resources instead.
                expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement steps as a load, but no save here since the expand request
                // already asked the manager to save, and refresh progress is hidden afterwards.
                boolean playlistIsPlayingOrQueued = false;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        playlistIsPlayingOrQueued = true;
                    }
                }

                // Save repeat and shuffle modes
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio305589_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // Restore repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsPlayingOrQueued) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus name, or valueOf throws; only
                    // ERROR_EXPANDING needs handling here.
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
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

    /**
     * Sets activeColor from the argument, or from the toolbar theme's primary color for -1,
     * derives inactiveColor from the theme, and tints the controls; with -1 and no toolbar theme,
     * activeColor keeps its previous value.
     */
    private void applyColorTheme(int trackColor) {
        TextView textView;
        int toolbarTheme;

        if (trackColor == -1) {
            // No color specified for the controls, so get it from the toolbar theme
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarActiveColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = toolbarActiveColor;
            }
        } else {
            // Use the color passed as the argument
            activeColor = trackColor;
        }
        // Inactive starts equal to active and only differs when a toolbar theme supplies a
        // secondary color.
        inactiveColor = activeColor; // start as the same, then diverge if necessary
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // Both indicators start with the inactive tint; updateShuffleIndicator and
            // updateRepeatIndicator switch them to the active tint when a mode is on.
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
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

    /**
     * Reconciles cache records with the playlist and playback in the background; the activity
     * field must be set before execute, and the result tells onPostExecute whether rows need
     * redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio305589 activity;

        @Override
        protected Object doInBackground(Object... args) {
            final int playlistSize;
            int position;
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Despite its name this flag comes from isCacheEnabled; complete records are
                // marked incomplete unless caching is enabled and the file exists, so with caching
                // disabled every complete record becomes incomplete.
                boolean deleteStaleCacheFiles = CachePreferences.isCacheEnabled();
                boolean downloadPendingQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSameAsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item stands in as current
                    // so no row matches it.
                    AudioItem currentItem = (isSameAsService) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    playlistSize = activity.playlist.size();
                    for (position = 0; position < playlistSize && !isCancelled(); ++position) {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null) {
                            String itemKey = audioItem.uri;
                            boolean isSamePlayingItem = (audioItem.isSameAs(currentItem));
                            if (activity.cacheService.containsItem(itemKey)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemKey);
                                // Mark complete items whose file is no longer usable as incomplete
                                if (cacheItem.complete && !(deleteStaleCacheFiles && activity.isCacheFilePresent(itemKey))) {
                                    activity.cacheService.setItemComplete(itemKey, false);
                                    changed = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // With auto-download on, queued items that are cacheable and not
                                // live streams are downloaded without auto-play.
                                if (downloadPendingQueued &&
                                        itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.cacheService.downloadItem(audioItem.uri, false, false);
                                        }
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    // Records left as PLAYING or STREAMING are set to STOPPED
                                    // unless they belong to the service's current track on this
                                    // playlist.
                                    if (!isSameAsService || !isSamePlayingItem) {
                                        activity.cacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, PAUSED while paused, and left unchanged when stopped.
                            if (isSameAsService && isSamePlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemKey, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(itemKey, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the completeness check runs, since play
                    // states cannot be known.
                    playlistSize = activity.playlist.size();
                    for (position = 0; position < playlistSize && !isCancelled(); ++position) {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null) {
                            String itemKey = audioItem.uri;
                            if (activity.cacheService.containsItem(itemKey)
                                    && activity.cacheService.getCacheItem(itemKey).complete
                                    && !(deleteStaleCacheFiles && activity.isCacheFilePresent(itemKey))) {
                                activity.cacheService.setItemComplete(itemKey, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.cacheService != null) {
                }
            }
            // The Boolean is unboxed again in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object changed) {
            boolean isChanged = ((Boolean) changed).booleanValue();
            // A cancelled task does not touch the list; otherwise rows are redrawn only when some
            // record changed.
            if (!isCancelled()) {
                if (isChanged) {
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
