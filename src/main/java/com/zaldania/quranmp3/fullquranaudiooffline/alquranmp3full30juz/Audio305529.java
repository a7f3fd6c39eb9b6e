/*
 * Drives an audio playlist screen: it builds the track list from resource arrays, either directly
 * or through a playlist manager service whose broadcasts arrive in PlaylistManagerReceiver, and
 * shows it in a RecyclerView. onStart binds a playback service and a cache service and registers
 * three receivers; onStop saves, unbinds and unregisters them again, so service calls are guarded
 * by null or bound checks. The playlist field is shared with the playback service, and the
 * connection callback, syncServicePlaylist and playTrack decide whose list wins. Setting a track
 * as a sound walks through write-settings and then storage permission, holding pendingType and
 * pendingTrack across dialogs and results.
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

public class Audio305529 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Shared by every instance of this screen; isParentReachable queries it with the material key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * under StatusText, reapplied in onCreate and compared with the no_track string when playback
     * stops.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared only in onDestroy; onServiceDisconnected
     * just drops serviceBound, so each use checks this field for null instead.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and to true in onServiceConnected; onStop
     * unbinds only when it is set.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Track-info dialog state: showTrackInfo fills these fields, onPrepareDialog reads them for
     * dialog 2, and onSaveInstanceState and onCreate carry them across recreation;
     * trackInfoScrollY restores the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null between choosing Track info and
     * showTrackInfo, and saved as GettingTrackInfo so a recreated screen prepares dialog 3 for it
     * again.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for trackInfoItem; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live stream URI whose metadata came back empty; isNewUri compares against it so the same
     * stream is not queried again. Being volatile, a write is seen by any thread that reads it
     * afterwards.
     */
    volatile String lastBadUri;
    /**
     * True when the track arrays hold entries that need expanding; it decides whether onStop saves
     * the playlist file and whether onRestart calls AdManager.refresh.
     */
    private boolean playlistExpandable;
    /**
     * Set only by a fresh onCreate; whichever of refreshList or onServiceConnected first sees both
     * a playlist and a service may play track 0, and then clears it.
     */
    private boolean autoStart;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a requested refresh animation while refreshItem does not exist yet;
     * onCreateOptionsMenu starts it later, and the bundle keeps it across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; cleared by its OK and cancel handlers and saved
     * in the bundle.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unresolved; onCreate replaces it once with ColorResolver.resolve(this).
     */
    int defaultColor = -1;
    /**
     * Permission flow state: the requested action code (1 ringtone, 2 notification, 3 alarm) and
     * the track position, with -1 in both meaning nothing is pending. They have to outlive the
     * system permission dialog and the settings screen, which report back in separate callbacks.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colors only; applyThemeColors overwrites both, deriving inactiveColor from
     * activeColor.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is raised before each bindService so onStart does not bind twice while a
     * connection is still pending; onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Per-screen switches for the track context menu; each gates both the menu entry and its
     * handler in onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies on its next tick; flipped after each tick.
     */
    private boolean blinkOn = false;
    /**
     * Bound to the looper of the thread that creates the activity, the main thread, so the
     * runnables posted from the track-info paths touch views there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Playback service connection. On connect it stores the service, sets up the seek bar, starts
     * blinking for a paused service and reconciles playlists: a service with no tracks gets this
     * screen's list, while a service already holding the same list is adopted so its current index
     * and state drive the UI.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service through serviceReference; the cast expects the
            // service to return a ServiceBinder.
            Audio305529.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio305529.this.serviceBound = true;
            // Must follow the assignment above, because setupSeekBar reads audioService and
            // isPlayingPlaylist.
            Audio305529.this.setupSeekBar();
            if (Audio305529.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio305529.this.blinker != null) {
                    Audio305529.this.blinker.start();
                }
            }
            if (Audio305529.this.playlist != null && Audio305529.this.audioService != null) {
                Playlist serviceList = Audio305529.this.audioService.getPlaylist();
                // A service with no tracks is given this list with auto play off, so nothing plays
                // until the user or autoStart asks for it.
                if (serviceList == null || serviceList.size() == 0) {
                    Audio305529.this.audioService.setPlaylist(Audio305529.this.playlist);
                    Audio305529.this.audioService.startIndex = 0;
                    Audio305529.this.audioService.setAutoPlay(false);
                } else if (Audio305529.this.playlist.isSameAs(serviceList)) {
                    // Same contents: the service's own instance replaces ours, so later index and
                    // shuffle changes act on one shared object, and the adapter is pointed at it
                    // too.
                    Audio305529.this.playlist = serviceList;
                    Audio305529.this.audioService.startIndex = 0;
                    Audio305529.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio305529.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // autoStart is true only after a fresh create (no saved bundle) and is cleared
                // once used, so rebinding after rotation or onStart never restarts playback. As in
                // refreshList, a service playing or paused on this same playlist is left alone.
                if (Audio305529.this.autoStart) {
                    if (Audio305529.this.audioService.isStopped() || !Audio305529.this.playlist.isSameAs(Audio305529.this.audioService.getPlaylist())) {
                        Audio305529.this.playTrack(0);
                    }
                    Audio305529.this.autoStart = false;
                }
            }
            // Modes come from shared preferences, so the indicators are right even when neither
            // playlist branch above ran.
            Audio305529.this.updateShuffleIndicator(Audio305529.this.getShuffleMode());
            Audio305529.this.updateRepeatIndicator(Audio305529.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is kept here; only the bound flag drops.
            Audio305529.this.serviceBound = false;
        }
    };
    /**
     * Cache service connection: on connect it stores the service and switches it to this screen's
     * cache file; on disconnect it drops the service and the loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio305529.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio305529.this.cacheBound = true;
            Audio305529.this.cacheService.switchCache("Audio305529_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio305529.this.cacheBound = false;
            Audio305529.this.cacheService = null;
            Audio305529.this.cacheLoader = null;
        }
    };
    /**
     * Each tick toggles the current-time label between visible and invisible, giving a blinking
     * time while playback is paused; nothing happens until the label has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio305529.this.timeCurrentView != null) {
                if (Audio305529.this.blinkOn) {
                    Audio305529.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Audio305529.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Audio305529.this.blinkOn = !Audio305529.this.blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second and mirrors its position in the seek bar and time label. It
     * reposts itself only while isPlaying is true, so pausing or stopping ends the loop, and
     * setupSeekBar or the Playing broadcast starts it again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio305529.this.audioService != null) {
                if (Audio305529.this.seekBar != null) {
                    int position = Audio305529.this.audioService.getPosition();
                    if (position != -1) {
                        Audio305529.this.seekBar.setProgress(position);
                        Audio305529.this.setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        Audio305529.this.seekBar.setProgress(position);
                        Audio305529.this.setTimeCurrent("0:00");
                    }
                    if (Audio305529.this.audioService.isPlaying()) {
                        Audio305529.this.seekBar.postDelayed(Audio305529.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title followed by whichever of album, year and artist
     * are non-empty, in brackets and joined by commas, then the URI when the item has a URL. Title
     * T, year 2001 and artist A with no album give T (2001, A). Without a title the bare URI is
     * used, or an empty string; the result is always wrapped in the listening_to string.
     */
    private String nowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                if (haveAlbum || haveYear || haveArtist) {
                    text = title + " (";
                    if (haveAlbum) {
                        text = text + album;
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                        if (haveArtist) {
                            text = text + ", " + artist;
                        }
                    } else if (haveYear) {
                        text = text + year;
                        if (haveArtist) {
                            text = text + ", " + artist;
                        }
                    } else if (haveArtist) {
                        text = text + artist;
                    }
                    text = text + ")";
                } else {
                    text = title;
                }
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // No title: the URI alone is used, so file-only entries still produce some text.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Second step of setting a track as a sound. It records code and track, then, when storage
     * write access is missing, either explains first with a confirm dialog or asks the system at
     * once with code as the request code, so onRequestPermissionsResult can finish the job. When
     * access is already granted it calls setAudioAs right away and clears the pending state; codes
     * other than 1 to 3 only clear it.
     */
    private void ensureStoragePermission(int code, int trackIndex) {
        this.pendingType = code;
        this.pendingTrack = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (rationale) {
                // Cancelling by back or an outside touch goes to the cancel listener below, which
                // also drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
                        // Only the positive button keeps the pending request alive and asks the
                        // system, reusing pendingType as the request code.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio305529.this.pendingType = -1;
                                Audio305529.this.pendingTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio305529.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio305529.this.pendingType);
                                return;
                            default:
                                Audio305529.this.pendingType = -1;
                                Audio305529.this.pendingTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio305529.this.pendingType = -1;
                        Audio305529.this.pendingTrack = -1;
                    }
                });
                return;
            }
            // No explanation needed; the answer arrives in onRequestPermissionsResult, which reads
            // pendingTrack.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, code);
            return;
        }
        switch (code) {
            case 1:
                setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingType = -1;
        this.pendingTrack = -1;
    }

    /**
     * Receives fetched metadata, or TrackMetadata.empty() when none could be had, and shows the
     * info dialog. Task and item are cleared first, so a save from here on no longer restores a
     * fetch in progress. The UI work is posted to handler and so runs on the main thread after the
     * current call returns.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing rather than dismissing the progress dialog makes the next
                    // showDialog(3) build and prepare it anew.
                    Audio305529.this.removeDialog(3);
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        Audio305529.this.trackInfoTitle = item.title;
                        Audio305529.this.trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // A song title from the stream follows the item title after a blank
                            // line.
                            Audio305529.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            Audio305529.this.trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline by a non-zero status, then current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        Audio305529.this.trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections.
                    Audio305529.this.trackInfoArtist = "";
                    Audio305529.this.trackInfoAlbum = "";
                    Audio305529.this.trackInfoYear = "";
                    Audio305529.this.trackInfoDescription = item.description;
                    Audio305529.this.trackInfoScrollY = 0;
                    Audio305529.this.showingTrackInfo = true;
                    // Showing dialog 2 runs onPrepareDialog, which copies the fields above into
                    // the view.
                    Audio305529.this.showDialog(2);
                    // A live stream that yielded no metadata is remembered, so the next request
                    // for it shows empty info without a new fetch.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream() && Audio305529.this.isNewUri(item.uri)) {
                        Audio305529.this.lastBadUri = item.uri;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE only recolors with activeColor and keeps whatever drawable is set; every other mode
     * resets the shuffle icon and uses inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list, the service's list, the indicator and shared
     * preferences, then shows toastText when non-empty. The local list is shuffled first; the
     * service list is shuffled only when there is no local list or hasSameOrder reports that its
     * order differs from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist serviceList;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null ? !serviceList.hasSameOrder(this.playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Same preferences file and key that getShuffleMode reads; commit writes synchronously, so
        // an immediate read sees the new value.
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and any other mode show the plain repeat icon in inactiveColor; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Same steps as setShuffleMode, but the service is told through setRepeatMode and nothing is
     * reordered; the value lands under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * One listener serves OK and Cancel, telling them apart by the button constant; the cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when isPlaying is true and the service plays this screen's list, and play
     * otherwise, so the two are never visible together. Buttons are looked up lazily because the
     * controls come from an inflated stub.
     */
    private void updateControls(boolean isPlaying) {
        boolean playingPlaylist;
        if (isPlaying && isPlayingPlaylist()) {
            playingPlaylist = true;
        } else {
            playingPlaylist = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean cachedFileExists(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Null counts as not new, so a live stream item without a URI is never fetched.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(this.lastBadUri);
    }

    /**
     * First step for ringtone, notification and alarm when canWriteSettings is false. It always
     * asks through a dialog; OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult resumes with ensureStoragePermission once the grant is
     * given. Cancel clears the pending action.
     */
    private void ensureWriteSettingsPermission(int code, int trackIndex) {
        this.pendingType = code;
        this.pendingTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio305529.this.pendingType = -1;
                        Audio305529.this.pendingTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        Audio305529.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio305529.this.pendingType = -1;
                        Audio305529.this.pendingTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio305529.this.pendingType = -1;
                Audio305529.this.pendingTrack = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist playlist) {
        // With no service list the new one is simply handed over. If the service list matches
        // this.playlist only the playback state is copied. If the service holds a different
        // playlist altogether the method returns and the service keeps it. Otherwise the service's
        // current track is carried into the new list.
        if (this.audioService != null && playlist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(this.playlist)) {
                    if (!serviceList.isSameAs(playlist)) {
                        return;
                    }
                    // The service index is trusted only when it points at the item the service is
                    // actually playing; otherwise that item is looked up in the new list, first as
                    // an item and then by URI. Example: index 3 whose item now sits at position 5
                    // gives 5; an item found nowhere gives -1 and leaves the new list's index as
                    // it was.
                    int currentTrackIndex = serviceList.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            currentTrackIndex = playlist.indexOf(current);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copied so the rows of the new list show the service's state.
                playlist.playbackState = this.audioService.getState();
            }
            // Also reached when the service has no list yet; startIndex is reset to 0 as at every
            // other hand-over.
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so rapid messages replace each other instead of queueing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means take the primary color of the toolbar theme; any other value is used as
     * is. inactiveColor starts equal to activeColor and becomes the theme's secondary color when a
     * toolbar theme exists. Transport buttons, title and time labels get activeColor and the
     * shuffle and repeat indicators inactiveColor, which the indicator methods later adjust per
     * mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * Last step of setting a track as ringtone (type 1), notification (2) or alarm (4). External
     * storage must be mounted, the index valid and the item not a live stream, and a ringtone also
     * needs phone service; each failure shows a toast. Otherwise SetRingtoneService is started
     * with the item, the playlist folder and the type, and reports back by broadcast to
     * SetRingtoneReceiver.
     */
    private void setAudioAs(int trackIndex, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                } else if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{typeName(type)}), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Reached only when storage is not mounted; every branch above returns.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{typeName(type)}), Toast.LENGTH_LONG).show();
    }

    private void setTimeTotal(String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * Plays a list position: the local current index moves first, and when the adapter has an item
     * there and the service exists, the whole list is handed to the service and a play intent
     * carries the position. With no service nothing is sent, although the index has already moved.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes setupSeekBar look it up again and write the
            // service's now-playing text into it.
            this.trackTitleView = null;
            // When not yet bound, bindService with BIND_AUTO_CREATE is used, and
            // setupSeekBar then runs from onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }
            setupSeekBar();
        }
    }

    private void setTimeCurrent(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Lowercases Audio and appends _event, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Localized name for RingtoneManager types 1, 2 and 4, used in toasts; any other value throws
     * IllegalArgumentException.
     */
    private String typeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text reaches the bundle even while the
     * controls are missing.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Starts a rebuild of the playlist by the playlist manager service. The expander gets only id,
     * modes and owner class; it is parked in the manager's static current playlist, and the intent
     * carries the resource ids of the four track arrays, the JSON file name and a flag to save
     * afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver,
     * which stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305529.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio305529_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio305529/playlist_788346_504518_305529";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Audio305529_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305529_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305529_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305529_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305529_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305529_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds this.playlist to the list: the adapter is created once and afterwards only receives
     * the new list. It then scrolls to listIndex, which saveListState writes into the activity's
     * own preferences, a different file from the mode preferences. Without a recycler view nothing
     * happens, autoStart included.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio305529));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }
            // Starts track 0 only for a stopped service or one paused on another list; a service
            // that is playing, or paused on this same list, is left alone. autoStart is cleared
            // either way.
            if (this.autoStart && this.playlist != null && this.audioService != null) {
                boolean serviceIsSourceOfTruth = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !serviceIsSourceOfTruth)) {
                    playTrack(0);
                }
                this.autoStart = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as default. valueOf throws on an unknown stored name and never
     * returns null, so the fallbacks below run only if getSharedPreferences returned null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first completely visible row as listIndex (0 when no row is fully visible) for
     * refreshList, plus the local list's playback state and current index. Called from onPause and
     * before a refresh.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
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
     * True only when the service exists and holds a list that isSameAs the local one; seeking, the
     * transport buttons and every AudioServiceReceiver update are gated by it.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The write-settings permission only exists from API 23 (M); earlier systems always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The blinker may stop during an invisible phase, so the label is forced visible after
     * stopping it.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Anything other than PHONE_TYPE_NONE counts as a phone, and so does a missing
     * TelephonyManager; only a device that reports no phone type blocks ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu; until then the request is stored in
     * progressPending and replayed there.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
            return;
        }
        this.progressPending = true;
    }

    /**
     * Always clears progressPending, so a stopped animation is not replayed when the menu is
     * rebuilt.
     */
    void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Re-finds the seek bar on each call, since onStop clears it. The bar is disabled unless the
     * service plays this screen's list. With a track loaded, max, progress and both time labels
     * come from the service, the title is refreshed if its view was cleared, and the once-a-second
     * updater starts while playing. The change listener seeks only for user moves on this screen's
     * list, but updates the label for any user move.
     */
    private void setupSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTimeTotal(TimeFormatter.format(duration));
                } else {
                    setTimeTotal("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio305529.this.audioService != null) {
                        if (Audio305529.this.isPlayingPlaylist()) {
                            Audio305529.this.audioService.seekTo(progress);
                        }
                        Audio305529.this.setTimeCurrent(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Matches the play and pause buttons to the service state after every setup.
            updateControls(this.audioService.isPlaying());
        }
    }

    /**
     * Parks the current list in the manager's static slot, then asks the manager service to write
     * it to the JSON file; its PLAYLIST_SAVED broadcast is not acted on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305529.PlaylistManager.action.SAVE", null, this, Audio305529_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305529_playlist.json");
        Audio305529_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Encodes each action as the menu group id (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info) and the track position as the item id, which onContextItemSelected decodes.
     * Track info appears only when the item exists, and the ringtone entry also needs phone
     * service.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.allowRingtone && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotification) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarm) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305529_activity_title);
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
     * Request code 50 is the write-settings screen opened by ensureWriteSettingsPermission. If the
     * permission is now held and an action is pending, the flow continues with the storage check;
     * otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingTrack != -1) {
                    ensureStoragePermission(this.pendingType, this.pendingTrack);
                }
            } else {
                this.pendingType = -1;
                this.pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons. Play hands the local list to the service and plays its current
     * index, or 0 without a list. Previous and next go to the service only when it plays this
     * screen's list; otherwise they move the local index and redraw the rows. Shuffle toggles
     * between sequential and shuffle, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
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
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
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
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
     * Decodes the context menu: the item id is the track position and the group id the action.
     * Groups 1 to 3 need write-settings and then storage permission; 4 shares the track text; 6
     * opens the track info flow; 11 and 12 download with and without auto play; 13 cancels a
     * download and 19 deletes one; 14 and 15 play; 16 and 17 pause or stop; 18 rewinds. An item id
     * of -1 or an unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Without write-settings access the flow detours through the system settings
                    // screen and resumes in onActivityResult.
                    if (this.allowRingtone) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, itemId);
                            break;
                        }
                        ensureWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.allowNotification) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, itemId);
                            break;
                        }
                        ensureWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.allowAlarm) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, itemId);
                            break;
                        }
                        ensureWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (this.allowShare) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                String text = nowPlayingText(selected);
                                String shareText = text.length() == 0 ? getString(R.string.listening_to, ColorResolver.resolve(this, this.defaultColor)) : text;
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
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            selected.type.isLiveStream();
                            // Showing dialog 3 runs onPrepareDialog, which starts the fetch for
                            // trackInfoItem.
                            this.trackInfoItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(selected.uri, false, true);
                            } else {
                                // Without a bound cache service the download is requested by an
                                // intent that starts the cache service.
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(selected.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            this.cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Acts only on the track the service is currently playing from this screen's
                    // list; other rows are ignored.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    // For the current track the service rewinds to 0 and its cached size is
                    // cleared; for any other track only the cached size is cleared, which needs
                    // the cache service. Rows are redrawn only when something changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemSize(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(itemId), 0);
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
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(selected.uri);
                                break;
                            }
                            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Controls are inflated from the stub before the buttons are looked up, and the recycler view
     * is set up before any refreshList. Saved state is restored, then the playlist is either
     * requested from the manager service for expandable lists, built synchronously from the
     * resource arrays, or, when the manager is already loading, left to its broadcast.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio305529_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = ColorResolver.resolve(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            boolean showing = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // Restoring lastBadUri keeps a stream known to give no metadata from being fetched
            // again after recreation.
            this.lastBadUri = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch in progress or a visible dialog both count as restoring track info, which
            // turns off accepting a cached playlist below.
            restoringTrackInfo = this.trackInfoItem != null ? true : showing;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Only a fresh start may auto play; a recreation, as after rotation, keeps whatever the
        // service is doing.
        this.autoStart = bundle == null;
        // A load already running in the manager will broadcast its result, so no second request is
        // made.
        if (!Audio305529_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305529_track_types, R.array.Audio305529_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Accept a cached playlist up to a day old unless track info is being restored.
                long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305529.PlaylistManager.action.LOAD", null, this, Audio305529_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305529_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // Fixed list: it is built synchronously from the four arrays and shown at once,
                // and no refresh action is offered.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio305529/playlist_788346_504518_305529";
                Playlist.PlaylistExpander loaded = builder.addTracks(this, R.array.Audio305529_track_files, R.array.Audio305529_track_titles, R.array.Audio305529_track_descriptions, R.array.Audio305529_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                // Chained assignment gives both flags the same value, but only on a fresh start,
                // since otherwise the bundle already restored them.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305529_track_types, R.array.Audio305529_track_files);
            }
            // An expansion still running keeps the refresh animation going on the new screen.
            if (Audio305529_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // Initial colors come from the theme; onToolbarSwatchReady may recolor later.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info view and 3 the indeterminate progress shown while
     * fetching. The inflated info view is kept in trackInfoView for onPrepareDialog and for saving
     * its scroll offset. Cancelling dialog 3 while a task runs cancels it and removes the dialog,
     * so it is rebuilt on next use.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio305529.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio305529.this.showingTrackInfo = false;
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
                        if (Audio305529.this.trackInfoTask != null) {
                            Audio305529.this.trackInfoTask.cancel(true);
                            Audio305529.this.trackInfoTask = null;
                            Audio305529.this.trackInfoItem = null;
                            Audio305529.this.removeDialog(3);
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
     * The share action is always pinned to the bar; the refresh item stays only when
     * needRefreshAction is set, and an animation requested before the menu existed starts now. The
     * three-argument super call belongs to AndromoActivity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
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
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.blinker.stop();
        this.audioService = null;
    }

    /**
     * Shuffle items return false after switching, so super also receives them. Share prefers the
     * service's now-playing text, unless it equals the no_track string, plus the item's URL, then
     * falls back to the local current item and finally to the activity title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = nowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, getString(R.string.Audio305529_activity_title)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        this.retaining = false;
    }

    /**
     * Dialog 2 copies the track info fields in; each section's heading, divider and text are shown
     * together when its value is non-empty and hidden together otherwise. Dialog 3 starts the
     * fetch: a new live stream gets a stream metadata task, a stream known to be empty shows empty
     * info at once, an asset is read through a file descriptor under the playlist folder, and
     * anything else is fetched by URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the description text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio305529.this.trackInfoScrollY);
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
        } else if (id == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewUri(item.uri)) {
                        this.trackInfoItem = item;
                        StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio305529TrackCallback(this, item));
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    TrackInfoListener listener = new Audio305529TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Assets sit under the playlist folder: folder audio and uri a.mp3
                            // open audio/a.mp3, while a null or empty folder opens a.mp3 directly.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio305529.this.showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no item to fetch, the progress dialog is removed in a posted runnable,
                // after onPrepareDialog returns.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio305529.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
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

    /**
     * Request codes 1 to 3 come from ensureStoragePermission and map to types 1, 2 and 4. An empty
     * grantResults means the request was interrupted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending fields are cleared for every request code, including those passed on to super.
        this.pendingType = -1;
        this.pendingTrack = -1;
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

    /**
     * retaining is raised here and lowered in onPause; what is actually kept is left to the super
     * call.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The dialog's scroll offset is read from the live view
     * only while the dialog is shown; otherwise no offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service with a START intent, binds the cache service and registers
     * receivers for service state, ringtone results and playlist manager results. Each binding and
     * registration is skipped when already done, since onStop undoes them. setupSeekBar runs now
     * even though the connection may not have arrived yet, and onServiceConnected runs it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!this.cacheBound) {
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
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
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305529.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305529.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305529.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }
        setupSeekBar();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving. Cached
     * seek bar and title views are dropped so later lookups find the current ones, and the refresh
     * animation is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio305529_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background swatch other than -1 colors the controls bar; the foreground color always goes
     * to applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current list,
     * apply the saved modes, sync it with the service and redraw; LOADED also saves the list, sets
     * up the seek bar and starts blinking for a paused service. NOT_LOADED starts an expansion,
     * and only an ERROR with status ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaylistStatus status;
            boolean playAfterLoading = true;
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand-over is allowed unless there is no service or the service holds some other
                // list; a service with no list allows it. Since a null service makes it false,
                // audioService is non-null wherever playAfterLoading is used below.
                if (Audio305529.this.audioService == null || (Audio305529.this.audioService.getPlaylist() != null && !Audio305529.this.audioService.getPlaylist().isSameAs(Audio305529.this.playlist))) {
                    playAfterLoading = false;
                }
                Playlist.RepeatMode repeatMode = Audio305529.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio305529.this.getShuffleMode();
                Playlist playlist = Audio305529_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio305529.this.playlist = playlist;
                    Audio305529.this.playlist.repeatMode = repeatMode;
                    Audio305529.this.playlist.shuffleMode = shuffleMode;
                    Audio305529.this.syncServicePlaylist(Audio305529.this.playlist);
                    Audio305529.this.refreshList();
                    Audio305529.this.updateShuffleIndicator(Audio305529.this.getShuffleMode());
                    Audio305529.this.updateRepeatIndicator(Audio305529.this.getRepeatMode());
                    Audio305529.this.savePlaylist();
                    if (playAfterLoading) {
                        Audio305529.this.audioService.setPlaylist(Audio305529.this.playlist);
                        Audio305529.this.audioService.startIndex = 0;
                    }
                    Audio305529.this.setupSeekBar();
                    if (Audio305529.this.audioService != null && Audio305529.this.isPlayingPlaylist()) {
                        boolean isPaused;
                        if (Audio305529.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                            isPaused = true;
                        } else {
                            isPaused = false;
                        }
                        if (isPaused && Audio305529.this.blinker != null) {
                            Audio305529.this.blinker.start();
                        }
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio305529.this.expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio305529.this.audioService == null || (Audio305529.this.audioService.getPlaylist() != null && !Audio305529.this.audioService.getPlaylist().isSameAs(Audio305529.this.playlist))) {
                    playAfterLoading = false;
                }
                Playlist.RepeatMode repeatMode = Audio305529.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio305529.this.getShuffleMode();
                Playlist playlist = Audio305529_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio305529.this.playlist = playlist;
                    Audio305529.this.playlist.repeatMode = repeatMode;
                    Audio305529.this.playlist.shuffleMode = shuffleMode;
                    Audio305529.this.syncServicePlaylist(Audio305529.this.playlist);
                    Audio305529.this.refreshList();
                    Audio305529.this.updateShuffleIndicator(Audio305529.this.getShuffleMode());
                    Audio305529.this.updateRepeatIndicator(Audio305529.this.getRepeatMode());
                    if (playAfterLoading) {
                        Audio305529.this.audioService.setPlaylist(Audio305529.this.playlist);
                        Audio305529.this.audioService.startIndex = 0;
                    }
                }
                // Stops even when no playlist came back, so the animation does not keep running.
                Audio305529.this.stopRefreshAnimation();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305529.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        // valueOf throws on a status name that is not a PlaylistStatus constant.
                        status = PlaylistStatus.valueOf(statusName);
                    } else {
                        status = null;
                    }
                    if (status != null) {
                        switch (status) {
                            case ERROR_EXPANDING:
                                Audio305529.this.stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors playback broadcasts in the UI, but only while the service plays this screen's list;
     * broadcasts for any other list are ignored. STATE_CHANGED updates buttons, title, seek bar
     * and blinking per state and redraws the rows; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio305529.this.isPlayingPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (Audio305529.this.audioService != null) {
                                Audio305529.this.setTrackTitle(Audio305529.this.audioService.getNowPlayingText());
                            }
                            // Preparing already shows pause and a zeroed position before any audio
                            // plays.
                            Audio305529.this.updateControls(true);
                            Audio305529.this.stopBlinking();
                            if (Audio305529.this.seekBar != null) {
                                Audio305529.this.seekBar.setProgress(0);
                            }
                            Audio305529.this.setTimeCurrent("0:00");
                            break;
                        case Stopped:
                            Audio305529.this.resetSeekBar();
                            Audio305529.this.updateControls(false);
                            Audio305529.this.stopBlinking();
                            // The title is blanked only when it shows something other than the
                            // no_track string.
                            if (Audio305529.this.statusText != null && !Audio305529.this.statusText.equals(Audio305529.this.getString(R.string.no_track))) {
                                Audio305529.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // setupSeekBar restarts the once-a-second updater, which stopped when
                            // playback paused.
                            Audio305529.this.setupSeekBar();
                            Audio305529.this.updateControls(true);
                            Audio305529.this.stopBlinking();
                            break;
                        case Paused:
                            Audio305529.this.updateControls(false);
                            Audio305529.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio305529.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio305529.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        Audio305529.this.seekBar.setProgress(seekPosition);
                        Audio305529.this.setTimeCurrent(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio305529.this.getString(R.string.no_track);
                    } else if (!(Audio305529.this.audioService == null || Audio305529.this.audioService.getState() != AudioService.PlaybackState.Stopped || Audio305529.this.statusText == null || Audio305529.this.statusText.equals(Audio305529.this.getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                    Audio305529.this.setTrackTitle(nowPlayingText);
                } else {
                    if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
                        if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                            String error = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                            if (error != null) {
                                Audio305529.this.setTrackTitle(error);
                            }
                        }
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

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Screen whose playlist, services and list view the task uses; it must be set before
         * execute.
         */
        Audio305529 owner;

        /**
         * Runs on a background thread and returns whether any cache entry changed. With a playback
         * service each cached item is checked for a missing file, resumed when queued and auto
         * download is on, and stopped when it claims to play but is not the current track; the
         * current track is marked STREAMING, PLAYING or PAUSED. Without a service only
         * completeness is checked. Cancellation is tested before each item.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged;
            if (this.owner.playlist != null && this.owner.cacheService != null) {
                boolean storageAvailable = CachePreferences.isCacheEnabled();
                boolean resumeDownloads = CachePreferences.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean playingPlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // Outside this screen's list the items are compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentTrack = playingPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.owner.playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean trackIsCurrent = item.isSameAs(currentTrack);
                            if (this.owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                // Example: a complete entry whose file was deleted, or any
                                // complete entry while caching is disabled, is marked incomplete.
                                if (cacheItem.complete && !(storageAvailable && this.owner.cachedFileExists(uri))) {
                                    this.owner.cacheService.setItemComplete(uri, false);
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !trackIsCurrent)) {
                                    this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current track is marked even when it had no cache entry before,
                            // and each marking counts as a change.
                            if (playingPlaylist && trackIsCurrent) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = this.owner.playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.owner.cacheService.containsItem(uri) && this.owner.cacheService.getCacheItem(uri).complete && !(storageAvailable && this.owner.cachedFileExists(uri))) {
                                this.owner.cacheService.setItemComplete(uri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                cacheChanged = false;
            }
            return Boolean.valueOf(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
