/*
 * Runs a screen that plays a list of audio tracks, defined by resource arrays, through a bound
 * AudioService, shows them in a RecyclerView and offers per-track actions such as sharing, track
 * info, caching and setting a track as ringtone, notification or alarm sound. The playlist is
 * either built at once from four resource arrays or, when those need expanding, loaded or expanded
 * by the Audio305436_PlaylistManager service, whose answer comes back as a PlaylistManagerReceiver
 * broadcast. Services are bound and receivers registered in onStart and released in onStop, and
 * AudioServiceReceiver broadcasts drive the title, seek bar, play/pause buttons and pause blinking
 * in between. Shuffle and repeat modes are persisted in a named preferences file and copied onto
 * both this screen's playlist and the service's. Context-menu actions travel as menu group ids,
 * with the track position carried as the item id.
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

public class Audio305436 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static ParentChecker navigationChecker = new ParentChecker();
    /**
     * Background color from onToolbarSwatchReady, painted behind the music control bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is kept even when the title view is missing, saved
     * across recreation, and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * Service instance unwrapped from the binder in playerConnection; null until the first
     * connection and set back to null in onDestroy, so most handlers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true as soon as bindService is called in onStart, not only when the connection arrives,
     * so onStop unbinds even a binding that never connected.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects and again after onStop; callers that need the cache fall
     * back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Audio305436.CacheSyncTask cacheTask;
    /**
     * Inflated once when managed dialog 2 is created; onPrepareDialog fills it on every show and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; reset to 0 for each new track and reapplied after
     * the description is set so a recreated dialog returns to the same place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 shows; fillTrackInfo sets them and they go through
     * the saved-state bundle so the dialog can be redrawn after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before showDialog(3) so onPrepareDialog can start the
     * fetch, cleared when the result arrives, on cancel, on failure and in onDestroy, and saved as
     * a parcelable so a recreated screen can retry.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, kept so cancelling the progress dialog or destroying the screen can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info came back empty; a later info request for the same
     * uri shows empty metadata at once instead of fetching again. Volatile because it is written
     * from a posted runnable and read when preparing the dialog.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays must be expanded by the playlist manager instead of read
     * directly; it decides whether the playlist is saved in onStop and whether ads refresh in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean needsInitialLoad;
    private boolean retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view expands while the playlist is being expanded;
     * non-null only when the options menu has been created with needRefreshAction set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-animation request made before the options menu existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is, or should be, on screen; saved across recreation and
     * cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * This screen's own playlist; onServiceConnected may replace it with the service's instance
     * when both describe the same list, after which both share one object.
     */
    private Playlist playlist;
    private CacheLoader playlistHolder;
    /**
     * The view fields below are looked up lazily with findViewById; seekBar and trackTitleView are
     * cleared in onStop so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Index used to pick the app name shown in share texts when no track text is available.
    int fallbackTextIndex = -1;
    /**
     * Pending permission action: the code is 1, 2 or 3 for ringtone, notification or alarm and the
     * item is a playlist position, with -1 in both meaning nothing pending. They outlive the
     * permission dialogs and the system settings screen so the action can resume afterwards.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused toast, so a new message replaces the one already on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyThemeColors, which onCreate always calls.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceStartRequested marks a bindService call whose connection has not yet arrived; onStart
     * skips binding when either flag is set and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * These flags decide which context-menu entries are added and which selected entries are acted
     * on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Next visibility the blink runnable will apply to the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Built when the activity is constructed, so runnables posted to it run on that thread, the UI
     * thread; task callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Connection to AudioService; it reconciles the playlists when the service arrives.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connect, refreshes the progress UI, resumes blinking if paused, and reconciles
        // playlists: a service with a matching playlist lends its instance to this screen, while a
        // service with none gets this screen's list.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Unwraps the service object the binder carries; the cast assumes AudioService hands
            // out a ServiceBinder.
            Audio305436.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio305436.this.serviceBound = true;
            Audio305436.this.updateProgressUi();
            if (Audio305436.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio305436.this.startBlinking();
            }
            // Skipped when no playlist exists yet; the playlist receiver or refreshPlaylistView
            // then does the handover when the list arrives.
            if (Audio305436.this.playlist != null && Audio305436.this.audioService != null) {
                Playlist servicePlaylist = Audio305436.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio305436.this.playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance keeps the adapter and the service on one
                        // object, so index changes made by the service show in the list.
                        Audio305436.this.playlist = servicePlaylist;
                        // The same pair of resets is applied at every playlist handover in this
                        // class.
                        Audio305436.this.audioService.startIndex = 0;
                        Audio305436.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio305436.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it takes this screen's list
                    // without starting playback.
                    Audio305436.this.audioService.setPlaylist(Audio305436.this.playlist);
                    Audio305436.this.audioService.startIndex = 0;
                    Audio305436.this.audioService.setAutoPlay(false);
                }
                // needsInitialLoad is true only on a fresh create. Whichever arrives second, the
                // service binding here or the playlist in refreshPlaylistView, starts track 0, and
                // the flag is then cleared so this happens once.
                // As in refreshPlaylistView, a service playing or paused on this same playlist is left alone.
                if (Audio305436.this.needsInitialLoad) {
                    if (Audio305436.this.audioService.isStopped() || !Audio305436.this.playlist.isSameAs(Audio305436.this.audioService.getPlaylist())) {
                        Audio305436.this.playTrackAt(0);
                    }
                    Audio305436.this.needsInitialLoad = false;
                }
            }
            // Indicators are drawn from the persisted modes, not from either playlist.
            Audio305436.this.updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio305436.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; each connection points the service at this screen's own
     * cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio305436.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio305436.this.cacheBound = true;
            // Every time it binds, the shared cache service is switched to this screen's data file
            // so per-track cache states refer to this playlist.
            Audio305436.this.cacheService.switchCache("Audio305436_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // All cache-dependent references are dropped so later calls fall back to intents.
            Audio305436.this.cacheBound = false;
            Audio305436.this.cacheService = null;
            Audio305436.this.playlistHolder = null;
        }
    };
    // Toggles the current time label to make it blink while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio305436.this.currentTimeView != null) {
                // The label is set from blinkVisible and then the flag flips, so successive ticks
                // alternate visible and invisible.
                if (Audio305436.this.blinkVisible) {
                    Audio305436.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio305436.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio305436.this.blinkVisible = !Audio305436.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second and mirrors its position on the seek bar and the current
     * time label; it reposts itself on the seek bar so it runs on the UI thread.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio305436.this.audioService != null) {
                if (Audio305436.this.seekBar != null) {
                    int position = Audio305436.this.audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows 0:00.
                    if (position != -1) {
                        Audio305436.this.seekBar.setProgress(position);
                        Audio305436.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio305436.this.seekBar.setProgress(position);
                        Audio305436.this.setCurrentTimeText("0:00");
                    }
                    // Reposts only while playing, so pausing or stopping ends the loop;
                    // updateProgressUi starts a new one.
                    if (Audio305436.this.audioService.isPlaying()) {
                        Audio305436.this.seekBar.postDelayed(Audio305436.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item as title, then artist, album and year in parentheses when
     * any is present, then the uri for items that have a URL, all wrapped in the listening_to
     * string. For title "T", no artist, album "B" and year "Y", the inner text is "T (B, Y)". With
     * no title the bare uri is used, and a null item gives an empty inner text.
     */
    private String formatItemLabel(AudioItem item) {
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the non-empty fields are joined by commas; with artist "A" and year "Y"
                // only, the result is "T (A, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String text = label + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    label = text + ")";
                }
                // The uri goes after a space so it stays separate from the closing parenthesis.
                if (item.hasUrl()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.uri;
                }
            } else {
                // With no title, the uri alone names the item and the URL check below is not made.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Runs the ringtone, notification or alarm action for a playlist position once storage writing
     * is allowed. The request is stored first so the dialog answers and onRequestPermissionsResult
     * can finish or drop it. Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM.
     */
    private void ensureStoragePermission(int requestCode, int position) {
        this.pendingPermissionCode = requestCode;
        this.pendingPermissionItem = position;
        // When already granted, the action runs at once and the pending values are cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android says the user should see a reason first, an OK/Cancel dialog explains
            // it, and only OK leads to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any other choice, or a cancel, drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio305436.this.pendingPermissionCode = -1;
                                Audio305436.this.pendingPermissionItem = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, which equals requestCode, so
                                // onRequestPermissionsResult receives 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio305436.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio305436.this.pendingPermissionCode);
                                break;
                            default:
                                Audio305436.this.pendingPermissionCode = -1;
                                Audio305436.this.pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio305436.this.pendingPermissionCode = -1;
                        Audio305436.this.pendingPermissionItem = -1;
                    }
                });
            } else {
                // Asks directly; the answer arrives in onRequestPermissionsResult, which reads the
                // stored position.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // An unknown code does nothing but still clears the pending values.
            switch (requestCode) {
                case 1:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionCode = -1;
            this.pendingPermissionItem = -1;
        }
    }

    /**
     * Copies an item and its fetched metadata into the fields dialog 2 shows. Metadata is treated
     * as missing when null or when it is the same object as TrackMetadata.empty(). Artist, album
     * and year are always blanked here, so those rows stay hidden in the dialog.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after a blank line, giving
            // "Station", an empty line, then "Song".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines of stream statistics: status, current and unique listeners, peak, maximum
            // and bitrate, joined by the platform line separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when an info task finishes, with empty metadata meaning nothing usable was found. The
     * task fields are cleared at once so a cancel no longer targets it, and the dialog work is
     * posted to the UI-thread handler.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // builds a fresh one; showDialog(2) then runs onPrepareDialog, which reads the
                    // fields set by fillTrackInfo.
                    Audio305436.this.removeDialog(3);
                    Audio305436.this.fillTrackInfo(item, metadata);
                    Audio305436.this.trackInfoScrollY = 0;
                    Audio305436.this.showingTrackInfo = true;
                    Audio305436.this.showDialog(2);
                    // An empty answer for a stream uri is remembered so asking again for the same
                    // stream skips the fetch.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && Audio305436.this.isDifferentFromLastBad(item.uri)) {
                        Audio305436.this.lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and paints it with the accent color; every other mode
     * resets the shuffle icon and paints it with the dimmer tint color. Looks the button up each
     * call, so a missing view is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and, when the service holds one, to the
     * service's playlist too, then redraws the indicator, persists the mode and shows an optional
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When the service shares this screen's order, as after onServiceConnected adopts the
            // same instance, it is not shuffled a second time; a null local playlist always lets
            // the service shuffle its own.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // This named file is shared by the mode setters and getters; it is distinct from
        // getPreferences, which holds the list scroll state.
        SharedPreferences sharedPreferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored as the enum name; getShuffleMode reads it back with valueOf, so a renamed
                // constant would throw there.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Options-menu callers pass null and get no toast; the toolbar toggle passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS are painted with the
     * accent color while OFF gets the tint color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode through the service's setter and directly on this screen's playlist,
     * then redraws, persists under REPEAT_MODE and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * One listener serves both buttons, so it tells OK from Cancel by the which argument; back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playback is on and the service holds this screen's
     * playlist; otherwise the play button shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the file path the
     * service reports exists on disk.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * A null uri gives false, so an item without a uri never starts a stream info fetch.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow changing system settings; OK opens the system screen for this package
     * with request code 50, and onActivityResult continues with the storage step when the
     * permission was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingPermissionCode = requestCode;
        this.pendingPermissionItem = position;
        // Cancel, any other button and a dismissal all clear the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio305436.this.pendingPermissionCode = -1;
                        Audio305436.this.pendingPermissionItem = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                            Audio305436.this.startActivityForResult(intent, 50);
                            break;
                        }
                    default:
                        Audio305436.this.pendingPermissionCode = -1;
                        Audio305436.this.pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio305436.this.pendingPermissionCode = -1;
                Audio305436.this.pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Hands a new playlist to the service while keeping its place. If the service's list matches
     * this screen's, it is replaced directly; if it differs and is not the same list, the service
     * keeps its own. Otherwise the current index is carried over, or found by item then by uri.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The playlist receiver assigns the field before calling, so here playlist and
                // newPlaylist are the same object.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service plays some other list, so it is left untouched.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when it points at the item the service is
                    // playing; if index 3 holds a different item, the current item is searched for
                    // in the new list, first as an object and then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup that found nothing yields -1, which fails isValidIndex and leaves
                    // the new list's own index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state so rows can show whether it
                // is playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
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
     * Colors the player controls. A color of -1 means none was supplied, so the accent comes from
     * the primary color of the toolbar theme; the tint is the theme's secondary color against that
     * accent, or the accent itself when no theme resolves.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }
        // Play, pause, previous, next, title and both time labels take the accent; the shuffle and
        // repeat indicators take the tint, which the indicator methods later adjust per mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Starts SetRingtoneService for one playlist position after checks in order: external storage
     * mounted, a playlist exists, the position is valid, the item is not a live stream, and
     * ringtones need a phone-capable device. Each failed check shows its own toast; a position of
     * -1 fails the index check.
     */
    private void setItemAsSound(int position, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no fixed file, so it cannot become a device sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!isVoiceCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Item, playlist folder and sound type go as extras; the service answers
                        // with the broadcasts SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up on first use and ignores a missing view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays a playlist position: sets the local current index, then, only if the adapter has an
     * item there and the service is connected, hands over the playlist and starts the service with
     * the play action and TRACK_INDEX. Without a service only the local index moves.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view reference makes updateProgressUi look it up again and fill it with
            // the service's now-playing text.
            trackTitleView = null;
            // When not yet bound, the same intent is bound so the connection callback refreshes
            // the UI later; otherwise the UI refreshes now.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event" in lower case.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to a display name; other values throw, and every caller in this
     * class passes one of the three TYPE constants.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Stores the text before touching the view so saved state and the stop logic see it even when
     * the view is missing.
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

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * to the JSON file afterwards. The result returns as a PLAYLIST_EXPANDED or ERROR broadcast,
     * which stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio305436_PlaylistManager.class);
        // The expander carries id, source, modes and owner class but no tracks; the manager fills
        // them from the resource ids in the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio305436/playlist_788346_504518_305436";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The template is published through a static before startService so the manager can pick
        // it up when it handles the intent.
        Audio305436_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio305436_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio305436_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio305436_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio305436_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305436_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the first call creates the adapter and later calls swap its
     * playlist. It scrolls to the row saved by saveListState and, on a fresh create with the
     * service present, may start the first track.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305436));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is private to this activity, unlike the named file used for modes.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (needsInitialLoad && playlist != null && audioService != null) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                // Reads as stopped, or paused on a different list; a service that is playing, or
                // paused on this same list, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(0);
                }
                // Cleared even when nothing was started, so later refreshes, such as after the
                // refresh menu item, never autostart.
                needsInitialLoad = false;
            }
        }
    }

    /**
     * Reads the persisted repeat mode, defaulting to OFF when none is stored; valueOf throws if
     * the stored text is not a constant name. The fallback chain applies only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup for shuffle under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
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
     * Saves the first fully visible row plus the playlist's playback state and current index; a
     * list with no fully visible row saves 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Despite the name, true whenever the service holds a playlist that isSameAs this screen's,
     * whether playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 system settings need no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Forces the label visible after stopping, since the timer may have left it hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null TelephonyManager is treated as voice capable. PHONE_TYPE_NONE blocks
     * the ringtone option.
     */
    private boolean isVoiceCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before the options menu exists there is no item to expand, so the request is stored and
     * replayed in onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any stored request so a later menu creation does not restart the animation.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Resets progress to the start and the current time label to 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Syncs the seek bar with the service. It is enabled only when the service holds this screen's
     * playlist; then max and progress come from the service's duration and position, the time
     * labels are set, the poll loop starts if playing, a seek listener is attached and the
     * play/pause buttons are updated.
     */
    private void updateProgressUi() {
        // Always looked up again because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Filled from the service only when the view reference was cleared, as after
                    // playTrackAt or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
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
                    // A duration of -1 means unknown, shown as 0:00.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only when the service plays this list; the label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio305436.this.audioService != null) {
                            if (Audio305436.this.isCurrentPlaylistPlaying()) {
                                Audio305436.this.audioService.seekTo(progress);
                            }
                            Audio305436.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service or another list in the service, the bar cannot be dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static, then asks the manager to write it to
     * the JSON file; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager.action.SAVE",
                null, this, Audio305436_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305436_playlist.json");
        Audio305436_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Uses the persisted modes so the indicators match what the next playlist load will apply.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView's no-position value, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a track's context menu. The group id names the action and the item id carries the
     * position, which onContextItemSelected decodes. Nothing is added for an invalid position; a
     * null item gets a generic header and no info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone-capable device, matching the check in
            // setItemAsSound.
            if (ringtoneMenuEnabled && isVoiceCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305436_activity_title);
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

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the system write-settings screen. If writing is now allowed
     * and a request is pending, it continues with the storage step; otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionItem != -1) {
                    ensureStoragePermission(pendingPermissionCode, pendingPermissionItem);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and starts it at the
     * playlist's current index, or 0 without a playlist; pause and stop send actions only when a
     * service is connected.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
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
                // When the service holds this list, previous and next go to the service; otherwise
                // only the local cursor moves and the list redraws without playing.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle is based on the persisted mode, not on either playlist's field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
     * Runs the action picked from a track context menu. The item id is the playlist position and
     * the group id the action; an id of -1 or an unknown group goes to the superclass. Every known
     * group reports the event as handled, even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled;
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a device sound; system-settings permission is secured first,
                // then storage permission, each step resuming the same code and position.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(position);
                            if (selected != null) {
                                String label = formatItemLabel(selected);
                                // An empty label falls back to the listening_to text built from
                                // the fallback index.
                                String text = label.length() == 0
                                        ? getString(R.string.listening_to, ColorResolver.resolve(this, fallbackTextIndex)) : label;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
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
                // Group 6 shows track info: the item is stored and showDialog(3) opens the
                // progress dialog, whose onPrepareDialog starts the matching fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            selected.type.isLiveStream();
                            pendingTrackItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads a cacheable, non-live item and plays it when done; group 12
                // downloads without autoplay. Both use the bound cache service or, without one,
                // send a DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(selected.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                        selected.uri);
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
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(selected.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                        selected.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.uri);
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
                // Groups 16 and 17 pause or stop only when the service holds this list and the row
                // is its current track.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Group 18 restarts a track: the current track of the service's list is sought to
                // 0, and any item's cached size is reset to 0; the list redraws only when
                // something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file, through the bound service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selected.uri);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                        selected.uri);
                                startService(intent);
                            }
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
     * Builds the screen: inflates the control bar, wires the buttons and the list, restores saved
     * track info and flags, then chooses the playlist source. Without a running manager load, an
     * expandable list is loaded from the saved JSON file, and a plain one is built from the
     * resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio305436_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If the stub inflates to nothing, it is hidden so no empty space remains.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (fallbackTextIndex == -1) {
            fallbackTextIndex = ColorResolver.resolve(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // An info fetch in progress or a visible info dialog both count as restoring track
            // info.
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        needsInitialLoad = bundle == null;
        // A load already running, as when the screen is recreated mid-load, is not started twice;
        // its result reaches the receiver registered in onStart.
        if (!Audio305436_PlaylistManager.isLoading(this)) {
            // Expandable means the resource arrays need the manager; the refresh item is then
            // offered.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305436_track_types, R.array.Audio305436_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age for the saved playlist file: one day. It
                // is 0 while the track info dialog is showing or being restored.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                // The manager answers PLAYLIST_LOADED with the file's list, or PLAYLIST_NOT_LOADED
                // when the file is missing or older than maxAge, which makes the receiver expand
                // from the resources.
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager.action.LOAD",
                        null, this, Audio305436_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                        "Audio305436_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(intent);
            } else {
                // A plain list is built here at once with the persisted modes and shown without
                // the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio305436/playlist_788346_504518_305436";
                Playlist.PlaylistExpander configured = builder.addTracks(this,
                        R.array.Audio305436_track_files,
                        R.array.Audio305436_track_titles,
                        R.array.Audio305436_track_descriptions,
                        R.array.Audio305436_track_types);
                configured.source = Playlist.PlaylistSource.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.ownerClassName = getClass().getName();
                playlist = configured.build();
                refreshPlaylistView();
            }
        } else {
            // Saved state already carries these flags, so they are recomputed only on a fresh
            // create.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio305436_track_types, R.array.Audio305436_track_files);
            }
            // An expansion still running keeps the refresh animation going on the new screen.
            if (Audio305436_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 picks the theme colors until onToolbarSwatchReady supplies a foreground color.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: 2 is the track info dialog and 3 is the indeterminate
     * progress shown while fetching. The Activity caches created dialogs, so onPrepareDialog fills
     * them on each show, and removeDialog discards one so the next show rebuilds it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio305436.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio305436.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the fetch and forgets the item, so no
                    // info dialog follows.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (Audio305436.this.trackInfoTask != null) {
                                Audio305436.this.trackInfoTask.cancel(true);
                                Audio305436.this.trackInfoTask = null;
                                Audio305436.this.pendingTrackItem = null;
                                Audio305436.this.removeDialog(3);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins share to the toolbar when enabled and keeps the refresh item
     * only for expandable playlists, replaying a refresh animation requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running info fetch and stops the blinker so neither acts on a destroyed screen;
     * the service reference is dropped too.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
    }

    /**
     * Handles the options menu. Refresh saves the list position and re-expands the playlist;
     * repeat items need a playlist; shuffle items are applied but report unhandled; share sends a
     * text built from the now-playing state.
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
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String label = "";
                    // With a track in the service, its now-playing text is used unless it is the
                    // no_track placeholder, followed by the current item's URL; without one, the
                    // local playlist's current item is formatted instead.
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            label = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.hasUrl()) {
                            if (label.length() > 0) {
                                label = label + " ";
                            }
                            label = label + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        label = formatItemLabel(playlist.getCurrentItem());
                    }
                    // When nothing gives a label, the share text names this screen's title.
                    String text = label.length() == 0
                            ? getString(R.string.listening_to, getString(R.string.Audio305436_activity_title)) : label;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", text);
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
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshPlaylistView can scroll back to it.
        saveListState();
        retainingConfig = false;
    }

    /**
     * For dialog 2, fills the title and shows each of the artist, album, year, stream and
     * description rows only when its text is non-empty; for dialog 3, starts the fetch for the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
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
                        // The scroll is posted so it runs after the new description is laid out; a
                        // scroll set before layout would be lost.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio305436.this.trackInfoScrollY);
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
            // Live streams use a stream task on the uri unless that uri last came back empty;
            // assets are read from the packaged file; everything else uses the remote task on the
            // uri.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio305436TrackCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // The known-empty stream goes straight to the result path with empty
                        // metadata.
                        onTrackInfoLoaded(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    TrackInfoListener listener = new Audio305436TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins a non-empty playlist folder and the uri, so
                            // folder "audio" and uri "a.mp3" give "audio/a.mp3", while an empty or
                            // null folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;
                            // A missing asset still shows the info dialog, filled from the item
                            // alone; the dialog work is posted so it runs after this prepare call
                            // returns.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio305436.this.removeDialog(3);
                                        Audio305436.this.fillTrackInfo(item, null);
                                        Audio305436.this.trackInfoScrollY = 0;
                                        Audio305436.this.showingTrackInfo = true;
                                        Audio305436.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio305436.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu items that match the persisted shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage request for codes 1 to 3 using the stored position when permission was
     * granted; the pending values are cleared afterwards whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so length is checked
                // before reading.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh the ad on restart.
        if (playlistExpandable) {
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state under the same keys onCreate reads; the scroll offset is measured
     * only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the services, registers the three broadcast receivers and syncs the progress UI. The
     * player is bound with the START action only when no binding exists or is pending, so repeated
     * starts do not stack bindings.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateProgressUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, unbinds both services,
     * unregisters all receivers and clears the view references that updateProgressUi looks up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio305436_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A pending bind is unbound too, matching the bindService call made in onStart or
        // playTrackAt.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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
        // The refresh animation stops here; onCreate restarts it if the manager is still
        // expanding.
        stopRefreshAnimation();
    }

    /**
     * -1 for the background means no color, leaving the control bar as it is; the foreground goes
     * to applyThemeColors, where -1 likewise means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded list replaces this screen's
     * playlist, not-loaded starts an expansion, and an ERROR_EXPANDING status stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean applyToService = true;
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // applyToService is cleared when there is no service or the service holds some
                // other list; a service with no playlist still receives the new one.
                if (Audio305436.this.audioService == null
                        || Audio305436.this.audioService.getPlaylist() != null
                        && !Audio305436.this.audioService.getPlaylist().isSameAs(Audio305436.this.playlist)) {
                    applyToService = false;
                }
                // The persisted modes are read before the swap and forced onto the new list, so
                // the user's choices override whatever the file stored.
                Playlist.RepeatMode repeatMode = Audio305436.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio305436.this.getShuffleMode();
                Playlist loaded = Audio305436_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio305436.this.playlist = loaded;
                    Audio305436.this.playlist.repeatMode = repeatMode;
                    Audio305436.this.playlist.shuffleMode = shuffleMode;
                    Audio305436.this.applyPlaylistToService(Audio305436.this.playlist);
                    Audio305436.this.refreshPlaylistView();
                    Audio305436.this.updateModeIndicators();
                    // The loaded list is written back to the file, which refreshes its age for the
                    // next maxAge check.
                    Audio305436.this.savePlaylistToFile();
                    if (applyToService) {
                        Audio305436.this.audioService.setPlaylist(Audio305436.this.playlist);
                        Audio305436.this.audioService.startIndex = 0;
                    }
                    Audio305436.this.updateProgressUi();
                    // A service paused on this list makes the time label blink again.
                    if (Audio305436.this.audioService != null && Audio305436.this.isCurrentPlaylistPlaying()
                            && Audio305436.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio305436.this.startBlinking();
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or stale file leads to rebuilding the list from the resource arrays.
                Audio305436.this.expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio305436.this.audioService == null
                        || Audio305436.this.audioService.getPlaylist() != null
                        && !Audio305436.this.audioService.getPlaylist().isSameAs(Audio305436.this.playlist)) {
                    applyToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio305436.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio305436.this.getShuffleMode();
                Playlist expanded = Audio305436_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio305436.this.playlist = expanded;
                    Audio305436.this.playlist.repeatMode = repeatMode;
                    Audio305436.this.playlist.shuffleMode = shuffleMode;
                    Audio305436.this.applyPlaylistToService(Audio305436.this.playlist);
                    Audio305436.this.refreshPlaylistView();
                    Audio305436.this.updateModeIndicators();
                    if (applyToService) {
                        Audio305436.this.audioService.setPlaylist(Audio305436.this.playlist);
                        Audio305436.this.audioService.startIndex = 0;
                    }
                }
                Audio305436.this.stopRefreshAnimation();
            } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio305436.this.stopRefreshAnimation();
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
     * Reacts to the player's broadcasts only while the service holds this screen's playlist, so
     * updates from another list leave this screen as it is.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio305436.this.isCurrentPlaylistPlaying()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    String state = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
                            0);
                    // Preparing shows the new title and the pause button and resets the time;
                    // Stopped resets the bar, shows play and blanks the title; Playing resyncs the
                    // whole progress UI and restarts polling; Paused shows play and starts
                    // blinking.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (Audio305436.this.audioService != null) {
                                Audio305436.this.setTrackTitle(Audio305436.this.audioService.getNowPlayingText());
                            }
                            Audio305436.this.updatePlayPauseButtons(true);
                            Audio305436.this.stopBlinking();
                            if (Audio305436.this.seekBar != null) {
                                Audio305436.this.seekBar.setProgress(0);
                            }
                            Audio305436.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio305436.this.resetSeekBar();
                            Audio305436.this.updatePlayPauseButtons(false);
                            Audio305436.this.stopBlinking();
                            // The title is blanked unless it already shows the no_track
                            // placeholder.
                            if (Audio305436.this.statusText != null
                                    && !Audio305436.this.statusText.equals(Audio305436.this.getString(R.string.no_track))) {
                                Audio305436.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio305436.this.updateProgressUi();
                            Audio305436.this.updatePlayPauseButtons(true);
                            Audio305436.this.stopBlinking();
                            break;
                        case Paused:
                            Audio305436.this.updatePlayPauseButtons(false);
                            Audio305436.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so row play states follow the service.
                    RecyclerView.Adapter adapter = Audio305436.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    if (Audio305436.this.seekBar != null) {
                        int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION",
                                0);
                        Audio305436.this.seekBar.setProgress(position);
                        Audio305436.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    // An empty text becomes the no_track placeholder; a real text that arrives
                    // while the service is stopped is blanked unless the title shows the
                    // placeholder, so a stopped player does not show a stale name.
                    String text = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (Audio305436.this.audioService != null && Audio305436.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio305436.this.statusText != null
                                && !Audio305436.this.statusText.equals(Audio305436.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio305436.this.getString(R.string.no_track);
                    }
                    Audio305436.this.setTrackTitle(text);
                } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED"
                        .equals(action)
                        && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR"
                        .equals(action)) {
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio305436.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with what the service is playing; it returns whether any record changed so onPostExecute
     * can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio305436 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both flags come from CachePreferences and are read once for the whole pass.
                boolean autoDelete = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, the current item becomes
                    // AudioItem.empty(), and the isCurrent checks below are also guarded by
                    // isServicePlaylist.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each item, so a cancelled task stops early
                    // with the changes found so far.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record marked complete is reset to incomplete unless
                                // autoDelete is on and the file exists; with autoDelete off, every
                                // complete record is reset.
                                if (cacheItem.complete && !(autoDelete && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued cacheable non-live item starts
                                // downloading, and this does not count as a change.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: streaming or playing
                            // while playing, paused while paused.
                            if (isServicePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the completeness check runs, since no play states can
                    // be known.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri) && activity.cacheService.getCacheItem(uri).complete
                                    && !(autoDelete && activity.hasCachedFile(uri))) {
                                activity.cacheService.setItemComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
