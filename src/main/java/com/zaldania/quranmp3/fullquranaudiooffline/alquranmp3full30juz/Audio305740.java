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
import android.support.v4.view.MenuItemCompat;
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
 * Activity for one playlist screen. It listens to its own transport buttons through onClick, and
 * to row taps and per-row context menus through the two PlaylistAdapter callbacks, which it passes
 * to the adapter as this. The layout comes from the setContentView override at the bottom, and the
 * toolbar colours arrive later through onToolbarSwatchReady.
 */
public class Audio305740 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Intent extra keys read by AudioService. Every intent here sets the player type to 0.
     * PACKAGE_NAME + ".extra.TRACK_INDEX", used in playTrackAt, builds exactly the same string as
     * TRACK_INDEX_TAG, so both paths fill the same extra.
     */
    private static final String PLAYER_TYPE_TAG = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE";
    private static final String TRACK_INDEX_TAG = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX";
    private static final String PACKAGE_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz";
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It must
     * differ from the storage permission codes 1 to 3, which go through requestPermissions and
     * come back in onRequestPermissionsResult instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Sent as true with every EXPAND request from expandPlaylist.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static and shared by every instance of this activity. Its only use here is the reachability
     * check in isParentReachable.
     */
    private static ParentChecker sharedState = new ParentChecker();
    private static boolean enabled = true;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate fills it from ColorResolver.resolve only while it is
     * still -1, and the share fallback in onContextItemSelected passes it back to ColorResolver.
     */
    int themeIndex = -1;
    /**
     * -1 means no permission flow is pending. pendingTrackIndex holds the track index the pending
     * action applies to.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    // Blinks the current time label while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The flag is read before it is flipped. The first tick, starting from false,
                // hides the label, the next shows it, and so on. This is why the stop paths below
                // also force the label back to VISIBLE.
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
     * Starts false, so blinking begins by hiding the label.
     */
    private boolean blinkVisible = false;
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Set only by onToolbarSwatchReady, and only when a real background colour arrives. It is then
     * painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Placeholder colours until applyToolbarTheme runs at the end of onCreate. activeColor marks
     * enabled controls and active modes, and inactiveColor marks the shuffle and repeat indicators
     * while their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true only once onServiceConnected has run. bindRequested is set as soon
     * as bindService is called, so onStart does not bind twice while a connection is pending.
     * onStop checks either flag because a requested binding must be unbound even if it never
     * connected.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs on each bind. It stores the service, then reconciles playlists: if the service
        // already holds a non-empty playlist that isSameAs ours, the activity adopts the service's
        // object so both share one current index and state. If the service holds nothing, it gets
        // our playlist. If it holds a different playlist, neither side is changed.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceObj) {
            ServiceBinder binder = (ServiceBinder) serviceObj;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Must follow the audioService assignment. updateSeekBar enables the bar and reads
            // duration and position only when a service is present and on this playlist.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused &&
                    blinkController != null) {
                blinkController.start();
            }
            if (playlist != null &&
                    audioService != null) {
                Playlist srvPlaylist = audioService.getPlaylist();
                if (srvPlaylist != null &&
                        srvPlaylist.size() != 0) {
                    // The service's instance replaces the local one and is also pushed into the
                    // adapter. Later index changes made by the service then show up directly in
                    // the list.
                    if (playlist.isSameAs(srvPlaylist)) {
                        playlist = srvPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(srvPlaylist);
                        }
                    }
                } else {
                    // With no usable playlist in the service, ours is handed over without
                    // autoplay, so nothing starts until a play request is sent.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // initialLoad is true only on a fresh start with no saved state, so track 0 is
                // started at most once. Clearing it here stops refreshPlaylistView from starting
                // it a second time.
                // As in refreshPlaylistView, a service playing or paused on this same playlist is left alone.
                if (initialLoad) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }
            // The indicators are redrawn from the saved preferences, not from the modes the
            // service's playlist carries.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy sets it
        // to null.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private int lastRotation = -1;
    /**
     * Created while the activity is being constructed, so posted runnables run on the main thread.
     * showTrackInfo and onPrepareDialog use it to touch dialogs and fields from there.
     */
    private final Handler handler = new Handler();
    /**
     * Seek bar refresher. Each run reads the position and posts itself again after 1000 ms, but
     * only while the service reports isPlaying. Once playback pauses or stops the loop ends, and
     * updateSeekBar is what posts it again when playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                // A position of -1 means the service has no position to report, and the label
                // shows 0:00.
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Set from the boolean bindService returns in onStart, and again when the connection arrives.
     * It guards both the second bind and the unbind in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceObj) {
            ServiceBinder binder = (ServiceBinder) serviceObj;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Every connection switches the shared cache service to this screen's own cache file
            // before any caching call is made through it.
            cacheService.switchCache("Audio305740_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
            pendingHolder = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioService audioService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheStateTask cacheTask;
    /**
     * Root of the track-info dialog's layout. It is inflated in onCreateDialog(2), filled in
     * onPrepareDialog, and read in onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Feature switches, all on. Each one decides whether its entry is added in
     * onCreateTrackContextMenu, and it is checked again in onContextItemSelected before the action
     * runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Contents of the track-info dialog. They are filled by showTrackInfo or the tag listener in
     * onPrepareDialog, displayed by onPrepareDialog(2), and carried across recreation through
     * onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog is fetching. onContextItemSelected sets it before
     * showDialog(3), onPrepareDialog(3) reads it to start the fetch, and it is cleared when the
     * fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata lookup came back empty. isNewTrackHtml compares
     * against it, so asking again for that same stream shows the title-only dialog at once instead
     * of querying the stream a second time.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. It is cleared once the first-run decision
     * to start track 0 has been made, in either onServiceConnected or refreshPlaylistView.
     */
    private boolean initialLoad;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item. While it is null, showRefreshAction
     * records the request in startProgressWhenReady, and the menu creation replays it later.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Local playlist. It is replaced by the service's instance in onServiceConnected, and by the
     * manager's instance when a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives.
     */
    private Playlist playlist;
    private CacheLoader pendingHolder;

    /**
     * Routes every transport control by view id. Play, pause and stop are sent as intents to the
     * bound service's own actions and do nothing while no service is bound. Previous and next act
     * on the service only when it is on this playlist, and otherwise just move the local index.
     * The shuffle and repeat indicators cycle their saved mode.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();

        // Play hands the local playlist to the service first, then asks it to start at the
        // playlist's current index, or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // An explicit intent with no data URI, aimed at the service's own class, whose
                // action string comes from the service itself.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio305740.this, audioService.getClass());
                int trackId = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra(TRACK_INDEX_TAG, trackId);
                serviceIntent.putExtra(PLAYER_TYPE_TAG, 0);

                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio305740.this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio305740.this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist, it moves the track itself. Otherwise only the
            // local current index moves and the list is redrawn to show it, and the next Play
            // starts from that track because Play sends getCurrentIndex.
            if (this.isPlayingPlaylist()) {
                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(intent);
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
            // Mirror of the previous-track branch, passing MANUAL as the reason to the local
            // playlist.
            if (this.isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(serviceIntent);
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
            // Any mode other than SEQUENTIAL counts as on, so a click switches it to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each click advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
            // to OFF, showing the matching toast.
            Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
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

    /**
     * True only when a service is bound and the local playlist isSameAs the service's. It says
     * nothing about whether audio is actually sounding, so a paused or stopped service on this
     * playlist still gives true.
     */
    private boolean isPlayingPlaylist() {
        boolean verdict = false;
        if (this.audioService != null) {
            Playlist srvPlaylist = this.audioService.getPlaylist();
            if (this.playlist != null) {
                verdict = this.playlist.isSameAs(srvPlaylist);
            }
        }
        return verdict;
    }

    /**
     * Entry point for the set-as-sound flow. onContextItemSelected calls it when system settings
     * are already writable, and onActivityResult calls it after the settings screen grants that.
     * If storage access is already granted, the sound is set at once. Otherwise the request is
     * kept pending for onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Anything but PERMISSION_GRANTED means storage access must be
        // requested first, and the pending fields are kept so the result callback can resume the
        // action.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before, so an explanation dialog is
            // shown first, and the system prompt is raised only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Declining, or any other button, drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The system permission dialog reports back through
                                        // onRequestPermissionsResult, which reads pendingTrackIndex to
                                        // finish the action.
                                        ActivityCompat.requestPermissions(Audio305740.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }

                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation is needed, so the system prompt is raised directly. The answer
                // arrives in onRequestPermissionsResult under this same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
            // Returns with the pending fields still set, because the result callbacks read
            // pendingTrackIndex to know which track to use.
            return;
        } else {
            // trackIndex is the first argument of setAsRingtone; onContextItemSelected passes the menu
            // item id, which onCreateTrackContextMenu set to the index. Request code 3 becomes
            // ringtone type 4 because getRingtoneTypeName accepts only 1, 2 and 4 and throws for
            // any other value.
            switch (requestCode) {
                case 1:
                    this.setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.setAsRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds the share text for one item. A titled item gives the title followed by whichever of
     * artist, album and year are non-empty, comma-separated in brackets, then a space and the URI
     * when hasUrl is true. For example, title A, no artist, album B and year 2000 give "A (B,
     * 2000)". An untitled item uses just its URI. The result always goes through the listening_to
     * format, even when the inner text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The bracket is added only when at least one of the three parts exists, so a bare
                // title never ends in "()".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                // The URI is appended only for items that report a URL, separated by a single
                // space.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
            } else {
                // Untitled items fall back to their URI without the hasUrl check. When the URI is
                // empty too, the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        // The assembled text is passed as the single format argument of listening_to.
        return this.getString(R.string.listening_to, title);
    }

    /**
     * Completes a track-info request with stream metadata. It clears the task and pending item
     * right away, then on the main thread removes the progress dialog, fills the info fields, and
     * shows dialog 2. Artist, album and year are always blanked here. The title and the listener
     * statistics come from the metadata.
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 discards the managed progress dialog, so the next
                    // showDialog(3) creates a fresh one and runs onPrepareDialog again.
                    Audio305740.this.removeDialog(3);
                    // Both null and the shared empty instance, compared by reference, count as no
                    // metadata. The dialog then shows only the item title and description.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item title, separated by two
                        // platform line separators.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status;
                        // Any non-zero status counts as online.
                        if (metadata.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = status + newline + getString(
                                R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners) + newline + getString(
                                R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio305740.this.showDialog(2);
                    // Records a stream that returned nothing, so a repeat request for it skips the
                    // network lookup in onPrepareDialog(3).
                    if ((metadata == null || metadata == TrackMetadata.empty()) && Audio305740.this.isNewTrackHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }

    }

    /**
     * A null URI always gives false, so a live stream without a URI goes straight to the
     * title-only dialog.
     */
    private boolean isNewTrackHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Redraws the shuffle button for a mode. SEQUENTIAL and any other mode reset the drawable and
     * use the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only recolours the button and keeps whatever drawable it already has.
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, redraws the
     * indicator, saves the mode under PLAYLIST_MODE, and shows the toast if one is given. Menu
     * callers pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist srvPlaylist = null;
        if (this.audioService != null) {
            srvPlaylist = this.audioService.getPlaylist();
        }

        // The service's playlist is shuffled only when hasSameOrder says its order differs from
        // the local one, or when there is no local playlist, so the two lists are not shuffled
        // separately when they already match.
        if (srvPlaylist != null) {
            srvPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (this.playlist != null ? !srvPlaylist.hasSameOrder(this.playlist) : true)) {
                srvPlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        // This literal equals PACKAGE_NAME + ".AudioActivity", the file that getSavedShuffleMode
        // reads from.
        SharedPreferences prefs = this.getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the getSavedShuffleMode call in
                // onPrepareOptionsMenu sees the new value at once.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Redraws the repeat button for a mode. ONE_TRACK switches to the repeat-one drawable.
     * ALL_TRACKS and ONE_TRACK use the active colour, and OFF and any other mode use the inactive
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode is pushed to the service through its own setter rather than
     * onto its playlist. It is then stored on the local playlist and saved under REPEAT_MODE in
     * the same preferences file that getSavedRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getSharedPreferences(
                PACKAGE_NAME + ".AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside touch goes to the separate cancel listener, so callers can reset their pending
     * state on every dismissal path.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert = alert.setMessage(text).setPositiveButton(android.R.string.ok, clickListener);
        alert = alert.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        alert.create().show();
    }

    /**
     * The argument only allows the pause state. Pause shows, and Play hides, only when it is true
     * and the service is also on this playlist. For example, passing true while the service plays
     * another playlist still shows Play.
     */
    private void updatePlayPauseButtons(boolean updateButtons) {
        boolean isPlaying = updateButtons && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is created lazily and reused. Later messages replace its text and show it again
     * instead of creating a new toast each time.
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
     * Used on API 23 and later when system settings are not writable. After OK, the system
     * write-settings screen for this package opens, and onActivityResult resumes the flow with the
     * stored code and index. Cancel, any other button, or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse(
                                        "package:" + PACKAGE_NAME));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Starts a track by index. It sets the local current index, checks through the adapter that a
     * row exists, hands the playlist to the service, and sends a play intent carrying the index.
     * It binds if no binding exists yet. With no adapter item or no service nothing is sent,
     * although the local index has already moved.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The index must be a valid adapter position, because the item is taken from the adapter
        // rather than the playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra(PACKAGE_NAME + ".extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes the next updateSeekBar take the service's
            // now-playing text as the title again.
            this.trackTitleView = null;
            // The play intent is reused for the bind. Once connected, onServiceConnected refreshes
            // the seek bar. When already bound, that refresh happens here.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * The view is looked up once and cached. Later calls only set text.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Sets control colours. A colour of -1 takes the primary colour of the theme named by the
     * toolbar_theme attribute, and any other value is used as the active colour. The inactive
     * colour is then derived from the active one through that theme, or equals the active colour
     * when the attribute is missing.
     */
    private void applyToolbarTheme(int color) {
        int themeId;
        if (color == -1) {
            themeId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,
                        themeId));
            }
        } else {
            this.activeColor = color;
        }

        // This default makes inactive equal active when no toolbar theme resolves.
        this.inactiveColor = this.activeColor;
        themeId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this,
                    themeId), this.activeColor);
        }
        ImageView button = (ImageView) this.findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) this.findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        button = (ImageView) this.findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) this.findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are always painted inactive here. updateShuffleIndicator and
        // updateRepeatIndicator repaint them per mode when the service connects or the playlist
        // loads.
        button = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Asks SetRingtoneService to use a track as a system sound. The type is 1 for ringtone, 2 for
     * notification and 4 for alarm. It needs mounted external storage, a playlist, a valid index
     * and a track that is not a live stream. Every failure shows a toast naming the sound type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(
                                R.string.unable_to_set_live_stream,
                                this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (this.hasTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(PACKAGE_NAME + ".SetRingtoneService.AUDIO_ITEM", item);

                        intent.putExtra(PACKAGE_NAME + ".SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        intent.putExtra(PACKAGE_NAME + ".SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        // The item, the playlist folder and the type go in the intent. The result
                        // comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The current-time view is looked up once and cached. onStop does not clear this cache.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int type) {
        String ringtoneName = "";
        switch (type) {
            case 1:
                ringtoneName = this.getString(R.string.ringtone);
                break;
            case 2:
                ringtoneName = this.getString(R.string.notification_sound);
                break;
            case 4:
                ringtoneName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return ringtoneName;
    }

    /**
     * The text is kept in statusText as well as shown, so it can be saved in onSaveInstanceState.
     * The state receiver compares against it before blanking the title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the bundled track resources through the manager service. A
     * playlist with an id, saved modes and an owner, but no tracks added here, is handed over
     * through setCurrentPlaylist. The resource array ids, the file name and the save flag go in
     * the EXPAND intent. The refresh spinner stays up until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio305740_PlaylistManager.class);
        // Unlike the direct build in onCreate, addTracks is not called here. The track arrays
        // reach the manager only as resource ids in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio305740.this);
        expander.playlistId = "Audio305740/playlist_788346_504518_305740";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getSavedShuffleMode();
        expander.repeatMode = this.getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist finalPlaylist = expander.build();
        // Must come before startService, because the manager works on the playlist set through
        // this static setter.
        Audio305740_PlaylistManager.setCurrentPlaylist(finalPlaylist);

        expandIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305740_track_files);

        expandIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305740_track_titles);

        expandIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305740_track_descriptions);

        expandIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305740_track_types);

        expandIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305740_playlist.json");
        expandIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        this.startService(expandIntent);
        this.showRefreshAction();
    }

    /**
     * Shows the current playlist. It creates the adapter on first use and swaps the playlist
     * afterwards, then scrolls to the saved list position. On a fresh start it may also begin
     * playing track 0.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio305740));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // Reads listIndex, the first fully visible row saved by savePlaybackState, from this
            // activity's private preferences. The default is 0.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int savedIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(savedIndex);
                }
            }
            // Runs only when a service is connected. Otherwise initialLoad stays true, and
            // onServiceConnected makes the same decision once the binding arrives.
            if (this.initialLoad && this.playlist != null) {
                if (this.audioService != null) {
                    Playlist srvPlaylist = this.audioService.getPlaylist();
                    boolean playlistsMatch = this.playlist.isSameAs(srvPlaylist);
                    // A stopped service starts track 0. A paused service starts it only when
                    // paused on another playlist. A service playing anything is left alone.
                    if (this.audioService.isStopped()) {
                        this.playTrackAt(0);
                    } else if (this.audioService.isPaused() && !playlistsMatch) {
                        this.playTrackAt(0);
                    }
                    this.initialLoad = false;
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE, with OFF as the default. valueOf throws for a stored name that is not a
     * constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences(
                PACKAGE_NAME + ".AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        // These fallbacks run only when the preferences object itself is null. The default above
        // means a missing key never reaches them.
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
     * Same pattern for PLAYLIST_MODE, with SEQUENTIAL as the default and the same fallback order:
     * local playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences(
                PACKAGE_NAME + ".AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Saves the scroll position, plus the playlist's state name and current index when a playlist
     * exists, to this activity's private preferences. It needs a layout manager and does nothing
     * before onCreate has made one.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // -1 is returned when no row is fully visible, for example in an empty list, and it is
            // stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Below API 23 there is no runtime settings permission, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE
        // marks a device that cannot ring, so the ringtone option is hidden.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh item's expanded action view while the playlist expands. Before the menu
     * exists, the request is remembered and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item if it exists, and always clears any deferred request, so a
     * pending spinner is not shown after the work has ended.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Re-syncs the seek bar with the service. The view is looked up again on every call because
     * onStop nulls it. The bar is disabled unless the service is on this playlist. With a loaded
     * track it takes the service's duration, position and title, and it restarts the progress loop
     * while playing.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, which
                    // playTrackAt and onStop bring about by clearing it.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int seekPos = this.audioService.getPosition();
                    if (seekPos != -1) {
                        this.seekBar.setProgress(seekPos);
                        this.setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total time.
                    int totalTime = this.audioService.getDuration();
                    if (totalTime != -1) {
                        this.setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    // Restarts the 1 s progressUpdater, which stops rescheduling itself once
                    // playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each call. User drags seek the service only while it is
                // on this playlist, but the time label follows the drag in any case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar sb) {
                    }
                });
                // Passes isPlaying through, so the pause button shows only while the service
                // actually plays this playlist.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }

        }
    }

    /**
     * Asks the manager to write the local playlist to the same JSON file used by LOAD and EXPAND.
     * The playlist travels through the static setter, not the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager.action.SAVE", null, this,
                Audio305740_PlaylistManager.class);

        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305740_playlist.json");
        Audio305740_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands a freshly loaded playlist to the service, keeping the track the service is on.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            // If the service holds no playlist, the new one is handed over as is. Otherwise the
            // state is carried over, and when the service is on a different list that isSameAs the
            // new one, its current track is carried over too.
            Playlist streamingPlaylist = this.audioService.getPlaylist();
            if (streamingPlaylist != null) {
                Playlist.prepare();
                // When the service's list matches the old local one, no index mapping is done.
                // Only the playback state is copied below.
                if (!streamingPlaylist.matches(this.playlist)) {
                    // A service playing an unrelated playlist makes the method return without
                    // handing the new playlist over.
                    if (!streamingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = streamingPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item at that index is the
                    // item currently loaded. Otherwise the current item is looked up in the new
                    // playlist.
                    if (index == -1 || !AudioItem.areSame(streamingPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The current item is matched by indexOf first, then by URI, so an
                            // equal URI still finds the track when the item objects differ. For
                            // example, a URI found at position 5 gives index 5.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A lookup that failed leaves -1, which is not a valid index, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and a file exists at the
     * path the service reports for that URI.
     */
    private boolean hasCachedFile(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0
                && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Row tap callback. Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getEventName();
            this.getActivityTitleForAnalytics();

        }

    }

    /**
     * Builds a track's long-press menu. Every entry uses the track index as its item id and the
     * action number as its group id, so onContextItemSelected can recover both.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists. Otherwise the header falls back
                // to a generic title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices that can take calls, matching the telephony
            // check in setAsRingtone.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio305740_activity_title);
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
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio305740.sharedState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system settings screen does not carry a
        // useful result code, so the permission itself is checked again.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                // Resumes only when both pending values survived the trip to the settings screen.
                // Storage permission may still be asked for next.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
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

    /**
     * Carries out a context-menu action for a track. An item id of -1 is passed to the base class
     * unchanged. So is any unrecognised group, through the default branch, which returns without
     * setting handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int id = menuitem.getItemId();
        boolean handled;
        if (id != -1) {
            // The group id selects the action and the item id is the track index set in
            // onCreateTrackContextMenu. Groups 1 to 3 are ringtone, notification and alarm, 4 is share, 6
            // is track info, and 11 to 19 handle cache and playback.
            switch (menuitem.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // When settings are not writable, that permission is asked for first.
                        // Storage permission is then requested from onActivityResult with the same
                        // code and index.
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, id);
                        } else {
                            this.requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationSoundEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, id);
                        } else {
                            this.requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmSoundEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, id);
                        } else {
                            this.requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        // The share text comes from the selected track, not the one currently
                        // playing, and is sent as a plain-text SEND intent.
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(id);
                            if (item != null) {
                                String nowPlaying = this.buildNowPlayingText(item);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = this.getString(R.string.listening_to,
                                            ColorResolver.resolve(this, this.themeIndex));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Track info sets pendingItem before showDialog(3), because onPrepareDialog(3)
                // reads it to choose and start the right fetch task.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(id);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.pendingItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads the track with autoplay, either by calling the bound cache service or,
                // when unbound, by sending a DOWNLOAD intent. The third downloadItem argument
                // carries the same value the AUTOPLAY extra carries in the intent path.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(id);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(item.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as group 11 but without autoplay.
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(id);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(item.uri, false, false);
                                // This break leaves the switch straight after the direct call, so
                                // the intent below is sent only while the cache service is
                                // unbound.
                                break;
                            }
                            Intent downloadIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                    break;
                // Cancel works only through the bound cache service. When it is unbound nothing
                // happens.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item = this.playlist.getItem(id);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    this.playTrackAt(id);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrackAt(id);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the track the service is currently on within this
                // playlist. Any other row is ignored.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(id)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(id)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                // Restart: on the service's current track it seeks to 0 and resets the cached
                // size. On any other track it only resets the cached size. The list is redrawn
                // only if something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(id)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemSize(this.playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(id), 0);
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
                        AudioItem item = this.playlist.getItem(id);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(item.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        }
                    }
                    break;
                // Returns directly, so an unknown group never reaches the handled = true below.
                default:
                    return super.onContextItemSelected(menuitem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuitem);
        }

        return handled;
    }

    /**
     * Sets up the screen: it inflates the control bar, wires buttons and the list, restores dialog
     * and menu state, then gets the playlist. If the manager is not already busy, an expandable
     * playlist is loaded by the manager and a fixed one is built here at once. If it is busy, the
     * spinner state is restored and the result comes by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio305740_activity_title);
        // The control bar stub is inflated before any of the view lookups that follow.
        ViewStub transportStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (transportStub != null) {
            transportStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id declared in their own layout
            // root rather than taking a new one from the stub.
            transportStub.setInflatedId(View.NO_ID);
            View musicControls = transportStub.inflate();
            if (musicControls == null) {
                transportStub.setVisibility(View.GONE);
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

        // The recycler must exist in the layout, as it is used without a null check here and in
        // several methods.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeIndex == -1) {
            this.themeIndex = ColorResolver.resolve(this);
        }

        boolean needStartService = false;
        // Restores the state written by onSaveInstanceState, using the same keys, including the
        // spelling of "LastBad7Html".
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open info dialog makes maxAge 0 for the playlist load
            // below.
            needStartService = this.pendingItem != null || this.showingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown straight away, before any service connection can refresh
            // it.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Must be set before refreshPlaylistView runs further down, which reads it to decide
        // whether to start track 0.
        this.initialLoad = savedInstanceState == null;
        if (!Audio305740_PlaylistManager.isLoading(this)) {
            // The playlist is expandable or not depending on the bundled track types and files. An
            // expandable one goes through the manager, which answers with PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED.
            this.playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio305740_track_types, R.array.Audio305740_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 0L;
                // maxAge is one day. 0 is passed
                // instead while a track-info dialog is being restored or fetched.
                if (!this.showingTrackInfo && !needStartService) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                Intent loadIntent =
                        new Intent(PACKAGE_NAME + ".Audio305740.PlaylistManager.action.LOAD", null, this, Audio305740_PlaylistManager.class);
                loadIntent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", "Audio305740_playlist.json");

                loadIntent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(loadIntent);
            } else {
                // Fixed playlists are built directly from the four track resource arrays with the
                // saved modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305740/playlist_788346_504518_305740";
                Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Audio305740_track_files, R.array.Audio305740_track_titles, R.array.Audio305740_track_descriptions, R.array.Audio305740_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getSavedShuffleMode();
                builder.repeatMode = this.getSavedRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are worked out again. After recreation they come from the
            // bundle above.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio305740_track_types, R.array.Audio305740_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio305740_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The hardware volume keys adjust media volume while
        // this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 takes colours from the theme until onToolbarSwatchReady supplies real ones.
        this.applyToolbarTheme(-1);
    }

    /**
     * Creates the two managed dialogs: 2 is the track-info view and 3 is the indeterminate fetch
     * progress. Their contents are filled in onPrepareDialog, which runs each time showDialog is
     * called.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this);
                infoBuilder = infoBuilder.setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView);
                // Both OK and cancel clear showingTrackInfo, so a closed dialog is neither saved
                // nor reopened after recreation.
                infoBuilder = infoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                infoBuilder = infoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = infoBuilder.create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(this.getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch, clears the
                        // request, and discards the dialog, so a later request builds it afresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is pinned to the toolbar or removed entirely. The refresh item is kept only when the
     * playlist is expandable. A spinner request that arrived before the menu existed is replayed
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar instead of
                // the overflow menu.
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
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        // Unbinding has already happened in onStop. Here only the reference is dropped and any
        // fetch is cancelled.
        this.audioService = null;
    }

    /**
     * Options menu actions. The result is true when handled, or whatever the base class returns
     * otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        Intent intent;
        String shareBody;
        switch (id) {
            // Always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the expansion replaces the list.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries count as handled only when a playlist exists. Without one the item
            // falls through to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                shareBody = "";
                // Prefers the service's now-playing text, whichever playlist it is on, but ignores
                // the placeholder no_track string. The current item's URI is added when it has a
                // URL.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareBody = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareBody.length() > 0) {
                            shareBody = shareBody + " ";
                        }

                        shareBody = shareBody + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // With no loaded track in the service, the local current item is described
                    // instead.
                    shareBody = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                // When nothing else applies, the screen's own title is shared.
                if (shareBody.length() == 0) {
                    shareBody = this.getString(R.string.listening_to,
                            this.getString(R.string.Audio305740_activity_title));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareBody);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position every time the screen leaves the foreground, so
        // refreshPlaylistView can restore it.
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Fills the managed dialogs before they show. Dialog 2 gets the stored info texts. Dialog 3
     * starts the matching fetch task for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView descriptionText;
        View descriptionLine;
        View descriptionHeading;
        TextView shoutcastText;
        View shoutcastLine;
        View shoutcastHeading;
        TextView yearText;
        View yearLine;
        View yearHeading;
        TextView albumText;
        View albumLine;
        View albumHeading;
        TextView artistText;
        View artistLine;
        View artistHeading;
        TextView titleText;
        if (id == 2) {
            // Filled only while the info is meant to be visible and the view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown or hidden together according
                // to whether its text is non-empty. The artist, album, year, stream and
                // description sections all follow this pattern.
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

                albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                albumLine = this.trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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

                yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                yearLine = this.trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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

                shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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

                descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after layout, when the scroll view knows
                        // its content height. This restores the offset saved in
                        // onSaveInstanceState.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
        } else if (id == 3) {
            AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams query stream metadata with StreamTrackInfoTask, whose result comes
                // back through AudioTrackInfoCallback and showTrackInfo.
                if (item.type.isLiveStream()) {
                    if (this.isNewTrackHtml(item.uri)) {
                        this.pendingItem = item;
                        AudioTrackInfoCallback trackInfoListener = new AudioTrackInfoCallback(this, item);
                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(trackInfoListener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        // A stream that already returned nothing goes straight to the title-only
                        // dialog.
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Bundled and remote files read tags instead. The listener below closes the
                    // progress dialog and shows artist, album and year, or blanks when no tag info
                    // came back.
                    this.pendingItem = item;
                    final AudioItem infoItem = item;
                    TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(3);
                            trackInfoTask = null;
                            pendingItem = null;
                            trackInfoTitle = infoItem.title;
                            if (trackInfo != null) {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = infoItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            hideRefreshAction();
                            showDialog(2);
                        }
                    };

                    // Bundled assets are read through a file descriptor. Remote and other files
                    // are read by URI.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        this.trackInfoTask = assetTask;

                        try {
                            String fileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path is the playlist folder plus the item URI. For
                            // example, folder "tracks" and URI "a.mp3" give "tracks/a.mp3", and a
                            // null or empty folder gives just "a.mp3".
                            String filepath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filepath)});
                        } catch (IOException err) {
                            err.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        hideRefreshAction();
                                        trackInfoTitle = infoItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = infoItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(trackInfoListener);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed and an error toast is shown.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio305740.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    /**
     * Ticks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is prepared. Any repeat mode outside the three cases ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = this.getSavedShuffleMode();
                int modeId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getSavedRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                }

                modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes the storage permission request started in requestStoragePermission. The result
     * carries only the code, so the track comes from pendingTrackIndex. Code 3 sets the alarm type
     * 4. Pending state is cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before index 0.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }

                this.setAsRingtone(this.pendingTrackIndex, 1);
                break;
            case 2:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }

                this.setAsRingtone(this.pendingTrackIndex, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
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

    /**
     * Saves what onCreate restores. The scroll offset is read live from the open info dialog, and
     * only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService with a START action intent, binds the cache service, and registers the
     * three receivers. onStop undoes each of these. bindService is asynchronous, so on a first
     * start audioService is still null at the final updateSeekBar, which disables the bar until
     * onServiceConnected refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Skipped while a connection exists or is still pending, so repeated starts do not stack
        // bindings.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE_TAG, 0);
            this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and set back to null in onStop, so broadcasts
        // are received only between onStart and onStop.
        if (this.audioServiceReceiver == null) {
            IntentFilter narrowIntentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            narrowIntentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            narrowIntentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            narrowIntentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            narrowIntentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            narrowIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, narrowIntentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter narrowIntentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            narrowIntentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            narrowIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, narrowIntentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter narrowIntentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager.broadcast.PLAYLIST_LOADED");
            narrowIntentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            narrowIntentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager.broadcast.PLAYLIST_SAVED");
            narrowIntentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            narrowIntentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager.broadcast.ERROR");
            narrowIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, narrowIntentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Writes an expandable playlist back unless the manager is already saving. It then releases
     * both bindings and all receivers and resets views that depend on the service. The title view
     * and seek bar caches are cleared so the next start and bind look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if (!Audio305740_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A binding that was requested but never connected still has to be unbound, which is why
        // either flag triggers it.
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

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        // onServiceConnected starts the blinking again after the next bind when playback is paused.
        if (this.blinkController != null) {
            this.blinkController.stop();
        }
        // The label is made visible again so blinking cannot leave it hidden while the screen is
        // stopped.
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        this.hideRefreshAction();
    }

    /**
     * Receives the toolbar's colours. A background of -1 leaves the control bar as it is. The text
     * colour goes to applyToolbarTheme, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout to the base class.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. Each one is ignored unless the service is
     * on this playlist, so another screen's playback cannot change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String statusName =
                            intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra(PLAYER_TYPE_TAG, 0);
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(statusName);

                    switch (state) {
                        // Paused shows the play button and starts the time label blinking. Playing
                        // re-syncs the seek bar and progress loop and stops the blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing takes the new title from the service and resets the position
                        // to 0:00 before the track loads.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar is looked up again because onStop nulls it and nothing
                            // else may have restored it yet.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list so that row state reflects the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The SEEK_POSITION extra defaults to 0 when missing.
                        int currentPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. A non-empty text that arrives
                    // while the service is stopped blanks the title, unless the title currently
                    // shows no_track.
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }

                    setTrackTitle(newText);
                } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)
                        && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // A non-null ERROR_MESSAGE extra replaces the title.
                    String error = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings cache entries into line with files and playback. Each entry
     * marked complete whose file is gone, or while caching is off, is reset to incomplete. Queued
     * entries are downloaded when auto-download is on. The service's current track gets a PLAYING,
     * STREAMING or PAUSED status. The result tells onPostExecute whether to redraw.
     */
    class CacheStateTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads it without a null check.
         */
        Audio305740 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean update;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean shouldPrefetch = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When the service is on another playlist, a placeholder item from
                    // AudioItem.empty() is used as the service's current item, and the
                    // status-setting step at the end of the loop is skipped because
                    // isPlaylistPlaying is false.
                    boolean isPlaylistPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem srvPlaying;
                    if (isPlaylistPlaying) {
                        srvPlaying = this.activity.audioService.getCurrentItem();
                    } else {
                        srvPlaying = AudioItem.empty();
                    }

                    int count = this.activity.playlist.size();
                    update = false;
                    // Each loop also checks isCancelled, so cancelling in onStop ends the pass
                    // early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem trackItem = this.activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isPlayingTrack = trackItem.isSameAs(srvPlaying);
                            if (this.activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // For example, a complete entry with caching turned off is marked
                                // incomplete even when its file still exists.
                                if (cacheItem.complete && !(cachingEnabled && this.activity.hasCachedFile(uri))) {
                                    this.activity.cacheService.setItemComplete(uri, false);
                                    update = true;
                                }

                                CacheItem.CacheState trackState = cacheItem.state;
                                if (shouldPrefetch && trackState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        this.activity.cacheService.downloadItem(trackItem.uri, false, false);
                                    }
                                } else if ((trackState == CacheItem.CacheState.PLAYING ||
                                        trackState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistPlaying || !isPlayingTrack)) {
                                    // A PLAYING or STREAMING mark left on any track that the
                                    // service is not currently playing from this list is reset to
                                    // STOPPED.
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }

                            // The track the service is on gets STREAMING or PLAYING according to
                            // isStreaming, or PAUSED, overwriting whatever mark it had.
                            if (isPlaylistPlaying && isPlayingTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        update = true;
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        update = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the completeness check runs. No status marks change.
                    int count = this.activity.playlist.size();
                    update = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem trackItem = this.activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (this.activity.cacheService.containsItem(uri)
                                    && this.activity.cacheService.getCacheItem(uri).complete
                                    && !(cachingEnabled && this.activity.hasCachedFile(uri))) {
                                this.activity.cacheService.setItemComplete(uri, false);
                                update = true;
                            }
                        }
                    }
                }
            } else {
                update = false;
            }
            return new Boolean(update);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object update) {
            Boolean updateFlag = (Boolean) update;
            // Redraws only when something changed and the pass was not cancelled.
            if (!this.isCancelled() && updateFlag && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded playlist replaces the local one, takes
     * the saved modes, is synced with the service, and is shown. PLAYLIST_NOT_LOADED falls back to
     * expanding from resources. An ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playListMatch = false;
            Playlist publicPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist privatePlaylist;
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The match is checked against the old local playlist before it is replaced below.
                // That order matters, because afterwards it would compare against the new one.
                if (audioService != null) {
                    privatePlaylist = audioService.getPlaylist();
                    if (privatePlaylist == null || privatePlaylist.isSameAs(playlist)) {
                        playListMatch = true;
                    }
                }

                // Saved modes override whatever modes the loaded file carried.
                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();
                publicPlaylist = Audio305740_PlaylistManager.getCurrentPlaylist();

                if (publicPlaylist != null) {
                    playlist = publicPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded playlist is written back through the manager's SAVE action.
                    savePlaylist();
                    // playListMatch is true only when audioService was non-null above, so the
                    // service calls here need no further check. A service with no playlist, or one
                    // on the old local list, gets the new instance.
                    if (playListMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service paused on this playlist resumes the time label blinking after the
                    // reload.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused
                            && blinkController != null) {
                        blinkController.start();
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved playlist is rebuilt from the bundled track resources.
                expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    privatePlaylist = audioService.getPlaylist();
                    if (privatePlaylist == null || privatePlaylist.isSameAs(playlist)) {
                        playListMatch = true;
                    }
                }

                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();
                publicPlaylist = Audio305740_PlaylistManager.getCurrentPlaylist();

                if (publicPlaylist != null) {
                    playlist = publicPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (playListMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner started by expandPlaylist or onCreate is hidden even when the
                // manager returned no playlist.
                hideRefreshAction();
            } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305740.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // valueOf throws if STATUS is not a PlaylistStatus name. Only ERROR_EXPANDING
                    // changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
