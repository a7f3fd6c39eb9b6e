/*
 * Runs a playlist screen for one fixed set of audio tracks and drives playback through a bound
 * AudioService, with an AudioCacheService bound alongside for per-track download state. onCreate
 * either builds the playlist straight from resource arrays or asks Audio305438_PlaylistManager to
 * load a saved JSON copy, and PlaylistManagerReceiver adopts whatever playlist the manager
 * reports. onStart binds both services and registers three broadcast receivers, and onStop undoes
 * each of them, so every connection and receiver lives only between those two calls.
 * playerConnection and syncServicePlaylist reconcile the activity's playlist with the service's
 * copy, and AudioServiceReceiver turns service broadcasts into title, seek bar and button updates.
 * Shuffle and repeat modes persist in a shared preferences file, while the ringtone, notification
 * and alarm actions pass through a write-settings check and a storage-permission check that share
 * the pendingRequestType and pendingTrackIndex pair.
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
 * Serves as the click listener for the transport buttons and as PlaylistAdapter's listener for row
 * taps and for building each row's context menu.
 */
public class Audio305438 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean sFirstRun = true;
    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static ParentChecker navigationHelper = new ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not resolved yet. onCreate fills it from ColorResolver, and the share action's
     * fallback text passes it back to ColorResolver.
     */
    int sourceId = -1;
    /**
     * Holds the last text given to setTrackTitle, even when no title view was found. It is saved
     * and restored as StatusText, and the Stopped handling compares it with the no_track string.
     */
    private String statusText;
    private int toolbarColor;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Playlist playlist;
    /**
     * Together with pendingTrackIndex this records a sound action that is waiting on a permission.
     * 1 is ringtone, 2 notification and 3 alarm, the same numbers used as context-menu group ids
     * and as permission request codes. -1 in either field means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so that a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colours keep this start value until applyThemeColors replaces them. activeColor tints
     * the play, pause, previous and next controls and the time and title texts, while
     * inactiveColor tints mode indicators that are switched off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested turns true as soon as
     * bindService is called, which stops onStart from binding twice. onStop unbinds when either
     * flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Set true right after bindService in onStart, before any connection arrives, so onStop
     * unbinds even if the cache service never connected.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheLoader pendingRequest;
    private CacheSyncTask syncTask;
    /**
     * These flags decide which context-menu entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Holds the visibility the next blink tick will apply to the current-time text.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * True only when the activity starts without saved state. Whichever of refreshList or
     * onServiceConnected first sees both a playlist and a service makes the one automatic
     * start-from-track-0 decision and clears it, so a recreated activity never auto-plays.
     */
    private boolean initialLoad;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was asked for before the options menu existed.
     * onCreateOptionsMenu starts the animation once refreshMenuItem is available.
     */
    private boolean progressPending;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private int displayRotation = -1;
    /**
     * True when Playlist.isExpandable reports that the track resource arrays need the playlist
     * manager. It selects the load path in onCreate, the save in onStop and the ad refresh in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * True while the track-info dialog (id 2) is open. It is saved across recreation and cleared
     * by that dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The track whose info is being looked up for the progress dialog (id 3). onPrepareDialog
     * reads it to pick a lookup task, and it is parcelled into the saved state while set.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * These trackInfo strings are filled by fillTrackInfo, read by onPrepareDialog to fill dialog
     * 2, and saved and restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    /**
     * Vertical scroll offset of the track-info dialog. It is reset to 0 for each new lookup and
     * captured from the scroll view in onSaveInstanceState.
     */
    int trackInfoScrollY;

    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last item whose lookup produced no metadata. isNewBadHtml compares against it,
     * and onPrepareDialog then skips a new stream lookup for that uri and shows the dialog with
     * empty metadata. It is volatile because it may be read and written on different threads.
     */
    volatile String lastBadHtml;
    /**
     * Connection to AudioService. On connect it reconciles the two playlists and may make the
     * initial auto-play decision. Binds are started both from onStart and from playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, and the service instance is read from its
            // serviceReference.
            Audio305438.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio305438.this.serviceBound = true;
            Audio305438.this.updatePlaybackUi();
            // A paused service makes the elapsed time blink, just as the Paused broadcast does in
            // AudioServiceReceiver.
            if (Audio305438.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio305438.this.startBlinking();
            }
            // There are three outcomes. If the service holds a non-empty playlist that isSameAs
            // ours, ours is replaced by the service's object. If the service holds none or an
            // empty one, ours is handed over. If the service holds a different playlist, both are
            // left as they are.
            if (Audio305438.this.playlist != null && Audio305438.this.audioService != null) {
                Playlist servicePlaylist = Audio305438.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio305438.this.playlist.isSameAs(servicePlaylist)) {
                        // adopt the service's copy so both share the same playback state
                        Audio305438.this.playlist = servicePlaylist;
                        // startIndex is reset and auto-play is switched off, the same two calls
                        // playTrack makes after setPlaylist.
                        Audio305438.this.audioService.startIndex = 0;
                        Audio305438.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio305438.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Only reached when the service had no playlist or an empty one, so nothing
                    // else the service was playing is replaced here.
                    Audio305438.this.audioService.setPlaylist(Audio305438.this.playlist);
                    Audio305438.this.audioService.startIndex = 0;
                    Audio305438.this.audioService.setAutoPlay(false);
                }
                // Covers the case where the playlist was ready before the service connected.
                // refreshList covers the reverse order. As there, a service playing or paused on this same
                // playlist is left alone.
                if (Audio305438.this.initialLoad) {
                    // Example: after a fresh launch the service is stopped, so track 0 starts. If
                    // the service is playing a different playlist, isSameAs is false and track 0
                    // also starts. If it is playing or paused on this same playlist, nothing is
                    // started.
                    if (Audio305438.this.audioService.isStopped()
                            || !Audio305438.this.playlist.isSameAs(Audio305438.this.audioService.getPlaylist())) {
                        Audio305438.this.playTrack(0);
                    }
                    Audio305438.this.initialLoad = false;
                }
            }
            // Runs on every connect, whatever happened above, so the indicators follow the saved
            // preferences.
            Audio305438.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy sets it
            // to null.
            Audio305438.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // switchCache gives this screen its own cache file, so cache lookups and changes made
            // through this service apply to this playlist's entries.
            Audio305438.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio305438.this.cacheBound = true;
            Audio305438.this.cacheService.switchCache("Audio305438_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // pendingRequest is cleared together with the service because it refers to work on
            // that service.
            Audio305438.this.cacheBound = false;
            Audio305438.this.cacheService = null;
            Audio305438.this.pendingRequest = null;
        }
    };
    /**
     * Each tick applies blinkOn to the current-time text and then flips it, so the time alternates
     * between visible and invisible. startBlinking runs it while playback is paused, and
     * stopBlinking stops it and forces the text back to visible.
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

                blinkOn = !blinkOn;
            }

        }
    });
    /**
     * Refreshes the seek bar and elapsed time from the service, then posts itself again after 1000
     * ms while the service reports isPlaying, so the loop ends by itself once playback stops. It
     * runs through seekBar.postDelayed, so it executes on the UI thread.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the elapsed text then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTimeFor(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio305438.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Builds share text for one track and wraps it in the listening_to string. A titled item gives
     * title, then any of album, artist and year in brackets separated by commas, then the uri when
     * hasUrl is true. Example: title A, no album, artist B, year C gives "A (B, C)". An untitled
     * item falls back to its uri or an empty string, and so does a null item.
     */
    private String describeTrack(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    // Only the fields that are present are joined, and the comma goes before each
                    // field after the first, so no comma is left dangling.
                    String details = text + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }

                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        // The text goes into the listening_to resource as its argument.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Records the pending pair first, because the permission dialog and the system request both
     * finish asynchronously and need them later. With WRITE_EXTERNAL_STORAGE already granted, the
     * sound is set at once and the pair cleared. Otherwise the permission is requested, after a
     * rationale dialog when the system says one should be shown.
     */
    private void startStorageAction(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // showConfirmDialog puts the same listener on OK and Cancel, so the switch on
                // which tells them apart. Dismissing with back or a touch outside goes to the
                // cancel listener instead.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other button also drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio305438.this.pendingRequestType = -1;
                                Audio305438.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type serves as the request code, so
                                // onRequestPermissionsResult can map the answer back to ringtone,
                                // notification or alarm.
                                ActivityCompat.requestPermissions(Audio305438.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio305438.this.pendingRequestType);
                                break;
                            default:
                                Audio305438.this.pendingRequestType = -1;
                                Audio305438.this.pendingTrackIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio305438.this.pendingRequestType = -1;
                        Audio305438.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system request goes out directly. Its request
                // code is again the type, 1 to 3.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm. Any
            // other value sets nothing, but the pending pair is still cleared below.
            switch (requestType) {
                case 1:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Fills the trackInfo fields that dialog 2 displays. The first branch runs only when metadata
     * is a real object and not the shared TrackMetadata.empty() instance; the comparison is by
     * reference. The title becomes the item title, a blank line, then the song title, for example
     * "X", newline, newline, "Y". The shoutcast text holds online or offline status, current and
     * unique listeners, peak, maximum and bitrate, each on its own line. Artist, album and year
     * are always set to empty strings here.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? this.getString(R.string.metadata_status_online)
                            : this.getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newline)
                    .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
                    .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
                    .append(this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Finishes a track-info lookup. The task and pending item are dropped at once, and the UI work
     * is posted to the activity's handler, so it runs on that handler's thread even when called
     * from a task callback. The posted step discards progress dialog 3, fills the fields, resets
     * the scroll position and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio305438.this.removeDialog(3);
                    Audio305438.this.fillTrackInfo(item, metadata);
                    Audio305438.this.trackInfoScrollY = 0;
                    Audio305438.this.showingTrackInfo = true;
                    Audio305438.this.showDialog(2);
                    // When no metadata came back, the item's uri is remembered in lastBadHtml, so
                    // the next request for the same uri shows the dialog straight away without
                    // another stream lookup.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && Audio305438.this.isNewBadHtml(item.uri)) {
                        Audio305438.this.lastBadHtml = item.uri;
                    }
                }
            });
        }

    }

    /**
     * SHUFFLE only changes the tint to the active colour and keeps the current drawable.
     * SEQUENTIAL and any other mode reset the shuffle icon and tint it with the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling it for SHUFFLE. The same mode is then
     * set on the service's playlist, updated in the indicator and saved under PLAYLIST_MODE, and
     * any non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when there is no local playlist or when
            // hasSameOrder reports an order different from the local one.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        // Shuffle and repeat modes share this named preferences file, which loadShuffleMode and
        // loadRepeatMode read, while the list position goes to the activity's own preferences.
        // commit writes synchronously, so a read right after sees the new value.
        SharedPreferences preferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * ALL_TRACKS shows the repeat icon in the active colour, ONE_TRACK shows the repeat-one icon
     * in the active colour, and OFF or any other mode shows the repeat icon in the inactive
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies the mode to the service first and then to the local playlist, updates the indicator,
     * saves it under REPEAT_MODE and shows any non-empty message. Options-menu callers pass null,
     * so no toast appears for them.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Builds a two-button alert that sends OK and Cancel to the same click listener, so each
     * caller has to switch on the which value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is on and the
     * service holds this playlist, so a service playing some other playlist still shows play here.
     * Missing buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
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
     * Returns false while the cache service is unbound or the uri is null or empty. Otherwise it
     * checks that the file at the cache service's path for that uri exists.
     */
    private boolean fileExists(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * A null uri is never new. Any other uri is new unless it equals the one stored in
     * lastBadHtml.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private static String formatTimeFor(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Records the pending pair and asks for confirmation. OK opens the system
     * MANAGE_WRITE_SETTINGS screen for this package with request code 50, and onActivityResult
     * picks the action up again from there. Cancel, any other button or dismissing clears the
     * pair.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio305438.this.pendingRequestType = -1;
                        Audio305438.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        Audio305438.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio305438.this.pendingRequestType = -1;
                        Audio305438.this.pendingTrackIndex = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio305438.this.pendingRequestType = -1;
                Audio305438.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the service while keeping the service's track selected and its state.
     * When the service holds a playlist that does not match this.playlist and is not the same as
     * newPlaylist, the method returns and the service keeps its own. In both calls in this class,
     * this.playlist has already been set to newPlaylist when this runs. When the service holds no
     * playlist, newPlaylist is handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // keep the track the service is on selected in the new playlist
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

                    // An index of -1, or one that is out of range, leaves newPlaylist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state into the playlist; saveListPosition also
                // stores this state by name.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages. The first call creates the shared Toast, and later calls
     * only change its text and show it again.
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
     * A color of -1 means the active colour comes from the primary colour of the toolbar_theme
     * attribute's theme; any other value is used directly. The inactive colour starts equal to the
     * active one and is replaced by the theme's secondary colour when that attribute resolves. A
     * resource id of 0 means the attribute is missing, and the earlier value is kept.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), this.activeColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators start with the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when their mode is on.
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    /**
     * Checks run in a fixed order, each ending in its own long toast: external storage mounted, a
     * playlist present, a valid index with an item, the item not a live stream, and telephony
     * present when the target is the ringtone. When all pass, SetRingtoneService is started with
     * the item, the playlist folder and the RingtoneManager type, and its outcome comes back as a
     * broadcast that onStart registers for.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName only accepts the three RingtoneManager types, and every
                        // caller in this class passes one of them.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * The index is set on the local playlist first. Only when the adapter has an item there and
     * the service is bound does the playlist go to the service and a play intent with TRACK_INDEX
     * start it. If the activity is not yet bound, it binds with the same intent.
     */
    private void playTrack(int index) {
        // The selection is recorded even when the service is missing, so the list still shows the
        // chosen row.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updatePlaybackUi read the now-playing text from
            // the service again, because it only sets the title while that view is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * statusText is updated before the view lookup, so the saved state and the Stopped checks see
     * the latest text even when the title view is missing.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Starts a fresh expansion from the resource arrays. An empty playlist built with the saved
     * modes and this class as owner goes to the manager through its static setCurrentPlaylist. The
     * EXPAND intent then carries the array ids, the JSON file name and SAVE_AFTER_EXPANDING. The
     * refresh animation runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio305438_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same playlist id string as the resource-built playlist in onCreate.
        expander.playlistId = "Audio305438/playlist_788346_504518_305438";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.loadShuffleMode();
        expander.repeatMode = this.loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio305438_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305438_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305438_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305438_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305438_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305438_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * scrolls to the listIndex saved by saveListPosition, 0 when none was saved. On the first load
     * it may start track 0.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio305438));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.initialLoad && this.playlist != null && this.audioService != null) {
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused on a different
                // playlist. Example: a service paused on this same playlist, or playing any
                // playlist, is left alone here; onServiceConnected uses a different test for the
                // opposite order of events.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(0);
                }

                this.initialLoad = false;
            }
        }

    }

    /**
     * Reads REPEAT_MODE from the shared mode file, defaulting to OFF. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException. The playlist, service and
     * OFF fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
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
     * Same scheme as loadRepeatMode, with PLAYLIST_MODE and a default of SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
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
     * Saves the first fully visible row as listIndex, which refreshList scrolls back to.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * in an empty list, and that is stored as 0. The playback state name and current index are
     * written alongside when a playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * True whenever the service holds a playlist isSameAs this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) there is no per-app write-settings grant, so the answer is true.
     * From then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Forces the time text visible after stopping, because the last tick may have left it
     * invisible. Nothing happens while the time view has not been looked up.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks for a phone radio, not for a network connection. A missing
     * TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        // "phone" is the Context.TELEPHONY_SERVICE name.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows its progress view. Without a menu yet,
     * progressPending defers the start to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        } else {
            // the menu is not created yet; start once it is
            this.progressPending = true;
        }

    }

    /**
     * Clears progressPending too, so a menu created later does not restart an animation whose work
     * has already finished.
     */
    void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressPending = false;
    }

    /**
     * Used when playback stops, so the bar and elapsed time show 0 and 0:00.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on every call, because onStop clears it. The bar is enabled only
     * while the service holds this playlist. Its maximum is the track duration, the title is read
     * from the service only when no title view is cached, and the progress loop starts when the
     * service is playing. In any other case the bar is disabled.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(formatTimeFor(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    // A duration of -1 means unknown, and the total time then shows 0:00.
                    if (duration != -1) {
                        this.setTotalTime(formatTimeFor(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A fresh listener replaces the old one on each call. Only user drags count, and
                // they seek the service only while it holds this playlist; otherwise the drag just
                // moves the elapsed-time text.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio305438.this.audioService != null) {
                            if (Audio305438.this.isPlayingCurrentPlaylist()) {
                                Audio305438.this.audioService.seekTo(progress);
                            }

                            Audio305438.this.setCurrentTime(formatTimeFor(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Reached only when the service exists, because the branch above required it.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * The manager takes the playlist through its static setter and then gets a SAVE intent with
     * the file name. PlaylistManagerReceiver ignores the PLAYLIST_SAVED broadcast that may follow.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager.action.SAVE", null, this, Audio305438_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305438_playlist.json");
        Audio305438_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.loadShuffleMode());
        this.updateRepeatIndicator(this.loadRepeatMode());
    }

    /**
     * The adapter reports positions, and negative ones, such as RecyclerView.NO_POSITION (-1), are
     * dropped.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            this.playTrack(index);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Each entry carries the action in its group id and the track index in its item id, and
     * onContextItemSelected decodes both. Example: long-pressing row 7 and choosing share gives
     * group 4 and id 7. The info entry needs a real item, and the ringtone entry also needs a
     * phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio305438_activity_title);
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
        // Class names listed in the activity_000_classes array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes only from requestWriteSettings. If the grant is now present, the
     * pending action resumes through startStorageAction, which may still ask for storage
     * permission. If not, the pair is cleared. super runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.startStorageAction(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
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
     * Play hands this playlist to the service and sends a play intent with the playlist's current
     * index, or 0 without a playlist, and player type 0. Pause and stop send only the service
     * action. Previous and next go to the service when it holds this playlist; otherwise only the
     * local selection moves and the rows are redrawn.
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
                    this.startService(intent);
                    getEventName();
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode rather
                // than the playlist's field.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves to the next repeat mode: OFF to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, ALL_TRACKS back to OFF.
                switch (this.loadRepeatMode()) {
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * The group id selects the action and the item id is the track index, as set by
     * onCreateTrackContextMenu. An item id of -1 and unknown groups go to super. Every handled
     * group returns true, even when its own checks skip the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 pass through two grants in turn: write-settings first, through
                // requestWriteSettings and onActivityResult, then external storage through
                // startStorageAction.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.startStorageAction(1, itemId);
                        } else {
                            this.requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.startStorageAction(2, itemId);
                        } else {
                            this.requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.startStorageAction(3, itemId);
                        } else {
                            this.requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if (track != null) {
                                String description = this.describeTrack(track);
                                // An empty description falls back to the listening_to text built
                                // from ColorResolver's value for sourceId.
                                String text = description.length() == 0
                                        ? this.getString(R.string.listening_to, ColorResolver.resolve(this, this.sourceId))
                                        : description;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            track.type.isLiveStream();
                            this.pendingTrackItem = track;
                            // The lookup itself starts in onPrepareDialog for id 3, which reads
                            // pendingTrackItem.
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                // The third argument matches the AUTOPLAY extra of the intent
                                // fallback: true here and false in group 12. Without a bound cache
                                // service, the request goes to AudioCacheService as a
                                // started-service intent.
                                this.cacheService.downloadItem(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", track.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(track.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", track.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            this.cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service holds this playlist and the
                    // long-pressed row is its current track.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // For the current track the service also seeks to 0. In every case the
                        // cached size is set to 0 when the cache service is bound, and the rows
                        // are redrawn only if something was changed.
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
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(track.uri);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", track.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Sets up the screen in order: controls inflated from the stub, click listeners, the list,
     * saved-state restore, then the playlist load, the volume stream, ads and theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio305438_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // inflate returns the inflated root, and when it comes back null the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved only once, while it still holds -1.
        if (this.sourceId == -1) {
            this.sourceId = ColorResolver.resolve(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is being restored when a lookup was running or the info dialog was open.
            restoringTrackInfo = this.pendingTrackItem != null ? true : wasShowingTrackInfo;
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

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Only a start without saved state counts as the initial load that may auto-play.
        this.initialLoad = savedInstanceState == null;
        // When the manager is already loading, for example during a recreation, no second load is
        // sent and its broadcast fills the playlist later. Otherwise an expandable playlist is
        // requested from the saved JSON, and a plain one is built here from the resource arrays
        // and shown at once.
        if (!Audio305438_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305438_track_types, R.array.Audio305438_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // a saved playlist is reused for a day unless track info is being restored
                long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager.action.LOAD", null, this, Audio305438_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305438_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(intent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305438/playlist_788346_504518_305438";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio305438_track_files, R.array.Audio305438_track_titles, R.array.Audio305438_track_descriptions, R.array.Audio305438_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.loadShuffleMode();
                resourceExpander.repeatMode = this.loadRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            // With saved state, the expandable and refresh flags were already restored above.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305438_track_types, R.array.Audio305438_track_files);
            }

            if (Audio305438_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        // "window" is the Context.WINDOW_SERVICE name.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks for theme-derived colours until onToolbarSwatchReady supplies real ones.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
     * runs on every showDialog. Dialog 2 keeps its inflated view in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its rows. Dialog 3 is an indeterminate
     * progress dialog whose cancel aborts the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio305438.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio305438.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (Audio305438.this.trackInfoTask != null) {
                            Audio305438.this.trackInfoTask.cancel(true);
                            Audio305438.this.trackInfoTask = null;
                            Audio305438.this.pendingTrackItem = null;
                            // Removing it makes the next showDialog(3) build a fresh dialog.
                            Audio305438.this.removeDialog(3);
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
     * The share item is forced into the action bar when enabled and removed otherwise. The refresh
     * item stays only when needRefreshAction is set, and a deferred animation starts now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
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
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops the lookup and the blink timer so neither reaches this activity after it is gone, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before re-expanding, so refreshList can return to
                // it when the new playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // The three repeat items are handled only when a playlist exists; otherwise they go to
            // super.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The placeholder text for no track is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }

                // With no text from the service or the playlist, the share text names the activity
                // title.
                String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, this.getString(R.string.Audio305438_activity_title))
                        : shareText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle items report false, so super.onOptionsItemSelected still runs after the
            // mode is set.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields each time it is shown. Each of the artist, album,
     * year, shoutcast and description sections has a heading, a divider line and a text view, all
     * three shown when the field is non-empty and hidden otherwise. Dialog 3 starts the lookup
     * that fits the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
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
                            // Posted so the scroll runs after the new text is laid out. Example:
                            // after rotation it returns to the saved offset; for a fresh lookup
                            // the offset is 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio305438.this.trackInfoScrollY);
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
            final AudioItem track = this.pendingTrackItem;
            if (track != null) {
                // A live stream gets StreamTrackInfoTask unless its uri is the one in lastBadHtml,
                // and then the dialog opens at once with empty metadata.
                if (track.type.isLiveStream()) {
                    if (this.isNewBadHtml(track.uri)) {
                        this.pendingTrackItem = track;
                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new TrackCallbackAdapter(this, track));
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{track.uri});
                    } else {
                        this.showTrackInfo(track, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = track;
                    TrackInfoListener listener = new TrackInfoReadyListener(this, track);
                    if (track.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = assetTask;

                        try {
                            String fileName = track.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path joins the playlist folder and the item uri with a
                            // slash, unless the folder is null or empty. Example: folder "audio"
                            // and uri "a.mp3" give "audio/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog still opens with the
                            // item's own title and description and no metadata.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio305438.this.removeDialog(3);
                                        Audio305438.this.fillTrackInfo(track, null);
                                        Audio305438.this.trackInfoScrollY = 0;
                                        Audio305438.this.showingTrackInfo = true;
                                        Audio305438.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are not assets go to RemoteTrackInfoTask with their uri.
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[]{track.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no pending item, the dialog is removed through a posted step that runs
                // after the current showDialog call returns, and an error toast is shown.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio305438.this.removeDialog(3);
                        Toast.makeText(Audio305438.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    /**
     * Each time the menu opens, the shuffle and repeat submenu items matching the saved modes are
     * checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                int checkedId;
                switch (this.loadRepeatMode()) {
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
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
     * An empty result array, from an interrupted request, sets nothing.
     * The pending pair is cleared for every request code, including those passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the types that startStorageAction passed. The track index comes
        // from the pending pair that was set before the request.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The dialog's scroll offset is read from its live scroll
     * view only while the dialog is showing; otherwise the last stored trackInfoScrollY is not
     * saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with a START intent and player type 0 only when neither bound nor
     * already binding. Binds the cache service, registers receivers for playback, ringtone and
     * playlist-manager broadcasts, then refreshes the UI. onStop reverses each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
            this.cacheBound = true;
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            // The DEFAULT category matches the broadcasts the services send, which include that
            // category.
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
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It cancels the cache
     * sync, unbinds both services, unregisters the receivers and drops cached views so the next
     * onStart finds them again. Stopping the refresh animation also clears progressPending.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio305438_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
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

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls bar colour unchanged. The foreground goes to
        // applyThemeColors, where -1 means theme-derived colours.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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
     * Handles results from Audio305438_PlaylistManager. LOADED and EXPANDED adopt the manager's
     * playlist with the saved modes, reconcile it with the service and redraw; only LOADED saves
     * it again and updates playback UI. NOT_LOADED, meaning no usable saved copy, starts an
     * expansion. An ERROR with status ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced, so the test is against the previous
                // local playlist. Example: no service, or a service holding some other playlist,
                // keeps the new one from being pushed to it.
                if (Audio305438.this.audioService == null
                        || Audio305438.this.audioService.getPlaylist() != null && !Audio305438.this.audioService.getPlaylist().isSameAs(Audio305438.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio305438.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio305438.this.loadShuffleMode();
                Playlist loaded = Audio305438_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio305438.this.playlist = loaded;
                    Audio305438.this.playlist.repeatMode = repeatMode;
                    Audio305438.this.playlist.shuffleMode = shuffleMode;
                    Audio305438.this.syncServicePlaylist(Audio305438.this.playlist);
                    Audio305438.this.refreshList();
                    Audio305438.this.updateModeIndicators();
                    Audio305438.this.savePlaylist();
                    if (updateService) {
                        // updateService is true only when audioService was non-null, so this call
                        // cannot hit a null service.
                        Audio305438.this.audioService.setPlaylist(Audio305438.this.playlist);
                        Audio305438.this.audioService.startIndex = 0;
                    }

                    Audio305438.this.updatePlaybackUi();
                    if (Audio305438.this.audioService != null && Audio305438.this.isPlayingCurrentPlaylist()
                            && Audio305438.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio305438.this.startBlinking();
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio305438.this.expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio305438.this.audioService == null
                        || Audio305438.this.audioService.getPlaylist() != null && !Audio305438.this.audioService.getPlaylist().isSameAs(Audio305438.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio305438.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio305438.this.loadShuffleMode();
                Playlist expanded = Audio305438_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio305438.this.playlist = expanded;
                    Audio305438.this.playlist.repeatMode = repeatMode;
                    Audio305438.this.playlist.shuffleMode = shuffleMode;
                    Audio305438.this.syncServicePlaylist(Audio305438.this.playlist);
                    Audio305438.this.refreshList();
                    Audio305438.this.updateModeIndicators();
                    if (updateService) {
                        Audio305438.this.audioService.setPlaylist(Audio305438.this.playlist);
                        Audio305438.this.audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the animation always ends.
                Audio305438.this.stopRefreshAnimation();
            } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio305438.this.stopRefreshAnimation();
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
     * Service broadcasts are ignored unless the service holds this playlist. STATE_CHANGED updates
     * the title, buttons, blinking and seek bar for the new state and then redraws every row.
     * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
     * shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio305438.this.isPlayingCurrentPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (Audio305438.this.audioService != null) {
                                Audio305438.this.setTrackTitle(Audio305438.this.audioService.getNowPlayingText());
                            }

                            Audio305438.this.updatePlayPauseButtons(true);
                            Audio305438.this.stopBlinking();
                            if (Audio305438.this.seekBar != null) {
                                Audio305438.this.seekBar.setProgress(0);
                            }

                            Audio305438.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio305438.this.resetSeekBar();
                            Audio305438.this.updatePlayPauseButtons(false);
                            Audio305438.this.stopBlinking();
                            // A stop clears the title unless it already shows the no_track
                            // placeholder.
                            if (Audio305438.this.statusText != null && !Audio305438.this.statusText.equals(Audio305438.this.getString(R.string.no_track))) {
                                Audio305438.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio305438.this.updatePlaybackUi();
                            Audio305438.this.updatePlayPauseButtons(true);
                            Audio305438.this.stopBlinking();
                            break;
                        case Paused:
                            Audio305438.this.updatePlayPauseButtons(false);
                            Audio305438.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Audio305438.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio305438.this.seekBar != null) {
                        int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        Audio305438.this.seekBar.setProgress(position);
                        Audio305438.this.setCurrentTime(formatTimeFor(position));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. While the service is stopped, a
                    // real title is replaced with an empty string.
                    if (text != null && text.length() != 0) {
                        if (Audio305438.this.audioService != null && Audio305438.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio305438.this.statusText != null
                                && !Audio305438.this.statusText.equals(Audio305438.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio305438.this.getString(R.string.no_track);
                    }

                    Audio305438.this.setTrackTitle(text);
                } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)
                        && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio305438.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    /**
     * Reconciles cache entries with files on disk and with playback, off the UI thread. The
     * activity field has to be set before execute. For each track, a complete flag is cleared when
     * caching is off or the file is missing; with a service, queued downloads resume and play or
     * stream flags move to the track actually playing. It returns whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio305438 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean keepFiles = CachePreferences.isCacheEnabled();
                boolean autoResume = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service is not on this playlist, an empty item stands in for the
                    // current one, so no track counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;

                    // isCancelled is checked before each track, so a cancel from onStop stops the
                    // loop early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);
                            if (this.activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // Example: a complete entry with keepFiles false is cleared; with
                                // keepFiles true it is cleared only when fileExists finds no file.
                                if (cacheItem.complete && !(keepFiles && this.activity.fileExists(uri))) {
                                    this.activity.cacheService.setItemComplete(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (autoResume && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        this.activity.cacheService.downloadItem(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING, PLAYING or PAUSED from the service
                            // state, and changed is set even when the flag already had that value.
                            if (isCurrentPlaylist && isCurrentTrack) {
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
                    int size = this.activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.activity.cacheService.containsItem(uri) && this.activity.cacheService.getCacheItem(uri).complete
                                    && !(keepFiles && this.activity.fileExists(uri))) {
                                this.activity.cacheService.setItemComplete(uri, false);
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the task was not cancelled and something changed.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
