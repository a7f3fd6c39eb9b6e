/*
 * Drives a playlist screen for audio tracks. It shows a track list, transport buttons, a seek bar
 * with elapsed and total time, and shuffle and repeat toggles. A per-track context menu offers
 * track info, setting a track as ringtone, notification or alarm sound, sharing, and cache
 * actions. Playback itself happens in AudioService, which the activity binds in onStart and
 * unbinds in onStop, so service calls sit behind null or bound checks. The track list is either
 * built straight from resource arrays in onCreate or supplied by Audio305747_PlaylistManager,
 * whose broadcasts replace the local playlist and push it into AudioService. Shuffle and repeat
 * modes live in a shared preferences file and are copied onto both the local and the service
 * playlist, while AudioServiceReceiver updates the controls only while the service plays this
 * screen's playlist.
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

public class Audio305747 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean sInitialized = true;
    /**
     * One checker is shared by all instances of this screen; isParentReachable passes it this
     * activity and the key "material".
     */
    private static ParentChecker sParentChecker = new ParentChecker();
    /**
     * Resource value handed to ColorResolver.resolve when a shared track's text comes out empty;
     * -1 means not resolved yet, and onCreate fills it from ColorResolver.resolve(this) once per
     * instance.
     */
    int fallbackNameRes = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Together with pendingRequestArg, remembers which sound type (1 ringtone, 2 notification, 3
     * alarm) and which track position wait on a permission round trip, so onActivityResult or
     * onRequestPermissionsResult can resume the request. -1 in either field means nothing is
     * pending; denials, cancels and completed attempts reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * The playlist this screen lists, null until onCreate builds it or a playlist manager
     * broadcast delivers it, hence the null checks around it. After onServiceConnected finds an
     * equivalent list in the service, this field refers to the service's own object, so index and
     * state changes show in both.
     */
    private Playlist playlist;
    /**
     * Set by onServiceConnected and cleared only in onDestroy, so it can still refer to the
     * service after onStop has unbound; serviceBound tells whether the connection is live.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused, so each message replaces the text of the same
     * Toast object.
     */
    private Toast toast = null;
    /**
     * Color for active controls: play, pause, prev, next, the title, both time labels, and an
     * enabled shuffle or repeat indicator. applyThemeColors replaces it from the toolbar theme or
     * a swatch.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from the toolbar theme's secondary color, falling back to themeColor.
     */
    private int defaultTint = 0xdfffffff;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack binds
     * again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so onStart does not issue a second bind while the first
     * connection is still pending; onStop unbinds when this or serviceBound is set and then clears
     * both.
     */
    private boolean bindRequested = false;
    /**
     * The four menu flags start true; each gates both the entry added in onCreateTrackContextMenu
     * and the matching branch of onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the toolbar as an
     * always-shown action or is removed.
     */
    private boolean shareActionVisible = true;
    /**
     * Blink phase for blinkTask: each tick shows the current-time view when this is true and hides
     * it when false, then flips it.
     */
    private boolean ringtoneFlag = false;
    /**
     * Created with the activity on the main thread, so the track info code can post dialog work
     * through it to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Refresh toolbar item whose action view is expanded while loading; null when the menu is not
     * built yet or has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before refreshMenuItem existed; onCreateOptionsMenu replays
     * it, and onSaveInstanceState keeps it across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the toolbar keeps its refresh item; set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding by the playlist
     * manager. It selects the LOAD path in onCreate, the save in onStop and the AdManager refresh
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a creation without saved state. Whichever of onServiceConnected and
     * refreshPlaylistView first has both a playlist and the service may start track 0, then clears
     * it.
     */
    private boolean needsInitialRefresh;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared by onPause.
     */
    private boolean retainingConfig;
    /**
     * Last swatch color given to onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * This and the text and button views below are looked up lazily with findViewById. onStop
     * drops seekBar and trackTitleView so fresh lookups happen, and playTrack drops trackTitleView
     * so updateSeekBar reloads the title from the service.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The trackInfo strings hold what the track info dialog (id 2) shows. showTrackInfoDialog
     * fills them, onPrepareDialog hides each section whose string is null or empty, and they
     * travel through saved instance state so the dialog can be refilled after recreation.
     */
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * True while the track info dialog is meant to be visible. Its OK and cancel listeners clear
     * it, and a true value at onCreate sets the playlist load's max age to zero.
     */
    boolean showingTrackInfo;
    /**
     * The running fetch of track details; cancelled with interruption when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose details are being fetched for progress dialog 3. It is saved as a parcelable so
     * a recreated screen knows a fetch was under way. showTrackInfoDialog, a cancel, an asset open
     * failure and onDestroy clear it.
     */
    AudioItem gettingTrackInfo;
    /**
     * Vertical scroll of the track info dialog's scroll view. onSaveInstanceState reads it and
     * onPrepareDialog reapplies it; showTrackInfoDialog resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoDescription;
    /**
     * Content view inflated in onCreateDialog(2) and filled by onPrepareDialog;
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Uri of a live stream whose metadata lookup came back empty. isNewHtml compares against it,
     * so onPrepareDialog shows the empty dialog for that uri without fetching again. It is saved
     * under "LastBad7Html", and volatile makes each write visible to other threads at once.
     */
    volatile String lastBadHtml;
    private CacheLoader pendingListener;
    /**
     * Set from bindService's return value in onStart, meaning the bind was accepted, and again
     * when the connection arrives; cleared on disconnect and in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * The bound cache service, or null before connection and after onStop; several context menu
     * actions fall back to intents when it is null, and isCachedFile then returns false.
     */
    private AudioCacheService audioCacheService;
    /**
     * Background cache reconciliation; onStop cancels it if one is set.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can save it and onCreate restore it. The Stopped and now-playing
     * handlers compare it with the no_track string.
     */
    private String statusText;

    /**
     * Timer that blinks the elapsed time while playback is paused; startBlinking and stopBlinking
     * drive it, and stopBlinking leaves the view visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until setTimeCurrent has looked up timeCurrentView. After that each
            // tick sets visibility from the phase and flips it, so two ticks give one visible and
            // one hidden step.
            if (timeCurrentView != null) {
                if (ringtoneFlag) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                ringtoneFlag = !ringtoneFlag;
            }
        }
    });

    /**
     * Connection to AudioCacheService; the service object comes from the reference that
     * ServiceBinder carries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Switches the cache service to this screen's cache file, Audio305747_cache.dat, on
            // each connection.
            audioCacheService.switchCache("Audio305747_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnect drops the service and the pending loader, so later calls do not reach a
            // disconnected service.
            cacheServiceBound = false;
            audioCacheService = null;
            pendingListener = null;
        }
    };

    /**
     * Receives the AudioService binding made in onStart or playTrack. On connection it refreshes
     * the seek bar, resumes blinking if paused, reconciles the service's playlist with this
     * screen's, and may start track 0 on a fresh create.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object; the cast expects that object
            // to be an AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Update the seek bar
            updateSeekBar();

            // Blink the time while the service is paused
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Without a local playlist nothing is reconciled here; the playlist manager broadcasts
            // do it later through syncServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service holding no tracks simply takes this screen's list, without starting
                // playback.
                if(audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds an equivalent list, the screen adopts the
                    // service's object and points the adapter at it, so both share one current
                    // index and playback state. A service holding some other list is left
                    // untouched.
                    if(playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // needsInitialRefresh is true only on a fresh create. Whichever of this callback
                // and refreshPlaylistView first sees both a playlist and the service clears it, so
                // track 0 starts at most once. As in refreshPlaylistView, a service playing or paused on this
                // same playlist is left alone.
                if(needsInitialRefresh) {
                    if(audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    needsInitialRefresh = false;
                }
            }
            // Icons follow the saved preferences, which getShuffleMode and getRepeatMode read
            // first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Polls the service once a second while it plays, writing the position to the seek bar and the
     * elapsed label. It reposts itself only if the service is still playing, so the loop ends on
     * pause or stop and updateSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                // -1 means the service reports no position; the label then shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    String curTime = TimeFormatter.format(pos);
                    setTimeCurrent(curTime);
                } else {
                    seekBar.setProgress(pos);
                    setTimeCurrent("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for a track: the title, then a parenthesised list of whichever of
     * artist, album and year are non-empty, then the uri when the item reports a url, all wrapped
     * in the listening_to string. With a null track the name inside the wrapper is empty.
     */
    private String buildNowPlayingText(AudioItem track) {
        String songTitle = "";
        if (track != null) {
            songTitle = track.title;
            if (songTitle != null && songTitle.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year  != null && year.length()  > 0;
                // Example: title "Intro", no artist, album "Live", year "1999" gives "Intro (Live,
                // 1999)". With only a year it gives "Intro (1999)", and with none of the three the
                // parentheses are left out.
                if (hasArtist || hasAlbum || hasYear) {
                    songTitle += " (";
                    if (hasArtist) {
                        songTitle += artist;
                        if (hasAlbum) {
                            songTitle += ", " + album;
                        }
                        if (hasYear) {
                            songTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        songTitle += album;
                        if(hasYear) {
                            songTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        songTitle += year;
                    }
                    songTitle += ")";
                }

                // A url-bearing item adds a space and its uri after the title part, e.g. "Intro
                // (Live)" followed by the address.
                if(track.hasUrl()) {
                    if(songTitle.length() > 0) {
                        songTitle += " ";
                    }
                    songTitle += track.uri;
                }
            } else {
                // Without a title, the uri stands alone whether or not hasUrl holds; an item with
                // neither gives an empty name.
                String uri = track.uri;
                if(uri != null && uri.length() > 0) {
                    songTitle = track.uri;
                } else {
                    songTitle = "";
                }
            }
        }
        // The name, possibly empty, is formatted into the listening_to resource; callers test the
        // final length for emptiness.
        String listeningTo = getString(R.string.listening_to, songTitle);
        return listeningTo;
    }

    /**
     * Sets a track as ringtone (1), notification (2) or alarm (3) sound once
     * WRITE_EXTERNAL_STORAGE is held. The code and position are stored first so the permission
     * callback can resume with them. When the permission is already granted, the sound is set at
     * once and the pending state cleared. A request code outside 1 to 3 only clears the pending
     * state.
     */
    private void prepareSetAsSound(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission missing, the code either explains first and requests on OK, or
        // requests directly; both routes end in onRequestPermissionsResult with the same code.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode at click time rather than the
                                        // method's argument; both hold the same value unless
                                        // another request replaced it meanwhile.
                                        ActivityCompat.requestPermissions(Audio305747.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    // showPermissionDialog gives this listener to both buttons, so
                                    // the negative button lands here and drops the pending
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or an outside touch also drops the pending request.
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                // No explanation is needed here; the system dialog appears and its answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // With the permission already held, the chosen sound type runs at once.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Turns fetched metadata into the track info dialog. It clears the in-flight fetch state, then
     * on the handler's thread removes progress dialog 3, fills the trackInfo fields and shows
     * dialog 2, whose onPrepareDialog displays them. With null or TrackMetadata.empty() metadata,
     * only the item's title and description appear.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        // Posting moves the dialog work onto the main thread, whatever thread called this method.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // creates a new one.
                    removeDialog(3);

                    String nl = System.getProperty("line.separator");

                    // TrackMetadata.empty() is compared by reference, so only that exact object
                    // counts as empty here.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            // With a song title, the dialog title becomes the item title, a blank
                            // line and the song; e.g. "Station" and "Song" give "Station", an
                            // empty line, then "Song".
                            trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String online;
                        // A non-zero status reads as online, and zero as offline.
                        if (metadata.status != 0) {
                            online = getString(R.string.metadata_status_online);
                        } else {
                            online = getString(R.string.metadata_status_offline);
                        }
                        // The statistics text has five lines: status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each from a
                        // formatted resource.
                        trackInfoShoutcast = online + nl +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so those dialog sections stay
                    // hidden; only the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Each new dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // A live stream whose lookup returned nothing is remembered, so the next info
                    // request for the same uri skips the network fetch and shows the empty dialog
                    // at once.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream() && isNewHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, saves it under
     * PLAYLIST_MODE, updates the indicator and optionally shows a toast. SHUFFLE reshuffles the
     * local list each time it is applied; SEQUENTIAL only changes the flag here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local list or it holds
                // the tracks in a different order. With a matching order, only its mode flag changes.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // getShuffleMode reads this key before any playlist field, so the saved name is what the
        // icon, options menu and next toggle see; commit writes it synchronously.
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Options menu choices pass null and get no toast; the toolbar indicator passes a message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is showing and only tints it with themeColor; SEQUENTIAL and
     * any other mode restore the shuffle drawable in defaultTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, saves it under REPEAT_MODE for
     * getRepeatMode, updates the indicator and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat drawable in defaultTint, ONE_TRACK the repeat-one drawable in
     * themeColor, and ALL_TRACKS the plain drawable in themeColor. Shape and tint together tell
     * the three modes apart.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows an OK/cancel dialog with one click listener for both buttons, which tells them apart
     * by the which argument; the cancel listener covers back and outside touches.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause, with pause only while playing is true and the service
     * plays this screen's playlist. Example: the service playing some other list gives playing
     * true but isPlayingCurrentPlaylist false, so play stays visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingCurrentPlaylist = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and the file the service
     * maps it to exists on disk.
     */
    private boolean isCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * False for null; otherwise true unless the uri equals lastBadHtml, the last live stream whose
     * lookup came back empty.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Asks the user to grant WRITE_SETTINGS, which changing a system sound requires from API 23
     * on. OK opens the system screen for this package with request code 50, and onActivityResult
     * checks again and resumes through prepareSetAsSound. Cancel or back drops the pending
     * request.
     */
    private void requestSettingsWritePermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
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
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    // Points the service at the given playlist, keeping its current track if it plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list, nothing happens. A service without a playlist gets
        // newPlaylist as is, while a service holding a different playlist is left alone by the
        // early return below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign the new list to playlist before calling, so this compares
                // the service's list with newPlaylist through matches. Only when that fails but
                // isSameAs holds is the current track carried over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is used when it points at the item the service
                    // is playing, and is then reused in newPlaylist. Otherwise the playing item is
                    // looked up in newPlaylist by item, then by uri. Example: index 3 names track
                    // A while the service plays B; B sits at 5 in the new list, so the new index
                    // is 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // If the current index is unknown, take the first matching track
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list so both agree.
                newPlaylist.playbackState = audioService.getState();
            }
            // startIndex is reset to 0 after the handover, as after every setPlaylist in this
            // class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Recolors the music controls. A color of -1 means none was given: themeColor then comes from
     * the toolbar theme's primary color when that attribute resolves, and otherwise keeps its old
     * value. Because -1 is also the int value of opaque white, white cannot be passed as an
     * explicit color.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            themeColor = color;
        } else {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        // defaultTint starts equal to themeColor and keeps that value when no toolbar theme
        // resolves.
        defaultTint = themeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            defaultTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        // Play, pause, prev and next icons, the title and both time labels take themeColor.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }

        ImageView prevImg = (ImageView)findViewById(R.id.prev);
        if (prevImg != null) {
            prevImg.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImg = (ImageView)findViewById(R.id.next);
        if (nextImg != null) {
            nextImg.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get defaultTint here; updateShuffleIcon and updateRepeatIcon give an
        // active mode themeColor when they next run.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(themeColor);
        }
    }

    /**
     * Checks each precondition in turn and shows a toast for the first one that fails: mounted
     * external storage, a playlist, a valid position, a non-live track, and for ringtones a device
     * with telephony. When all hold, SetRingtoneService receives the item, the playlist's folder
     * and the RingtoneManager type.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if(playlist != null) {
                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if(!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on any device; ringtones need
                        // a phone radio, as hasPhone reports.
                        if(hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getSoundTypeName supplies the type's display name for the message.
                        String toastMsg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastMsg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up and caches the total-time label on first use; does nothing if the layout has none.
     */
    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Makes index current locally and asks the service to play it. The adapter's item is read only
     * to check that the index holds a track, so recyclerView must already exist. The play intent
     * goes through startService with TRACK_INDEX; with the link down, the same intent also
     * rebinds, and that connection refreshes the seek bar.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            // The local index moves even when the adapter has no item or the service is absent, so
            // in those cases nothing plays but the list's current track changes.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem itemToPlay = (adapter != null ? adapter.getItem(index) : null);
        if (itemToPlay != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null; // the title view is looked up again on next use

                // Binding is reached only when audioService is still set from an earlier
                // connection but the link is down, e.g. after onServiceDisconnected or onStop.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Looks up and caches the elapsed-time label on first use.
     */
    private void setTimeCurrent(String time) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);

        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Records the text in statusText before touching the view, so the value survives even when the
     * title view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts an expansion of the playlist in Audio305747_PlaylistManager. A playlist built without
     * adding tracks, carrying id, source, current modes and owner, is registered as the manager's
     * current list. The EXPAND intent names the four track resource arrays, the file to save to
     * and the save-after flag. PlaylistManagerReceiver stops this spinner on PLAYLIST_EXPANDED or
     * an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305747.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305747_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305747/playlist_788346_504518_305747";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // This local shadows the playlist field, so the screen's list stays unchanged until a
        // broadcast installs the result.
        Playlist playlist = expander.build();
        Audio305747_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305747_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305747_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305747_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305747_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305747_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its list
     * otherwise, then scrolls to the position saved by saveListPosition. On a fresh create, with
     * the service known, it may start track 0 once.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305747));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's private file, separate from the shared file
            // holding the modes; listIndex defaults to 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Track 0 starts when the service is stopped, or paused on another playlist. Unlike
            // onServiceConnected, a service playing a different playlist is not interrupted here.
            // needsInitialRefresh is cleared either way.
            if(needsInitialRefresh && playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(audioServicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                needsInitialRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // valueOf either returns a constant or throws on an unknown name, so the fallback
            // below runs only if getSharedPreferences returned null.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Fallback order: the local playlist, then the service, then OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row for refreshPlaylistView to scroll back to, plus the
     * playlist's playback state and current index when a playlist exists. It runs in onPause and
     * before a refresh, and saves nothing without a layout manager.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, e.g. an empty list or no row fully visible, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False while audioService or playlist is null. Playlists are compared with isSameAs,
     * not by object identity.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    /**
     * Acts only once timeCurrentView has been looked up; it then stops the timer and leaves the
     * time visible, so a stopped blink does not stay hidden.
     */
    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Treats a missing TelephonyManager as having a phone; only PHONE_TYPE_NONE, a device with no
     * voice radio, counts as no phone.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets progressPending
     * so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the action view if present and drops any pending start.
     */
    void stopRefreshSpinner() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Zeroes the seek bar and elapsed time, looking the seek bar up if needed.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Brings the seek bar in line with the service. The bar is disabled unless the service plays
     * this screen's playlist. Otherwise its max, progress and both time labels come from the
     * service, the polling runnable starts when playing, and user drags seek.
     */
    private void updateSeekBar() {
        // Looked up on every call rather than cached, since onStop drops the cached view.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if(audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                // Without a track, the bar stays enabled at 0 and the time labels keep their old
                // text.
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is pulled from the service only when the cached title view is
                    // gone, as after playTrack or onStop.
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    // A position of -1 means unknown and shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String curTime = TimeFormatter.format(pos);
                        setTimeCurrent(curTime);
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        String totalTime =  TimeFormatter.format(duration);
                        setTimeTotal(totalTime);
                    } else {
                        setTimeTotal("0:00");
                    }

                    // Starts polling; progressRunnable then reposts itself every second while
                    // playing.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaces the listener on each call. Only user drags act: the service seeks when
                // it plays this list, and the elapsed label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String curTime = TimeFormatter.format(progress);
                            setTimeCurrent(curTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play and pause visibility is refreshed only on this enabled path.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Registers the current playlist as the manager's list, then asks the manager to save it to
     * Audio305747_playlist.json; PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305747.PlaylistManager.action.SAVE", null, this, Audio305747_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305747_playlist.json");
        Audio305747_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * A row tap plays that row; negative positions are ignored.
     */
    @Override
    public void onItemClick(int pos) {
        if(pos >= 0) {
            playTrack(pos);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Item ids carry the track position and group ids carry the action, which
     * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. For
     * an invalid position nothing is added.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int pos) {
        if(playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; a null item gets the generic
                // header.
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its flag and a phone radio.
            if(ringtoneMenuEnabled && hasPhone()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationMenuEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmMenuEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareMenuEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305747_activity_title);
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
     * Candidate parent screens come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the system write-settings screen. If the grant now holds and a
     * request is pending, prepareSetAsSound resumes it and may still ask for storage; otherwise
     * the pending request is dropped. The superclass sees every result, 50 included.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingRequestArg != -1) {
                    prepareSetAsSound(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and mode indicators by view id; a null view does nothing.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this screen's list to the service and starts at the list's current
                // index, or 0 without a list. Nothing happens until a connection has set
                // audioService.
                if(audioService != null) {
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
                // Pause and stop reach the service only through intents, so they act whatever list
                // it plays.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev goes to the service. Otherwise only the
                // local cursor moves and the rows are redrawn, without starting playback; next
                // works the same way.
                if(isPlayingCurrentPlaylist()) {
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
            } else if (id == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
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
                // Two-state toggle: SEQUENTIAL turns shuffle on, and anything else turns it off.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; e.g. two taps from OFF
                // leave ALL_TRACKS.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context menu actions, with the item id as the track position and the group id as
     * the action. An id of -1 and unknown groups go to the superclass. Every handled group returns
     * true, even when its guard stopped it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos != -1) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        // Sound types first need WRITE_SETTINGS, then prepareSetAsSound asks for
                        // storage; the two grants are chained through the pending fields.
                        if (canWriteSettings()) {
                            prepareSetAsSound(1, pos);
                        } else {
                            requestSettingsWritePermission(1, pos);
                        }
                    }
                    break;

                case 2: // notification sound
                    if(notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            prepareSetAsSound(2, pos);
                        } else {
                            requestSettingsWritePermission(2, pos);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if(alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            prepareSetAsSound(3, pos);
                        } else {
                            requestSettingsWritePermission(3, pos);
                        }
                    }
                    break;

                // Share sends the track's description as plain text; an empty text falls back to
                // the fallbackNameRes string.
                case 4: // share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if(playlist != null) {
                            AudioItem track = playlist.getItem(pos);
                            if (track != null) {
                                String startedListening = buildNowPlayingText(track);
                                if (startedListening.length() == 0) {
                                    startedListening = getString(R.string.listening_to, ColorResolver.resolve(this, fallbackNameRes));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", startedListening);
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

                // Stores the track and shows the progress dialog; onPrepareDialog(3) then starts
                // the fetch for gettingTrackInfo.
                case 6: // track info
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads a cacheable, non-live track with autoplay on. The bound cache service
                // is called directly; without it, a DOWNLOAD intent carrying the uri and AUTOPLAY
                // true starts the cache service.
                case 11: // download and play
                    if(playlist != null) {
                        AudioItem searchItem = playlist.getItem(pos);
                        if(searchItem != null && searchItem.isCacheable() && !searchItem.type.isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.downloadItem(searchItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", searchItem.uri);
                                cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as group 11, but with autoplay off.
                case 12: // download
                    if(playlist != null) {
                        AudioItem searchItem = playlist.getItem(pos);
                        if(searchItem != null && searchItem.isCacheable() && !searchItem.type.isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.downloadItem(searchItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", searchItem.uri);
                                cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; otherwise nothing happens.
                case 13: // cancel download
                    if(playlist != null && audioCacheService != null) {
                        AudioItem searchItem = playlist.getItem(pos);
                        if(searchItem != null) {
                            audioCacheService.cancelDownload(searchItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the track at pos.
                case 14: // play
                    playTrack(pos);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(pos);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop apply only when the service plays this list and pos is its
                // current track; other rows are ignored.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        boolean startService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if(startService) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean startService = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if(startService) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the current track of a list the service plays, the service seeks to 0 and
                // the cached size for the uri is set to 0 when the cache service is bound. For
                // other tracks only the cache size is reset, and only with the cache service
                // bound. Either change redraws the rows.
                case 18: // back to the beginning
                    if (audioService != null && playlist != null) {
                        boolean seekTo = false;
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if(audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(pos), 0);
                            }

                            seekTo = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(pos), 0);
                            seekTo = true;
                        }
                        if (seekTo) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the track's cached file, directly or through a DELETE intent to the
                // cache service.
                case 19: // delete
                    if(playlist != null) {
                        AudioItem deleteItem = playlist.getItem(pos);
                        if(deleteItem != null) {
                            if(audioCacheService != null) {
                                audioCacheService.deleteItem(deleteItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", deleteItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the screen in this order: toolbar title, the inflated music controls, button
     * listeners, the recycler, restored dialog and spinner state, then the playlist, volume
     * stream, ads, rotation and colors. The playlist comes from a manager load already in
     * progress, from a new LOAD request when the track arrays need expanding, or is built here
     * from the arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305747_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id that the layout gives its root.
            // onToolbarSwatchReady later looks up the controls as a LinearLayout under
            // R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            // A null inflation hides the stub.
            if(inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All six controls use this activity as click listener; onClick tells them apart by id.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Fixed size tells RecyclerView that adapter changes do not change its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(fallbackNameRes == -1) {
            fallbackNameRes = ColorResolver.resolve(this);
        }

        boolean fLoadingTrackInfo = false;
        if(savedInstanceState != null) {
            // Restores the dialog, fetch and spinner state written by onSaveInstanceState under
            // the same keys.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(gettingTrackInfo != null) {
                // A restored fetch item marks a track info fetch as under way, which sets the
                // playlist's max age to zero below.
                fLoadingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown again in the title.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a creation without saved state may auto-start track 0.
        needsInitialRefresh = savedInstanceState == null;

        // A load already running in the manager is not started again. On a fresh creation the
        // expandable flags are computed here, since no saved values exist.
        if(Audio305747_PlaylistManager.isLoading(this)) {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio305747_track_types, R.array.Audio305747_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner.
            if (Audio305747_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305747_track_types, R.array.Audio305747_track_files);
            if (playlistExpandable) {
                Intent intent;
                needRefreshAction = true;
                // Load the saved playlist; if it is not loaded the receiver expands it again
                long maxAgeMS = 0; // by default expire immediately
                if (showingTrackInfo == false && fLoadingTrackInfo == false) {
                    // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; a zero age applies while
                    // track info is shown or being fetched.
                    maxAgeMS = 24 * 60 * 60 * 1000; // 1 day
                }

                // PlaylistManagerReceiver installs a PLAYLIST_LOADED result, and answers
                // PLAYLIST_NOT_LOADED with an expansion.
                intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305747.PlaylistManager.action.LOAD", null, this, Audio305747_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305747_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
                startService(intent);
            } else {
                // Plain track arrays are built into a playlist synchronously with the saved modes
                // and listed immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305747/playlist_788346_504518_305747";
                expander = expander.addTracks(this, R.array.Audio305747_track_files, R.array.Audio305747_track_titles, R.array.Audio305747_track_descriptions, R.array.Audio305747_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        // The display's rotation is stored in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // -1 lets applyThemeColors derive the colors from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog around an inflated audio_track_info
     * view, and 3 an indeterminate progress dialog shown while details are fetched. Other ids go
     * to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing with OK or cancel clears showingTrackInfo, so saved
                                // state no longer marks the dialog as open.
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and removes the dialog so the next
                        // request builds a new one; with no task set, cancelling only closes it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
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

    /**
     * Builds the toolbar menu. Share stays as an always-shown action or is removed, and refresh is
     * kept only when needRefreshAction is set; a spinner requested earlier then starts, now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem;
        if(shareActionVisible) {
            shareItem = menu.findItem(R.id.share);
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

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops any track info fetch still running and releases the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean fProcessed = false;
        switch(item.getItemId()) {
            case R.id.share:
                String startedListening ="";
                // The share text prefers the service's track name, unless it is the no_track
                // placeholder, and adds the uri when the item shows it. Otherwise the playlist's
                // current item is described. An empty result falls back to the screen title.
                if(audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 &&
                            !track.equals(getString(R.string.no_track))) {
                        startedListening = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if(startedListening.length() > 0) {
                            startedListening += " ";
                        }
                        startedListening += currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    startedListening = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (startedListening.length() == 0) {
                    startedListening = getString(R.string.listening_to, getString(R.string.Audio305747_activity_title));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, startedListening);
                startActivity(intent);
                fProcessed = true;
                break;

            // Saves the list position, then expands the playlist again; the result comes back
            // through PlaylistManagerReceiver.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                fProcessed = true;
                break;

            // The current-track item only shows a message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                fProcessed = true;
                break;

            // The shuffle choices leave fProcessed false, so the superclass also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat choices act only when a playlist exists; otherwise the item is offered to the
            // superclass.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    fProcessed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    fProcessed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    fProcessed = true;
                }
                break;

            // Stop sends the stop action when the service is known and counts as handled either
            // way.
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                fProcessed = true;
                break;

            default:
                break;
        }

        // A handled item is not passed to the superclass.
        return fProcessed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Fills dialogs before they show. For 2 it writes the saved trackInfo strings into the view,
     * hiding each section whose text is null or empty. For 3 it starts the fetch for
     * gettingTrackInfo, choosing a stream, asset or remote task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading  = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, statistics and description all follow one rule: heading,
                // divider line and text are visible together only when the text is non-empty.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading  = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading  = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading  = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading  = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the dialog's layout, when the
                            // content height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            final AudioItem item = gettingTrackInfo;
            if(item != null) {
                // Live streams use StreamTrackInfoTask, unless the uri equals lastBadHtml, which
                // goes straight to the empty dialog.
                if(item.type.isLiveStream()) {
                    boolean isNewHtml = isNewHtml(item.uri);
                    if(isNewHtml) {
                        gettingTrackInfo = item;

                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new Audio305747TrackCallback(this, item));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfoDialog(item, TrackMetadata.empty());
                    }
                } else {
                    // Other tracks report through Audio305747TrackInfoListener.
                    gettingTrackInfo = item;

                    TrackInfoListener listener = new Audio305747TrackInfoListener(this, item);

                    // Asset tracks open a file descriptor from the app's assets, with the path
                    // prefixed by the playlist folder; e.g. folder "audio" and uri "01.mp3" give
                    // "audio/01.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String file = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }

                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(file) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks are read from their uri by RemoteTrackInfoTask.
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] { item.uri });
                    }
                }
            } else if (handler != null) {
                // With no track to fetch for, e.g. state restored without one, the progress dialog
                // is removed on the next handler turn.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes; an unknown repeat
     * mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                item = submenu.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = submenu.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Resumes a sound request after the storage prompt. Codes 1, 2 and 3 set the ringtone,
     * notification or alarm sound for the pending position when the first result is granted. An
     * empty result array, as on an interrupted request, counts as denied. The pending state is
     * cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only for expandable playlists.
        if(playlistExpandable) {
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
     * Marks that the activity is being recreated with retained state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back: the fetch item, the last empty stream uri, the
     * dialog texts and scroll, the spinner and refresh flags, and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll position is read from the live dialog only while it shows; otherwise the key is
        // absent and onCreate restores 0.
        if(showingTrackInfo) {
            if(trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService and AudioCacheService, registers the three receivers and refreshes the
     * seek bar; onStop undoes each step. The guards keep repeated starts from binding or
     * registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Default player mode read from PodcastPreferences.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to Service

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!cacheServiceBound) {
            // bindService returns whether the bind was accepted; the connection arrives later,
            // when cacheConnection sets the flag again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts: state, now-playing text, position, track and error.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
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

        // Outcome broadcasts from SetRingtoneService.
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver= new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager replies for this screen: loaded, not loaded, saved, expanded and error.
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305747.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305747.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305747.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The seek bar is synced at once; with no service known yet it stays disabled until
        // onServiceConnected runs.
        updateSeekBar();
    }

    /**
     * Tears down what onStart set up, after saving an expandable playlist unless the manager is
     * already saving it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio305747_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stops a cache pass still running.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds when a bind was only requested, since bindService registered the connection
        // either way.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The cache connection and service reference are dropped together.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver= null;
        }

        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are forgotten so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // onServiceConnected starts the blinking again after the next bind when playback is paused.
        stopBlinking();

        // The spinner is collapsed and any pending start is dropped.
        stopRefreshSpinner();
    }

    /**
     * Colors the controls from a toolbar swatch. A -1 swatch leaves the controls' background
     * alone. The title text color becomes the new themeColor, or with -1 the theme colors are
     * derived again.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchTitleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles the cache entries for this screen's tracks with the files on
     * disk and the service's playback. activity must be set before execute, since both methods
     * read it without a check. Cancelling stops the loops between items, and onPostExecute redraws
     * the rows only after a pass that changed an entry and was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio305747 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Result is true when any cache entry was changed.
            boolean changedCacheItem = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // deleteOld holds CachePreferences.isCacheEnabled(), and autoDownload says whether
                // queued items should start downloading.
                boolean deleteOld = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if(activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // On this screen's list, the service's current item is compared with each row;
                    // on another list AudioItem.empty() is used.
                    if(samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A complete entry is marked incomplete unless caching is enabled
                                // and its file is on disk. Example: complete, caching enabled and
                                // file missing gives incomplete; complete with caching disabled
                                // also gives incomplete.
                                boolean delete = cacheItem.complete;
                                if (delete && deleteOld && activity.isCachedFile(uri)) {
                                    delete = false;
                                }
                                if (delete) {
                                    activity.audioCacheService.setItemComplete(uri, false);
                                    changedCacheItem = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items start
                                // downloading.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // An entry marked playing or streaming that is not the
                                    // service's current track of this list is reset to STOPPED.
                                    if (!samePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changedCacheItem = true;
                                    }
                                }
                            }

                            // The service's current track then gets STREAMING, PLAYING or PAUSED
                            // to match the service; other service states leave it as set above.
                            if(samePlaylist && isCurrentItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changedCacheItem = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changedCacheItem = true;
                                    }
                                } else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changedCacheItem = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the completeness check runs.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                boolean delete = cacheItem.complete;
                                if (delete && deleteOld && activity.isCachedFile(uri)) {
                                    delete = false;
                                }
                                if (delete) {
                                    activity.audioCacheService.setItemComplete(uri, false);
                                    changedCacheItem = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changedCacheItem);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Redraws the rows on the main thread after a pass that changed an entry.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedCacheItem = (Boolean)result;
            if(!isCancelled() && changedCacheItem && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Updates the controls from AudioService broadcasts, but only while the service plays this
     * screen's playlist, so playback of another list leaves this screen alone. STATE_CHANGED
     * switches buttons, blinking, seek bar and title by state and redraws the rows.
     * POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new track's title and the pause button, stops blinking,
                    // and rewinds the bar and label.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stop any previous blinking
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    // Stopped resets the bar, shows play, and clears the title unless it already
                    // shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        // Stop any previous blinking
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing resyncs the bar, which restarts polling.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink the time while paused
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the playing text view
                String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. Example: while the service is stopped and the
                // title shows anything other than no_track, a non-empty text becomes "", so a
                // stopped player keeps an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {

            } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a null message changes nothing.
                String msg = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                if(msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED replace the local list with the
     * manager's current one, apply the saved modes, sync it into the service, and refresh the list
     * and icons. NOT_LOADED starts an expansion, and EXPANDED and ERROR_EXPANDING stop the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305747.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced: true when the service has no
                // playlist or holds one matching the old local list.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Saved modes override whatever the loaded list held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio305747_PlaylistManager.getCurrentPlaylist();
                // A null list from the manager leaves the screen unchanged.
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back through savePlaylist.
                    savePlaylist();

                    if (playing) {
                        // If this playlist is playing, update the track in the service
                        // to reflect the current index of the new play list
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Once the list is in place, the seek bar and blinking follow the service.
                    updateSeekBar();
                    // If the audio service is paused, blink the time
                    if(audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that failed falls back to a fresh expansion, which restarts the spinner.
                expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305747.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, but without calling savePlaylist;
                // expandPlaylist's request already carries SAVE_AFTER_EXPANDING.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio305747_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playing) {
                        // If this playlist is playing, update the track in the service
                        // to reflect the current index of the new play list
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no list arrived.
                stopRefreshSpinner();
            } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305747.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305747.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING acts.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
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

    /**
     * Receives SetRingtoneService's success and error broadcasts, registered in onStart; neither
     * action changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
}
