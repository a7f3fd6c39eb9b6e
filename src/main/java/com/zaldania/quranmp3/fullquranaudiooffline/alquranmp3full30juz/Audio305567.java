/*
 * Drives the audio playlist screen. It shows a list of tracks, binds to AudioService for playback
 * and to AudioCacheService for per-track download records, and copies the service's state into a
 * seek bar, time labels, play and pause buttons and shuffle and repeat indicators. The playlist is
 * either built straight from resource arrays or loaded and expanded by
 * Audio305567_PlaylistManager, whose results come back as broadcasts to PlaylistManagerReceiver;
 * each arriving playlist is reconciled with whatever the service already holds. Playback
 * broadcasts reach AudioServiceReceiver and are acted on only while isPlayingPlaylist holds, the
 * same test most controls use. Shuffle and repeat modes live in a shared preferences file and are
 * re-read on each toggle, and services and receivers are bound or registered in onStart and
 * released in onStop.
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

/**
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu callback, so list rows and transport controls reach the same playback methods.
 */
public class Audio305567 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean initialFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static ParentChecker helper = new ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set when playbackConnection connects and set to null only in onDestroy, so it can still hold
     * the service after a disconnect or after onStop unbinds.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds the result of bindService for the cache service; onStop and the cache connection's
     * disconnect callback reset it.
     */
    private boolean cacheBound;
    /**
     * Non-null only from cacheConnection's connect callback until a disconnect or onStop; the
     * download and delete context actions send intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog(2) and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog; saved across recreation and re-applied by a posted
     * scrollTo after the dialog has laid out its text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is waiting to be fetched or being fetched; onSaveInstanceState stores
     * it under GettingTrackInfo so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch; onDestroy and cancelling the progress dialog cancel it with interrupt.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose fetch brought back no metadata; onPrepareDialog shows
     * empty info for that uri instead of fetching again. Saved under LastBad7Html.
     */
    volatile String lastBad7Html;
    /**
     * Whether the track resources need expansion by the playlist manager; it selects loading
     * through the manager over building the list directly, and onStop saves the playlist only when
     * it is set.
     */
    private boolean playlistExpandable;
    /**
     * Set only when onCreate runs without saved state; whichever of refreshList and
     * onServiceConnected first sees both a playlist and a service may start track 0, then clears
     * it.
     */
    private boolean pendingRefresh;
    /**
     * Set by onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh item; its action view is expanded and collapsed as a progress
     * indicator. It is null until the menu is built, and stays null when the refresh item is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can show
     * it; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; its OK button and cancel clear it, and it is saved
     * so a recreated activity fills the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. onServiceConnected can replace it with the service's own
     * instance when both describe the same list, and the playlist receivers replace it with each
     * loaded or expanded list.
     */
    private Playlist playlist;
    private CacheLoader cacheCallback;
    /**
     * The control views are looked up on first use and kept; onStop clears seekBar and
     * trackTitleView so they are found again on the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id resolved once in onCreate through ColorResolver; -1 means not yet resolved. The
     * share context action hands it back to ColorResolver for fallback text.
     */
    int sourceLabelRes = -1;
    /**
     * -1 means no sound request is waiting. pendingTrackIndex holds the list position of the
     * track to use.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * applyThemeColors sets normalColor on every call, and accentColor whenever a color is passed
     * in or the toolbar theme supplies one.
     */
    private int accentColor = -536870913;
    private int normalColor = -536870913;
    /**
     * serviceBound follows the playback connection. bindRequested marks a bindService call whose
     * connection may not have arrived yet, so onStart does not bind twice and onStop still unbinds
     * before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context-menu sound and share actions, checked both when the menu is built
     * and when an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps or removes the share item in the options menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink: the next tick shows the elapsed time when true and hides it
     * when false.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it run
     * there and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotationIndex = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands the service over through serviceReference. Until this runs
            // audioService is null, and the play, pause and stop controls do nothing.
            Audio305567.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio305567.this.serviceBound = true;
            Audio305567.this.updateSeekBar();
            // A service that is already paused when the screen connects gets the blinking time at
            // once.
            if (Audio305567.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio305567.this.startBlinking();
            }

            // Reconciles the two playlists. When the service holds the same list, the screen takes
            // over the service's instance so rows and the current index follow playback; when the
            // service holds nothing, this screen's list is handed to it.
            if (Audio305567.this.playlist != null && Audio305567.this.audioService != null) {
                Playlist servicePlaylist = Audio305567.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio305567.this.playlist.isSameAs(servicePlaylist)) {
                        Audio305567.this.playlist = servicePlaylist;
                        // Every handover in this class sets startIndex to 0 and turns autoplay
                        // off.
                        Audio305567.this.audioService.startIndex = 0;
                        Audio305567.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio305567.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio305567.this.audioService.setPlaylist(Audio305567.this.playlist);
                    Audio305567.this.audioService.startIndex = 0;
                    Audio305567.this.audioService.setAutoPlay(false);
                }

                // pendingRefresh is true only on a launch without saved state. The first track
                // starts once the service is available, and clearing the flag stops a later rebind
                // from starting it again. As in refreshList, a service playing or paused on this same playlist
                // is left alone.
                if (Audio305567.this.pendingRefresh) {
                    if (Audio305567.this.audioService.isStopped() || !Audio305567.this.playlist.isSameAs(Audio305567.this.audioService.getPlaylist())) {
                        Audio305567.this.playTrackAt(0);
                    }
                    Audio305567.this.pendingRefresh = false;
                }
            }

            // The indicators are drawn from the persisted preferences, not from either playlist.
            Audio305567.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its reference until onDestroy.
            Audio305567.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio305567.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio305567.this.cacheBound = true;
            // Points the cache service at this screen's own cache file as soon as it connects.
            Audio305567.this.cacheService.switchCache("Audio305567_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio305567.this.cacheBound = false;
            // With the references gone, the download and delete context actions send intents to
            // AudioCacheService instead.
            Audio305567.this.cacheCallback = null;
            Audio305567.this.cacheService = null;
        }
    };
    /**
     * Runs while playback is paused, and each tick flips the elapsed time between shown and
     * hidden. INVISIBLE rather than GONE keeps the control row from shifting.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until the time view has been looked up.
            if (Audio305567.this.currentTimeView != null) {
                if (Audio305567.this.blinkOn) {
                    Audio305567.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio305567.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio305567.this.blinkOn = !Audio305567.this.blinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. It stops rescheduling itself once the
     * service is no longer playing or onStop has cleared seekBar, and updateSeekBar starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio305567.this.audioService != null) {
                if (Audio305567.this.seekBar != null) {
                    int pos = Audio305567.this.audioService.getPosition();
                    // -1 means the service reports no position; the bar is still given -1, which
                    // ProgressBar clamps to its minimum, and the label reads 0:00.
                    if (pos != -1) {
                        Audio305567.this.seekBar.setProgress(pos);
                        Audio305567.this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        Audio305567.this.seekBar.setProgress(pos);
                        Audio305567.this.setCurrentTimeText("0:00");
                    }

                    if (Audio305567.this.audioService.isPlaying()) {
                        Audio305567.this.seekBar.postDelayed(Audio305567.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one track: the title, then the non-empty ones of artist, album and
     * year in parentheses, then the uri for a cacheable item, all wrapped in the listening_to
     * string. With title Yasin, artist Reciter, year 2001 and no album, the text is Yasin
     * (Reciter, 2001); a cacheable item then gains a space and its uri. An item without a title
     * gives its uri alone, and a null item gives empty text inside the same string.
     */
    private String describeTrack(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    text = details + ")";
                }

                // Only a titled item gets the uri appended; the untitled branch already uses the
                // uri as its whole text.
                if (audioItem.isCacheable()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Stores the request so a permission result or the rationale dialog can resume it, then asks
     * for storage permission or sets the sound at once. The codes 1, 2 and 3 are also used as the
     * permission request codes, so onRequestPermissionsResult can tell which sound type was asked
     * for.
     */
    private void setTrackAsSound(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Copying the track out needs write access to external storage.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes up only after an earlier refusal. The positive button
            // asks again; the negative button or any other button drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whoClicked) {
                        switch (whoClicked) {
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio305567.this.pendingRequestCode = -1;
                            Audio305567.this.pendingTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio305567.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio305567.this.pendingRequestCode);
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio305567.this.pendingRequestCode = -1;
                        Audio305567.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is due, so the request goes straight to the system; the answer
                // arrives in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // The permission is already held: the sound is set now and the pending request is
            // cleared, since no callback will follow.
            switch (requestCode) {
            case 1:
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            // Any other code sets nothing, but the pending request is still cleared below.
            default:
                break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Fills the dialog fields from the item and its fetched metadata. TrackMetadata.empty() is
     * compared by reference, so only that instance, or null, counts as no metadata. A title
     * Station with the song title Song becomes Station, two line breaks, then Song. Artist, album
     * and year are set to empty strings here, so onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata trackInfo) {
        if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + separator + separator + trackInfo.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }

            // A status of 0 reads as offline and any other value as online; each listener figure
            // and the bitrate go on their own line.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(trackInfo.status != 0
                            ? this.getString(R.string.metadata_status_online)
                            : this.getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, trackInfo.bitrate)).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the task and the pending item at once, then posts the dialog swap to the handler so
     * the progress dialog is removed and the info dialog shown on the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog(3) discards the progress dialog so the next fetch builds a
                    // fresh one; the scroll starts at the top for new content.
                    Audio305567.this.removeDialog(3);
                    Audio305567.this.fillTrackInfo(audioItem, trackInfo);
                    Audio305567.this.trackInfoScrollY = 0;
                    Audio305567.this.showingTrackInfo = true;
                    Audio305567.this.showDialog(2);
                    // A null or empty result for a uri not yet remembered is recorded, so the next
                    // info request for that live stream skips the fetch.
                    if ((trackInfo == null || trackInfo == TrackMetadata.empty()) && Audio305567.this.isNewBadHtml(audioItem.uri)) {
                        Audio305567.this.lastBad7Html = audioItem.uri;
                    }
                }
            });
        }

    }

    /**
     * Tints the shuffle button: accent color for SHUFFLE and the normal color otherwise. SHUFFLE
     * keeps the current drawable and changes only the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
            case SEQUENTIAL:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }

    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, reshuffling when
     * SHUFFLE is chosen, then redraws the indicator and stores the mode by name under
     * PLAYLIST_MODE. loadShuffleMode reads that name back with valueOf, so the stored text must
     * stay an enum constant name. commit returns only after the write, so a following
     * loadShuffleMode sees the new value.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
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
            // The shuffle is skipped when the service's list already has the activity's order,
            // which the block above already shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences shPref = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (shPref != null) {
            SharedPreferences.Editor backend = shPref.edit();
            if (backend != null) {
                backend.putString("PLAYLIST_MODE", mode.name());
                backend.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; every other mode restores the plain repeat
     * drawable. ONE_TRACK and ALL_TRACKS use the accent tint, OFF and the default the normal tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }

    }

    /**
     * Sets the mode on the service and on this playlist, redraws the indicator, then stores the
     * name under REPEAT_MODE for loadRepeatMode. A toast shows only for a non-empty message; the
     * options-menu path passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences shPref = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (shPref != null) {
            SharedPreferences.Editor backend = shPref.edit();
            if (backend != null) {
                backend.putString("REPEAT_MODE", repeatMode.name());
                backend.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; back or a touch
     * outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener positiveLstn, DialogInterface.OnCancelListener cancelLstn) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, positiveLstn).setNegativeButton(android.R.string.cancel, positiveLstn).setOnCancelListener(cancelLstn).create().show();
    }

    /**
     * Pause shows only while the service plays this screen's playlist, so a different list playing
     * in the service still shows play here. The two buttons are always in opposite visibility.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isPlayingPlaylist();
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

    // True when the cached copy of the given item exists on disk.
    private boolean hasCachedFile(String url) {
        // Needs a bound cache service to map the url to a file path; without one, or for a null or
        // empty url, it reports no file.
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    private boolean isNewBadHtml(String html) {
        // A null uri is never new; any other value not equal to the last remembered uri counts as
        // new, so a stream is skipped only while it is the most recent one without metadata.
        return html != null && !html.equals(this.lastBad7Html);
    }

    /**
     * Asks before sending the user to the system screen for modifying settings. The positive
     * button opens it with request code 50, and onActivityResult resumes setTrackAsSound from the
     * pending fields if the permission now holds. The negative button, any other button or a
     * cancel drops the pending request.
     */
    private void requestWriteSettingsAndSet(int callingTask, int trackIndex) {
        this.pendingRequestCode = callingTask;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int whoClicked) {
                switch (whoClicked) {
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    Audio305567.this.pendingRequestCode = -1;
                    Audio305567.this.pendingTrackIndex = -1;
                    return;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package uri points that settings screen at this app's own entry.
                    intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                    Audio305567.this.startActivityForResult(intent, 50);
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio305567.this.pendingRequestCode = -1;
                Audio305567.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the service's playlist state over to a freshly loaded playlist.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens until the service is connected. When the service already holds a list
        // that does not match this screen's, the handover goes on only if that list is the same as
        // the loaded one, and the loaded copy then takes over the service's position.
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only while it still points at the item being
                    // played; otherwise the played item is looked up in the loaded list, first as
                    // an item and then by uri. If the service reports index 4 but the loaded list
                    // has that uri at 6, the current index becomes 6.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that was not found stays -1 and is ignored, leaving the loaded
                    // list's own current index.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied whenever the service had a list, so rows can show
                // playing or paused.
                loadedPlaylist.playbackState = this.audioService.getState();
            }

            // Reached both when the service had no list and after reconciliation; only the early
            // return above keeps the service's list.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the last one rather than creating
     * another.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(toastMessage);
                this.toast.show();
            }
        }

    }

    /**
     * -1 means no color was given: the accent then comes from the toolbar theme's primary color,
     * or stays as it was if the theme attribute is missing. The normal color starts as the accent
     * and, with a toolbar theme, becomes the theme's secondary color derived from it. Transport
     * buttons, title and times take the accent; shuffle and repeat take the normal color.
     */
    private void applyThemeColors(int newThemeColor) {
        if (newThemeColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.accentColor = newThemeColor;
        }

        this.normalColor = this.accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.normalColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor);
        }

        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }

        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }

    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and for ringtones only, telephony. The first failure shows a long toast and stops. When all
     * pass, the item, the playlist folder and the RingtoneManager type go to SetRingtoneService,
     * whose outcome comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem songItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    songItem = this.playlist.getItem(trackIndex);
                } else {
                    songItem = null;
                }

                if (songItem != null) {
                    if (songItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", songItem);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTimeText(String totalTimeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTimeText);
        }

    }

    /**
     * Moves the playlist's current index, then has the service play that row through a play intent
     * that carries TRACK_INDEX.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Nothing plays unless the adapter has a row at this position and a service reference
        // exists; the current index has moved either way.
        if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes updateSeekBar load the title from the service
            // again.
            this.trackTitleView = null;
            // audioService can be set while unbound after a disconnect; binding with the same play
            // intent restores the connection, and onServiceConnected then refreshes the bar.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    private void setCurrentTimeText(String currentTimeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeText);
        }

    }

    private static String eventName() {
        // Always gives audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Throws IllegalArgumentException for anything but the three RingtoneManager types; every
     * caller in this class passes one of them.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return this.getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return this.getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return this.getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Also records the text in statusText, which is saved across recreation and compared with
     * no_track when playback stops.
     */
    private void setTrackTitle(String newTitle) {
        this.statusText = newTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(newTitle);
        }

    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it as Audio305567_playlist.json, with the persisted shuffle and repeat modes.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305567.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio305567_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio305567/playlist_788346_504518_305567";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.loadShuffleMode();
        builder.repeatMode = this.loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The descriptor goes into the manager's static slot before the EXPAND intent is sent.
        Audio305567_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305567_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305567_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305567_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305567_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305567_playlist.json");
        // The EXPANDED branch of PlaylistManagerReceiver does not call savePlaylist, unlike the
        // LOADED branch.
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Progress shows in the refresh item until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // hides it.
        this.showRefreshAction();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls back to the saved row.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio305567));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences is this activity's private file, separate from the shared file
            // holding shuffle and repeat; savePosition writes listIndex.
            SharedPreferences shPref = this.getPreferences(MODE_PRIVATE);
            if (shPref != null) {
                int listIndex = shPref.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // Starts track 0 when the service is stopped, or paused on another list; a service
            // still playing anything is left alone. The flag is cleared either way, so this runs
            // at most once.
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean isServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                    this.playTrackAt(0);
                }

                this.pendingRefresh = false;
            }
        }

    }

    /**
     * Reads the stored mode, defaulting to OFF when none is stored. valueOf throws
     * IllegalArgumentException if the stored text is not a constant name. The playlist and service
     * fallbacks apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences shPref = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (shPref != null) {
            repeatMode = Playlist.RepeatMode.valueOf(shPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same scheme as loadRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences shPref = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        if (shPref != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(shPref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row so refreshList can scroll back to it, along with the
     * playlist's playback state and current index.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example when one tall row fills the screen;
            // the list then reopens at the top.
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences shPref = this.getPreferences(MODE_PRIVATE);
            if (shPref != null) {
                SharedPreferences.Editor backend = shPref.edit();
                if (backend != null) {
                    backend.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        backend.putString("playerState", this.playlist.playbackState.name());
                        backend.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    backend.commit();
                }
            }
        }

    }

    private boolean isPlayingPlaylist() {
        // The gate for acting on service events and state: true only when a service reference
        // exists and holds the same list as this screen.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M writing system settings needs no runtime grant, so it reports true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void stopBlinking() {
        // The timer may stop during a hidden phase, so the time is made visible again.
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null TelephonyManager counts as telephony present.
     */
    private boolean hasTelephony() {
        // Phone type NONE means no telephony; ringtone items then stay out of the context menu and
        // setAsRingtone refuses TYPE_RINGTONE.
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as progress, or records the request for
     * onCreateOptionsMenu when the menu is not built yet.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }

    }

    /**
     * Also clears progressWhenReady, so a later menu build does not show the progress again.
     */
    void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Puts the bar at 0 and the elapsed label at 0:00.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    private void updateSeekBar() {
        // Looked up on every call, since onStop clears it.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The bar is live only while the service plays this screen's list; otherwise it is
            // disabled and its values are left as they were.
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The max is the track duration, so progress values and seek positions share
                    // the units of getPosition.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is loaded only when the cached title view is null, which
                    // playTrackAt and onStop arrange.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int pos = this.audioService.getPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    // The poller starts only while playing; preparing or paused playback leaves it
                    // idle until a later call.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is set on every call. Only user drags seek, and only while this
                // list is the one playing; the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio305567.this.audioService != null) {
                            if (Audio305567.this.isPlayingPlaylist()) {
                                Audio305567.this.audioService.seekTo(progress);
                            }

                            Audio305567.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Puts the current playlist in the manager's static slot and asks it to write
     * Audio305567_playlist.json; the result comes back as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305567.PlaylistManager.action.SAVE", null, this, Audio305567_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305567_playlist.json");
        Audio305567_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    private void updateModeIndicators() {
        // Both indicators come from the persisted preferences.
        this.updateShuffleIndicator(this.loadShuffleMode());
        this.updateRepeatIndicator(this.loadRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
            eventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Each action's group id tells onContextItemSelected what to do, and its item id carries the
     * row position: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info. The track-info
     * item is added only when the row has an item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem selectedItem = this.playlist.getItem(position);
            if (selectedItem != null) {
                contextMenu.setHeaderTitle(selectedItem.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item needs telephony as well as its switch.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio305567_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings screen opened by requestWriteSettingsAndSet. If the permission
        // now holds and both pending values are set, the sound request resumes and may still ask
        // for storage permission; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setTrackAsSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the list to the service and starts it at the playlist's current index, or
            // 0 without a playlist; unlike playTrackAt it leaves autoplay as it is.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    eventName();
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
                // With this list playing, previous and next go through the service; otherwise only
                // the playlist's current index moves and the list redraws to show it, without
                // starting sound.
                if (this.isPlayingPlaylist()) {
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
                if (this.isPlayingPlaylist()) {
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
                // The toggle reads the persisted mode, not the playlist's field, so it follows
                // what the indicator shows.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem contextItem) {
        // The item id is the list position set in onCreateTrackContextMenu. -1 means the item did not
        // come from a track row, so the superclass handles it.
        int position = contextItem.getItemId();
        boolean handled;
        if (position != -1) {
            // Groups 1 to 3 set a sound: with the write-settings permission they go straight to
            // setTrackAsSound, otherwise the settings screen is offered first.
            switch (contextItem.getGroupId()) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setTrackAsSound(1, position);
                        break;
                    }
                    this.requestWriteSettingsAndSet(1, position);
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setTrackAsSound(2, position);
                        break;
                    }
                    this.requestWriteSettingsAndSet(2, position);
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setTrackAsSound(3, position);
                        break;
                    }
                    this.requestWriteSettingsAndSet(3, position);
                }
                break;
            // Share uses describeTrack; if that text is empty, the listening_to string wraps text
            // resolved from sourceLabelRes.
            case 4:
                if (this.shareEnabled) {
                    Intent intent;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String description = this.describeTrack(audioItem);
                            String shareText = description.length() == 0
                                    ? this.getString(R.string.listening_to, ColorResolver.resolve(this, this.sourceLabelRes))
                                    : description;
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
                        this.startActivity(intent);
                    }
                }
                break;
            // Opens progress dialog 3; onPrepareDialog then starts the fetch for pendingTrackItem.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingTrackItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Groups 11 and 12 download a cacheable item that is not a live stream, through the
            // bound cache service when there is one and through a DOWNLOAD intent otherwise; 11
            // asks for autoplay and 12 does not.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadItem(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }

                        eventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadItem(audioItem.uri, false, false);
                            break;
                        }

                        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row through playTrackAt.
            case 14:
                this.playTrackAt(position);
                eventName();
                this.getActivityTitleForAnalytics();
                break;
            case 15:
                this.playTrackAt(position);
                eventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row playing in this list, so the same action on
            // another row changes nothing.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Group 18 rewinds: for the playing row the service seeks to 0, and whenever the cache
            // service is bound the item's cached size is reset to 0. The list redraws only when
            // one of these happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean updated;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(position), 0);
                        }

                        updated = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getUri(position), 0);
                        updated = true;
                    } else {
                        updated = false;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes through the bound cache service or a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(audioItem.uri);
                            break;
                        }

                        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                    }
                }
                break;
            // Unknown groups return the superclass answer at once, skipping the handled flag.
            default:
                return super.onContextItemSelected(contextItem);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(contextItem);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio305567_activity_title);
        // The control layout is inflated into the stub; if inflation gives nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every transport and mode button routes to onClick; missing buttons are skipped.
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

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Later code reads recyclerView's adapter without a null check, so the layout must contain
        // this view.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.sourceLabelRes == -1) {
            this.sourceLabelRes = ColorResolver.resolve(this);
        }

        boolean gettingTrackInfo;
        // Restores the dialog, pending fetch, refresh and title state written by
        // onSaveInstanceState; the keys must match there.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending fetch or an open info dialog counts as track info in use, which
            // shortens the load age below.
            gettingTrackInfo = this.pendingTrackItem != null || this.showingTrackInfo;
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

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // Only a fresh launch may start the first track by itself.
        this.pendingRefresh = savedInstanceState == null;
        // When the manager is not already loading, an expandable playlist is requested from it,
        // and any other playlist is built from the resource arrays right here and shown at once.
        if (!Audio305567_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305567_track_types, R.array.Audio305567_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // While track info is shown or being fetched, 0 is passed instead.
                long maxAge = !this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305567.PlaylistManager.action.LOAD", null, this, Audio305567_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305567_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(intent);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio305567/playlist_788346_504518_305567";
                // The four arrays supply files, titles, descriptions and track types in that
                // order, the same ids expandPlaylist sends.
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio305567_track_files, R.array.Audio305567_track_titles, R.array.Audio305567_track_descriptions, R.array.Audio305567_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = this.loadShuffleMode();
                trackBuilder.repeatMode = this.loadRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshList();
            }
        } else {
            // The manager is already loading, so a fresh launch only recomputes whether the list
            // is expandable and a recreated one keeps its restored flags; the playlist arrives
            // later through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305567_track_types, R.array.Audio305567_track_files);
            }

            // If an expansion is running, the refresh item shows progress again.
            if (Audio305567_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The volume keys change playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotationIndex = display.getRotation();
        }

        // Colors start from the toolbar theme; onToolbarSwatchReady may replace them later.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        // Dialog 2 shows the track info; its content view is kept in trackInfoView for
        // onPrepareDialog to fill. OK and cancel clear showingTrackInfo, so a recreated activity
        // does not refill it.
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int whoClicked) {
                    Audio305567.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Audio305567.this.showingTrackInfo = false;
                }
            }).create();
            break;
        // Dialog 3 is the indeterminate wait while info is fetched. Cancelling it with a task
        // running cancels the task with interrupt and removes the dialog, so the next request
        // builds and prepares a fresh one.
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (Audio305567.this.trackInfoTask != null) {
                        Audio305567.this.trackInfoTask.cancel(true);
                        Audio305567.this.trackInfoTask = null;
                        Audio305567.this.pendingTrackItem = null;
                        Audio305567.this.removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share item always shows as an action with its icon; otherwise
        // it is removed.
        if (this.shareMenuEnabled) {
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

        // The refresh item is kept only when needRefreshAction is set, and a progress request made
        // before the menu existed is applied now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running fetch is cancelled and the pending item dropped, and the blink timer stops.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        if (this.blinkTask != null) {
            this.blinkTask.stop();
        }
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem selectedItem) {
        boolean handled;
        switch (selectedItem.getItemId()) {
        // This item only shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Refresh stores the scroll position first; once the expanded list arrives, refreshList
        // scrolls back to it.
        case R.id.refresh:
            this.savePosition();
            this.expandPlaylist();
            eventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
        // The repeat items need a playlist; without one they go on to the superclass.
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
        // Share prefers the service's now-playing text, skipping the no_track placeholder, plus
        // the uri of a cacheable current item; without a track in the service it describes the
        // playlist's current item.
        case R.id.share:
            String text = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
                String title = this.audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                    text = this.getString(R.string.listening_to, title);
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.isCacheable()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + currentItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                text = this.describeTrack(this.playlist.getCurrentItem());
            }

            // Empty text falls back to the activity title.
            String shareText = text.length() == 0
                    ? this.getString(R.string.listening_to, this.getString(R.string.Audio305567_activity_title))
                    : text;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(intent);
            handled = true;
            break;
        // Shuffle items leave handled false, so the superclass also receives them.
        case R.id.shuffle_mode_off:
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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

        return handled || super.onOptionsItemSelected(selectedItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is stored each time the screen leaves the foreground.
        this.savePosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the trackInfo fields only while showingTrackInfo is set. Each
        // section's heading, divider and text are shown together when its text is non-empty and
        // hidden together otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until the view has been laid out with the
                            // new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio305567.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem; with nothing pending, a failure
            // runnable is posted instead.
            AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                // Live streams are fetched with StreamTrackInfoTask unless this uri is the last
                // one without metadata, in which case empty info is shown at once.
                if (trackItem.type.isLiveStream()) {
                    if (this.isNewBadHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        Audio305567TrackCallback callback = new Audio305567TrackCallback(this, trackItem);
                        StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    } else {
                        this.showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    // Other items use AssetTrackInfoTask on a file descriptor for bundled assets
                    // and RemoteTrackInfoTask on the uri otherwise.
                    this.pendingTrackItem = trackItem;
                    TrackInfoListener callback = new Audio305567TrackInfoListener(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        this.trackInfoTask = task;
                        try {
                            String url = trackItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths resolve under the playlist folder: folder "audio" and
                            // url "a.mp3" give "audio/a.mp3". An empty folder, or a playlist still
                            // loading after a rotation, uses the url as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When openFd fails, for example on a missing asset, the fetch is
                            // cleared and a runnable for this item is posted instead.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio305567ShowTrackInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Audio305567TrackInfoFailureRunnable(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat radio items from the persisted modes each time the menu is
        // prepared.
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
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                int itemId;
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
                // An unrecognised mode checks the OFF item.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 come from setTrackAsSound and map to sound types 1, 2 and 4.
        // pendingTrackIndex holds the track position. An empty result array counts as refused.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending values are cleared after any result, including codes passed to the
        // superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // AdManager.refresh runs on restart only for an expandable playlist.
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
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The keys written here match those onCreate reads back.
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the open dialog; with the dialog closed no scroll is saved and
        // onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is refreshed from preferences on every start.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // bindRequested stops a second bind while the first connection is still on its way.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!this.cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // start.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered at most once per start and unregistered in onStop; the null
        // checks keep a second start from registering it twice.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305567.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305567.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305567.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Refreshes the bar from the current service reference; onServiceConnected refreshes it
        // again once connected.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving.
        if (this.playlistExpandable && !Audio305567_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding also happens when only a bind request is pending, so a connection arriving
        // later is not left bound.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }

        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again and updateSeekBar
        // reloads the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bgcolor, int vibrantColor) {
        // -1 means no background color and leaves the controls as they are; the vibrant color goes
        // to applyThemeColors, where -1 falls back to the theme.
        if (bgcolor != -1) {
            this.toolbarColor = bgcolor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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
     * Receives the manager's results: a loaded or expanded list replaces this screen's, a list
     * that could not be loaded triggers expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlayingCurrent = true;
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: false without a service or when the
                // service holds a different list, true when it holds none or the same one.
                if (Audio305567.this.audioService == null
                        || Audio305567.this.audioService.getPlaylist() != null && !Audio305567.this.audioService.getPlaylist().isSameAs(Audio305567.this.playlist)) {
                    isPlayingCurrent = false;
                }

                // The persisted modes override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = Audio305567.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio305567.this.loadShuffleMode();
                Playlist loadedPlaylist = Audio305567_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio305567.this.playlist = loadedPlaylist;
                    Audio305567.this.playlist.repeatMode = repeatMode;
                    Audio305567.this.playlist.shuffleMode = shuffleMode;
                    Audio305567.this.syncServicePlaylist(Audio305567.this.playlist);
                    Audio305567.this.refreshList();
                    Audio305567.this.updateModeIndicators();
                    // The loaded list is written back through the manager.
                    Audio305567.this.savePlaylist();
                    // Only a service already on this list, or on none, is given the new instance.
                    if (isPlayingCurrent) {
                        Audio305567.this.audioService.setPlaylist(Audio305567.this.playlist);
                        Audio305567.this.audioService.startIndex = 0;
                    }

                    Audio305567.this.updateSeekBar();
                    if (Audio305567.this.audioService != null && Audio305567.this.isPlayingPlaylist()
                            && Audio305567.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio305567.this.startBlinking();
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expansion.
                Audio305567.this.expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio305567.this.audioService == null
                        || Audio305567.this.audioService.getPlaylist() != null && !Audio305567.this.audioService.getPlaylist().isSameAs(Audio305567.this.playlist)) {
                    isPlayingCurrent = false;
                }

                Playlist.RepeatMode repeatMode = Audio305567.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio305567.this.loadShuffleMode();
                Playlist loadedPlaylist = Audio305567_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio305567.this.playlist = loadedPlaylist;
                    Audio305567.this.playlist.repeatMode = repeatMode;
                    Audio305567.this.playlist.shuffleMode = shuffleMode;
                    Audio305567.this.syncServicePlaylist(Audio305567.this.playlist);
                    Audio305567.this.refreshList();
                    Audio305567.this.updateModeIndicators();
                    if (isPlayingCurrent) {
                        Audio305567.this.audioService.setPlaylist(Audio305567.this.playlist);
                        Audio305567.this.audioService.startIndex = 0;
                    }
                }

                // The progress is hidden even when the manager returned no playlist.
                Audio305567.this.hideRefreshAction();
            } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305567.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on an unknown status text; only ERROR_EXPANDING acts, by hiding
                // the progress.
                String statusRaw = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (statusRaw != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusRaw);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio305567.this.hideRefreshAction();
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
     * Copies AudioService broadcasts into the controls. Every broadcast is ignored unless the
     * service is playing this screen's playlist, so events for another list never change this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio305567.this.isPlayingPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or not a constant name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button and rewinds the bar
                        // to 0.
                        case Preparing:
                            if (Audio305567.this.audioService != null) {
                                Audio305567.this.setTrackTitle(Audio305567.this.audioService.getNowPlayingText());
                            }

                            Audio305567.this.updatePlayPauseButtons(true);
                            Audio305567.this.stopBlinking();
                            if (Audio305567.this.seekBar != null) {
                                Audio305567.this.seekBar.setProgress(0);
                            }

                            Audio305567.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped clears the title unless it already reads no_track.
                        case Stopped:
                            Audio305567.this.resetSeekBar();
                            Audio305567.this.updatePlayPauseButtons(false);
                            Audio305567.this.stopBlinking();
                            if (Audio305567.this.statusText != null
                                    && !Audio305567.this.statusText.equals(Audio305567.this.getString(R.string.no_track))) {
                                Audio305567.this.setTrackTitle("");
                            }
                            break;
                        // Playing goes through updateSeekBar, which restarts the once-a-second
                        // poller.
                        case Playing:
                            Audio305567.this.updateSeekBar();
                            Audio305567.this.updatePlayPauseButtons(true);
                            Audio305567.this.stopBlinking();
                            break;
                        // Paused starts the blinking time.
                        case Paused:
                            Audio305567.this.updatePlayPauseButtons(false);
                            Audio305567.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    // The list redraws after any state change so the row indicators follow
                    // playback.
                    RecyclerView.Adapter adapter = Audio305567.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio305567.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        Audio305567.this.seekBar.setProgress(seekPosition);
                        Audio305567.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String statusText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text arriving while the service is
                    // stopped is blanked, unless the title already reads no_track.
                    if (statusText != null && statusText.length() != 0) {
                        if (Audio305567.this.audioService != null && Audio305567.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio305567.this.statusText != null
                                && !Audio305567.this.statusText.equals(Audio305567.this.getString(R.string.no_track))) {
                            statusText = "";
                        }
                    } else {
                        statusText = Audio305567.this.getString(R.string.no_track);
                    }

                    Audio305567.this.setTrackTitle(statusText);
                } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)
                        && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with their message when one is given.
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio305567.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache records with this playlist on a worker thread and reports whether
     * anything changed; onPostExecute then redraws the list on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio305567 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean dataWasUpdated;
            // Without a playlist or a bound cache service there is nothing to reconcile.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean isAutoDeleteEnabled = CachePreferences.isCacheEnabled();
                boolean isAutoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = this.activity.playlist.size();
                    dataWasUpdated = false;

                    // The loop checks isCancelled before each item, so a cancel in onStop ends it
                    // early.
                    for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSameTrack = item.isSameAs(currentItem);
                            if (this.activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                // A record marked complete is reset to incomplete unless
                                // CachePreferences.isCacheEnabled is on and its file exists on
                                // disk.
                                if (cacheItem.complete && !(isAutoDeleteEnabled && this.activity.hasCachedFile(url))) {
                                    this.activity.cacheService.setItemComplete(url, false);
                                    dataWasUpdated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when auto-download is on; a
                                // record left PLAYING or STREAMING for a track that is not the
                                // current one goes back to STOPPED.
                                if (isAutoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isSameTrack)) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    dataWasUpdated = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, by isStreaming, and PAUSED while paused.
                            if (isCurrentPlaylist && isSameTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        dataWasUpdated = true;
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        dataWasUpdated = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    dataWasUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the completeness check runs.
                    int playlistSize = this.activity.playlist.size();
                    dataWasUpdated = false;

                    for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.cacheService.containsItem(url) && this.activity.cacheService.getCacheItem(url).complete
                                    && !(isAutoDeleteEnabled && this.activity.hasCachedFile(url))) {
                                this.activity.cacheService.setItemComplete(url, false);
                                dataWasUpdated = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }

                dataWasUpdated = false;
            }

            return new Boolean(dataWasUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean dataWasUpdated) {
            // A cancelled run, or one with no changes, leaves the list as it is.
            if (!this.isCancelled() && dataWasUpdated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
