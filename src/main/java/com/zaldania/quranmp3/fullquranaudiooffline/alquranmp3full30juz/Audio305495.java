/*
 * Runs one audio playlist screen: it builds the track list from resource arrays or gets it from
 * Audio305495_PlaylistManager, shows it in a RecyclerView, and drives a bound AudioService through
 * start intents for play, pause, stop, previous and next. Broadcasts from the playback service and
 * the playlist manager come back through inner receivers, which update the seek bar, time labels,
 * title, play/pause buttons and row states. The field playlist is shared by the activity, the
 * adapter and the service, and shuffle and repeat modes live in shared preferences. onStart binds
 * both services and registers the receivers, onStop undoes all of it, and needsInitialSync makes
 * the first track start once on a fresh launch. Row context menus open a track info dialog, share
 * text, set a track as a ringtone, notification or alarm sound after permission prompts, or manage
 * cached downloads.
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

/**
 * Receives clicks from the transport buttons, row clicks from PlaylistAdapter and row context menu
 * requests, and routes each to the playback service, the cache service or a dialog.
 */
public class Audio305495 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean initialized = true;
    /**
     * One helper is shared by every instance and is only asked, with the key "material", whether
     * the parent screen can be reached.
     */
    private static ParentChecker activityHelper = new ParentChecker();
    /**
     * -1 means not yet resolved; onCreate asks ColorResolver only while it still holds -1, so a
     * resolved value is kept for the life of the instance.
     */
    int accentColor = -1;
    private Playlist playlist;
    /**
     * Cleared together with cacheService when the cache service disconnects, so nothing tied to a
     * gone service stays referenced.
     */
    private TrackInfoListener cacheRequest;
    /**
     * Set from a toolbar swatch other than -1 and used as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * -1 means no sound request is waiting. Otherwise it holds 1, 2 or 3 (ringtone, notification,
     * alarm) while the permission dialogs, the system permission request or the write-settings
     * screen are open, so the request can resume when their answer arrives.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that the waiting sound request applies to; reset to -1 together with
     * pendingRequestCode whenever the request finishes or is dropped.
     */
    private int pendingIndex = -1;
    /**
     * Last text passed to setTrackTitleText, stored even when the title view is missing. It is
     * saved across recreation and compared with the no_track string when deciding whether a stop
     * blanks the title.
     */
    private String statusText;
    /**
     * Flips on every blink tick; it decides whether the next tick shows or hides the current time
     * label.
     */
    private boolean blinkOn;
    private boolean retainingInstance;
    /**
     * True when the track resources need the playlist manager to expand them. It chooses between
     * loading a saved playlist and building one in place, and gates saving in onStop and the ad
     * refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a launch without saved state. Whichever of onServiceConnected and
     * refreshTrackList first has both a playlist and a service starts track 0 if needed and clears
     * it, so the automatic start happens at most once.
     */
    private boolean needsInitialSync;
    /**
     * Records a refresh animation request made before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; it is set when the playlist is
     * expandable and survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen. It is set before showDialog(2),
     * cleared by the dialog's OK and cancel handlers, and saved so a recreated screen knows the
     * dialog is back.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's scroll view, saved on instance save and reapplied after
     * the description is filled in; each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog. The lookup callbacks fill all of these before showDialog(2),
     * onPrepareDialog copies them into the views, and an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog
     * to start a lookup, cleared when a result or failure arrives, and saved as a parcelable so a
     * recreated screen can restart the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup; the progress dialog's cancel handler and onDestroy cancel it and null
     * the field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata lookup came back empty. A later lookup for that
     * same uri skips the network and shows empty metadata at once; volatile makes a write visible
     * to any thread reading it.
     */
    volatile String lastBadHtml;
    /**
     * Refreshed from the stored default play mode on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first showToast call and reused afterwards.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors. Active tints the play, pause, previous and next icons, the
     * title and time text and any enabled mode icon; inactive tints mode icons that are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True only between onServiceConnected and a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStop unbinds when
     * either this or serviceBound is set, so a bind still in flight is released too.
     */
    private boolean serviceBindPending = false;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Views below are found lazily by their setters. onStop nulls seekBar and trackTitleView, so
     * the next update looks them up again instead of writing to views held from before the stop.
     */
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView totalTimeView;
    /**
     * Taken from the binder's serviceReference when the connection arrives; it stays null until
     * then and is nulled again in onDestroy, so every use is null-checked.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService, so a bind that fails leaves it false and the next onStart
     * tries again.
     */
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop so a background pass never outlives the bound cache service.
     */
    private CacheStateSyncTask cacheSyncTask;
    /**
     * Each receiver is registered in onStart only when its field is null and unregistered and
     * nulled in onStop, so one start never registers the same receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Refresh menu item, kept only while the menu has one; null means the animation must be
     * deferred.
     */
    private MenuItem refreshItem;
    /**
     * These flags decide which context menu entries are added and whether a selected entry is
     * acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Stopped on Preparing, Stopped and Playing broadcasts and in onDestroy; started when the
     * service reports Paused.
     */
    private BlinkTimer blinkTimer;
    /**
     * Created on the thread that builds the activity, which is the main thread, so work posted
     * from lookup callbacks runs where views and dialogs may be touched.
     */
    private final Handler handler;
    private Runnable progressUpdater;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Sets up the two runnables that the timers and the seek bar run later; no view exists yet, so
     * both null-check the views they touch.
     */
    public Audio305495() {
        this.blinkOn = false;
        // Toggles the current time label while playback is paused
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The label may not have been found yet, in which case the tick does nothing and
                // blinkOn is not flipped.
                if (Audio305495.this.currentTimeView != null) {
                    if (Audio305495.this.blinkOn) {
                        Audio305495.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio305495.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // Ticks alternate: with blinkOn true the label is shown and blinkOn becomes
                    // false, so the next tick hides it.
                    Audio305495.this.blinkOn = !Audio305495.this.blinkOn;
                }
            }
        });
        this.handler = new Handler();
        // Polls the service for the position once a second and reposts itself only while the
        // service reports playing, so pausing or stopping ends the loop without an explicit
        // cancel.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio305495.this.audioService != null) {
                    if (Audio305495.this.seekBar != null) {
                        int pos = Audio305495.this.audioService.getPosition();
                        // -1 means the service has no position; the bar is given -1 as well and
                        // the label shows 0:00. For 65000 the bar moves to 65000 and the label
                        // shows the formatted time.
                        if (pos != -1) {
                            Audio305495.this.seekBar.setProgress(pos);
                            Audio305495.this.setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            Audio305495.this.seekBar.setProgress(pos);
                            Audio305495.this.setCurrentTimeText("0:00");
                        }
                        if (Audio305495.this.audioService.isPlaying()) {
                            // Posting through the seek bar ties the next tick to that view's
                            // message queue; a second updateSeekBar call while playing adds
                            // another chain.
                            Audio305495.this.seekBar.postDelayed(Audio305495.this.progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Connection to the playback service. On connect it reconciles playlists, restores the paused
     * blink and the mode icons, and may start the first track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the cast assumes the playback service
            // returns a ServiceBinder.
            Audio305495.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio305495.this.serviceBound = true;
            // Brings the seek bar, times, title and play/pause buttons up to date with whatever
            // the service is already doing.
            Audio305495.this.updateSeekBar();
            if (Audio305495.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio305495.this.blinkTimer != null) {
                    Audio305495.this.blinkTimer.start();
                }
            }
            // Three cases: a service with no playlist or an empty one gets this screen's playlist
            // without autoplay; a service already holding the same list gives its own instance to
            // the screen and adapter, keeping its current index and state; a service playing a
            // different list is left as it is.
            if (!(Audio305495.this.playlist == null || Audio305495.this.audioService == null)) {
                Playlist servicePlaylist = Audio305495.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio305495.this.audioService.setPlaylist(Audio305495.this.playlist);
                    Audio305495.this.audioService.startIndex = 0;
                    Audio305495.this.audioService.setAutoPlay(false);
                } else if (Audio305495.this.playlist.isSameAs(servicePlaylist)) {
                    Audio305495.this.playlist = servicePlaylist;
                    Audio305495.this.audioService.startIndex = 0;
                    Audio305495.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio305495.this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // One-time start on a fresh launch. If the playlist was ready before the service
                // connected, track 0 starts here unless the service is playing or paused on this same
                // playlist. refreshTrackList does the same job, with a state check, when the
                // playlist arrives later.
                if (Audio305495.this.needsInitialSync) {
                    // Track 0 starts when the service is stopped or holds a different list. A
                    // service playing or paused on this same list keeps going.
                    if (Audio305495.this.audioService.isStopped() || !Audio305495.this.playlist.isSameAs(Audio305495.this.audioService.getPlaylist())) {
                        Audio305495.this.playTrack(0);
                    }
                    Audio305495.this.needsInitialSync = false;
                }
            }
            // Icons follow the stored modes, which apply to every audio screen sharing the
            // preferences file.
            Audio305495.this.updateShuffleIcon(Audio305495.this.loadShuffleMode());
            Audio305495.this.updateRepeatIcon(Audio305495.this.loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio305495.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service, which keeps per-track download state for the rows.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            Audio305495.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio305495.this.cacheServiceBound = true;
            // Points the cache service at this screen's own state file, so cached entries of other
            // screens are not mixed in.
            Audio305495.this.cacheService.switchCache("Audio305495_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            Audio305495.this.cacheServiceBound = false;
            Audio305495.this.cacheService = null;
            Audio305495.this.cacheRequest = null;
        }
    };

    /**
     * Shows the tags of a file or asset lookup in the info dialog. A failed lookup closes the
     * progress dialog with an error toast.
     */
    class FileInfoListener implements TrackInfoListener {
        private final AudioItem item;

        FileInfoListener(AudioItem audioItem) {
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Cleared first so a rotation after the result does not restart the lookup from saved
            // state.
            Audio305495.this.trackInfoTask = null;
            Audio305495.this.pendingTrackItem = null;
            // A null result means the tags could not be read; the failure runnable is posted
            // rather than run here.
            if (info == null) {
                Audio305495.this.handler.post(new TrackInfoFailedRunnable(Audio305495.this));
                return;
            }
            // removeDialog closes the progress dialog and discards it, so the next showDialog(3)
            // builds a fresh one and runs onPrepareDialog again.
            Audio305495.this.removeDialog(3);
            // An empty tag title falls back to the playlist title; for example a title tag of ""
            // with item title "Track 1" shows "Track 1".
            Audio305495.this.trackInfoTitle = info.title.length() > 0 ? info.title : this.item.title;
            // File and asset lookups carry no stream statistics, so that section stays hidden.
            Audio305495.this.trackInfoShoutcast = "";
            Audio305495.this.trackInfoAlbum = info.album;
            Audio305495.this.trackInfoArtist = info.artist;
            Audio305495.this.trackInfoYear = info.year;
            Audio305495.this.trackInfoDescription = this.item.description;
            Audio305495.this.trackInfoScrollY = 0;
            Audio305495.this.showingTrackInfo = true;
            // onPrepareDialog copies the fields set above into the dialog views.
            Audio305495.this.showDialog(2);
        }
    }

    /**
     * Shown when an asset's file descriptor cannot be opened: only the playlist title and
     * description appear, with every tag section hidden.
     */
    class TrackInfoFallback implements Runnable {
        private final AudioItem item;

        TrackInfoFallback(AudioItem audioItem) {
            this.item = audioItem;
        }

        @Override
        public final void run() {
            Audio305495.this.removeDialog(3);
            Audio305495.this.trackInfoTitle = this.item.title;
            Audio305495.this.trackInfoShoutcast = "";
            Audio305495.this.trackInfoAlbum = "";
            Audio305495.this.trackInfoArtist = "";
            Audio305495.this.trackInfoYear = "";
            Audio305495.this.trackInfoDescription = this.item.description;
            Audio305495.this.trackInfoScrollY = 0;
            Audio305495.this.showingTrackInfo = true;
            Audio305495.this.showDialog(2);
        }
    }

    /**
     * Shown when the progress dialog is prepared without a pending track. The title becomes the
     * not-available message and all other sections are hidden.
     */
    class TrackInfoUnavailable implements Runnable {
        @Override
        public final void run() {
            Audio305495.this.trackInfoTitle = Audio305495.this.getString(R.string.error_track_info_not_available);
            Audio305495.this.trackInfoShoutcast = "";
            Audio305495.this.trackInfoAlbum = "";
            Audio305495.this.trackInfoArtist = "";
            Audio305495.this.trackInfoDescription = "";
            Audio305495.this.trackInfoYear = "";
            Audio305495.this.trackInfoScrollY = 0;
            Audio305495.this.showingTrackInfo = true;
            Audio305495.this.showDialog(2);
        }
    }

    /**
     * Background pass that brings cache entries in line with the files on disk and the current
     * playback state. doInBackground returns whether any entry changed, and onPostExecute redraws
     * the list only then. host is a field, so it must be set before execute.
     */
    final class CacheStateSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio305495 host;

        CacheStateSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean modified) {
            // Skipped when cancelled, which onStop does, so no redraw happens after the screen has
            // stopped.
            if (!isCancelled() && modified.booleanValue() && this.host.trackList != null) {
                RecyclerView.Adapter adapter = this.host.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed;
            if (this.host.playlist != null && this.host.cacheService != null) {
                // When this flag is false every complete entry is marked incomplete. When it is
                // true, only complete entries whose file is missing are marked; an entry with an
                // existing file keeps its complete mark.
                boolean deleteOnReboot = CachePreferences.isCacheEnabled();
                boolean queueCacheRequests = CachePreferences.isAutoDownloadEnabled();
                if (this.host.audioService != null) {
                    boolean playlistIsPlaying = this.host.playlist.isSameAs(this.host.audioService.getPlaylist());
                    // When another list is playing, the current track comes from AudioItem.empty()
                    // rather than from the service, so playback marks on this list's rows get
                    // cleared.
                    AudioItem currentTrack = playlistIsPlaying ? this.host.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = this.host.playlist.size();
                    changed = false;
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = this.host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (this.host.cacheService.containsItem(uri)) {
                                CacheItem ci = this.host.cacheService.getCacheItem(uri);
                                // Same rule as the flag above: a complete entry is marked
                                // incomplete unless the flag is set, the uri is non-empty and the
                                // file at the service's path exists.
                                if (ci.complete && !(deleteOnReboot && this.host.cacheService != null && uri != null && uri.length() > 0 && new File(this.host.cacheService.getFilePath(uri)).exists())) {
                                    this.host.cacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cs = ci.state;
                                // Queued downloads are restarted only when auto download is on,
                                // and only for cacheable items that are not live streams.
                                if (queueCacheRequests && cs == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.host.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !isCurrentTrack)) {
                                    this.host.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's state is taken from the service, STREAMING or
                            // PLAYING while playing and PAUSED while paused; stopped leaves it as
                            // set above.
                            if (playlistIsPlaying && isCurrentTrack) {
                                if (this.host.audioService.isPlaying()) {
                                    if (this.host.audioService.isStreaming()) {
                                        this.host.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.host.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.host.audioService.isPaused()) {
                                    this.host.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the completeness check runs; playback marks
                    // are left untouched.
                    int numTracks = this.host.playlist.size();
                    changed = false;
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = this.host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.host.cacheService.containsItem(uri) && this.host.cacheService.getCacheItem(uri).complete && !(deleteOnReboot && this.host.cacheService != null && uri != null && uri.length() > 0 && new File(this.host.cacheService.getFilePath(uri)).exists())) {
                                this.host.cacheService.setItemComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // Always a non-null Boolean, so onPostExecute can unbox it without a null check.
            return new Boolean(changed);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback service broadcasts to the controls, but only while this screen's playlist
     * is the one the service holds; broadcasts about another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio305495.this.isPlayingPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must be the name of a PlaybackState constant; valueOf throws
                    // for a missing or unknown name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE"));
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    switch (playbackState) {
                        // A new track is loading: the title updates, the pause button shows,
                        // blinking stops and the position resets to 0:00.
                        case Preparing:
                            if (Audio305495.this.audioService != null) {
                                Audio305495.this.setTrackTitleText(Audio305495.this.audioService.getNowPlayingText());
                            }
                            Audio305495.this.updatePlayPauseVisibility(true);
                            if (Audio305495.this.blinkTimer != null && Audio305495.this.currentTimeView != null) {
                                Audio305495.this.blinkTimer.stop();
                                Audio305495.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio305495.this.seekBar != null) {
                                Audio305495.this.seekBar.setProgress(0);
                            }
                            Audio305495.this.setCurrentTimeText("0:00");
                            break;
                        // After onStop the cached seek bar is null, so it is looked up again
                        // before being reset.
                        case Stopped:
                            if (Audio305495.this.seekBar == null) {
                                Audio305495.this.seekBar = (SeekBar) Audio305495.this.findViewById(R.id.seekbar);
                            }
                            if (Audio305495.this.seekBar != null) {
                                Audio305495.this.seekBar.setProgress(0);
                            }
                            Audio305495.this.setCurrentTimeText("0:00");
                            Audio305495.this.updatePlayPauseVisibility(false);
                            if (!(Audio305495.this.blinkTimer == null || Audio305495.this.currentTimeView == null)) {
                                Audio305495.this.blinkTimer.stop();
                                Audio305495.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already reads the no_track
                            // text; a stopped screen shows "" rather than the last title.
                            if (!(Audio305495.this.statusText == null || Audio305495.this.statusText.equals(Audio305495.this.getString(R.string.no_track)))) {
                                Audio305495.this.setTrackTitleText("");
                            }
                            break;
                        // updateSeekBar reloads the duration and restarts the once-a-second
                        // position polling.
                        case Playing:
                            Audio305495.this.updateSeekBar();
                            Audio305495.this.updatePlayPauseVisibility(true);
                            if (Audio305495.this.blinkTimer != null && Audio305495.this.currentTimeView != null) {
                                Audio305495.this.blinkTimer.stop();
                                Audio305495.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Audio305495.this.updatePlayPauseVisibility(false);
                            if (Audio305495.this.blinkTimer != null) {
                                Audio305495.this.blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so their play markers follow the
                    // service.
                    RecyclerView.Adapter adapter = Audio305495.this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio305495.this.seekBar != null) {
                        // Position in the same units as the seek bar maximum, which updateSeekBar
                        // takes from getDuration.
                        int pos = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        Audio305495.this.seekBar.setProgress(pos);
                        Audio305495.this.setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track message. A non-empty text that arrives
                    // while stopped becomes "" unless the title already reads no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = Audio305495.this.getString(R.string.no_track);
                    } else if (Audio305495.this.audioService != null && Audio305495.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio305495.this.statusText != null && !Audio305495.this.statusText.equals(Audio305495.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    Audio305495.this.setTrackTitleText(nowPlaying);
                } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action) && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio305495.this.setTrackTitleText(message);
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

    /**
     * Takes the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED falls back to expanding from resources, and an expanding error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;
            boolean updatePlayer;
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayer = true;
                // The service is told about the new list only when it exists and either holds no
                // playlist or holds the same list as this screen.
                if (Audio305495.this.audioService == null || Audio305495.this.audioService.getPlaylist() != null && !Audio305495.this.audioService.getPlaylist().isSameAs(Audio305495.this.playlist)) {
                    isPlayer = false;
                }
                // Modes are read from preferences before the playlist is replaced, so stored
                // settings override whatever the loaded list carries.
                Playlist.RepeatMode loadRepeatMode = Audio305495.this.loadRepeatMode();
                Playlist.ShuffleMode loadShuffleMode = Audio305495.this.loadShuffleMode();
                newPlaylist = Audio305495_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio305495.this.playlist = newPlaylist;
                    Audio305495.this.playlist.repeatMode = loadRepeatMode;
                    Audio305495.this.playlist.shuffleMode = loadShuffleMode;
                    // Passes the new list to the service while keeping the service's current
                    // track, and then redraws the rows.
                    Audio305495.this.syncWithServicePlaylist(Audio305495.this.playlist);
                    Audio305495.this.refreshTrackList();
                    Audio305495.this.updateShuffleIcon(Audio305495.this.loadShuffleMode());
                    Audio305495.this.updateRepeatIcon(Audio305495.this.loadRepeatMode());
                    // Writes the loaded list back through the manager.
                    Audio305495.this.saveExpandedPlaylist();
                    if (isPlayer) {
                        Audio305495.this.audioService.setPlaylist(Audio305495.this.playlist);
                        Audio305495.this.audioService.startIndex = 0;
                    }
                    Audio305495.this.updateSeekBar();
                    // A paused service on this list resumes the blinking time label after the
                    // swap.
                    if (!(Audio305495.this.audioService == null || !Audio305495.this.isPlayingPlaylist() || Audio305495.this.audioService.getState() != AudioService.PlaybackState.Paused || Audio305495.this.blinkTimer == null)) {
                        Audio305495.this.blinkTimer.start();
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the tracks are expanded from the resource arrays;
                // the result arrives later as EXPANDED.
                Audio305495.this.expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                updatePlayer = true;
                if (Audio305495.this.audioService == null || Audio305495.this.audioService.getPlaylist() != null && !Audio305495.this.audioService.getPlaylist().isSameAs(Audio305495.this.playlist)) {
                    updatePlayer = false;
                }
                // Same steps as LOADED, except that nothing is saved here, because expandPlaylist
                // already asks the manager to save after expanding.
                Playlist.RepeatMode repeatMode = Audio305495.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio305495.this.loadShuffleMode();
                newPlaylist = Audio305495_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio305495.this.playlist = newPlaylist;
                    Audio305495.this.playlist.repeatMode = repeatMode;
                    Audio305495.this.playlist.shuffleMode = shuffleMode;
                    Audio305495.this.syncWithServicePlaylist(Audio305495.this.playlist);
                    Audio305495.this.refreshTrackList();
                    Audio305495.this.updateShuffleIcon(Audio305495.this.loadShuffleMode());
                    Audio305495.this.updateRepeatIcon(Audio305495.this.loadRepeatMode());
                    if (updatePlayer) {
                        Audio305495.this.audioService.setPlaylist(Audio305495.this.playlist);
                        Audio305495.this.audioService.startIndex = 0;
                    }
                }
                // Runs even when no playlist came back, so the spinner never keeps turning.
                Audio305495.this.stopRefreshAnimation();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305495.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305495.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String sStatus = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                    if (sStatus != null) {
                        // valueOf throws for a status that is not a PlaylistStatus name; only
                        // ERROR_EXPANDING has an effect.
                        switch (PlaylistStatus.valueOf(sStatus)) {
                            case ERROR_EXPANDING:
                                Audio305495.this.stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the classes this screen may treat as its parent, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A swatch of -1 means none was found, so the controls bar keeps its current background. The
     * text color is applied in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int actionToolbarTextColor) {
        if (swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(actionToolbarTextColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305495_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Order matters: the controls must be inflated before the buttons are wired, and the list must
     * exist before a playlist is built into it. The playlist comes from one of three sources: a
     * load already running, a saved file, or the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305495_activity_title);
        // -1 is View.NO_ID, so the inflated root keeps the id from its layout file, which
        // onToolbarSwatchReady looks up later.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The fields may already hold views; buttons missing from the layout are skipped.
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
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; the list is used unchecked from here on.
        this.trackList = (RecyclerView) findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.trackLayoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.trackLayoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ColorResolver.resolve(this);
        }
        boolean fillingInfo = false;
        // Restores the info dialog, the title and the menu flags so a recreated screen matches the
        // one it replaces.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState, spelling included.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was pending or the dialog was showing before recreation.
            fillingInfo = this.pendingTrackItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A recreated screen keeps whatever the service is doing; only a fresh launch may start
        // track 0.
        this.needsInitialSync = savedInstanceState == null;
        // A load or expansion is already running, for example from before recreation, so no second
        // request is sent; its result arrives by broadcast.
        if (Audio305495_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                // On a fresh launch the flags are computed from the resource arrays; otherwise the
                // saved values above are kept.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305495_track_types, R.array.Audio305495_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio305495_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305495_track_types, R.array.Audio305495_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Saved playlists up to one day old are
                // accepted. 0 is passed instead when a track info dialog is being restored.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || fillingInfo) {
                    maxAge = 0;
                }
                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no
                // saved file is young enough, which the receiver turns into an expansion.
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305495.PlaylistManager.action.LOAD", null, this, Audio305495_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305495_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // Non-expandable tracks are built in place from the four resource arrays. The
                // service is usually not connected yet, so the initial start then happens in
                // onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305495/playlist_788346_504518_305495";
                expander = expander.addTracks(this, R.array.Audio305495_track_files, R.array.Audio305495_track_titles, R.array.Audio305495_track_descriptions, R.array.Audio305495_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshTrackList();
            }
        }
        // The volume keys set media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        // "window" is the name of the window manager service.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists trigger an ad refresh on return to the screen.
        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Binds both services and registers the three receivers; every step is guarded so that
     * repeated starts do not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            // The START action intent is also the bind intent, so a service created by this bind
            // gets the player type extra.
            Intent playStartIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            playStartIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            // Binding creates the service if it is not running.
            bindService(playStartIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The filter covers every action that AudioServiceReceiver checks.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, filter);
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
        // The filter covers every action that PlaylistManagerReceiver checks.
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305495.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305495.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305495.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }
        // The service may not be connected yet; in that case the seek bar is disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position and the playback state before the screen may be killed.
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving, so two saves do not run together.
        if (this.playlistExpandable && !Audio305495_PlaylistManager.isSaving(this)) {
            saveExpandedPlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a bind still pending, so the connection never outlives the screen.
        if (this.serviceBound || this.serviceBindPending) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheService = null;
        }
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The next update after a restart looks these views up again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running info lookup so its callback does not touch a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        // The constructor always creates blinkTimer, so no null check is needed here.
        this.blinkTimer.stop();
        this.audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Keys mirror those read in onCreate; a renamed key silently restores a default instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view; when it is not showing, the key is
        // left out and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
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
     * Dialog 3, the progress dialog, starts a lookup each time it is prepared. Dialog 2 is filled
     * from the trackInfo fields every time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                if (this.pendingTrackItem != null) {
                    // For live streams the metadata is fetched from the stream, unless this uri
                    // already came back empty last time; then empty metadata is shown at once.
                    if (this.pendingTrackItem.type.isLiveStream()) {
                        if (differsFromLastBad(this.pendingTrackItem.uri)) {
                            AudioItem item = this.pendingTrackItem;
                            this.pendingTrackItem = item;
                            StreamTrackInfoTask task = new StreamTrackInfoTask(new TrackLookupListener(this, item));
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(this.pendingTrackItem, TrackMetadata.empty());
                        }
                    } else {
                        AudioItem item = this.pendingTrackItem;
                        this.pendingTrackItem = item;
                        FileInfoListener fileListener = new FileInfoListener(item);
                        // Assets are opened through the asset manager with the playlist folder
                        // prefixed; other items are looked up by uri.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
                            this.trackInfoTask = assetTask;
                            try {
                                AssetFileDescriptor afd = getAssets().openFd(getAssetsFilename(item.uri));
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new TrackInfoFallback(item));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(fileListener);
                            this.trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new TrackInfoUnavailable());
                }
            }
        } else if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // A null or empty title shows the no-title string.
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    tv.setText(getString(R.string.track_has_no_title));
                } else {
                    tv.setText(this.trackInfoTitle);
                }
            }
            // Artist, album, year, stream statistics and description follow one pattern: the
            // heading, divider and text are shown together when the value is non-empty and hidden
            // with GONE otherwise.
            View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
            View lineView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            headingView = this.trackInfoView.findViewById(R.id.album_heading);
            lineView = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            headingView = this.trackInfoView.findViewById(R.id.year_heading);
            lineView = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(this.trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The saved scroll is reapplied in a post so it runs after the dialog has laid
                    // out its text.
                    final ScrollView sv2 = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (sv2 != null) {
                        sv2.post(new Runnable() {
                            @Override
                            public final void run() {
                                sv2.scrollTo(0, Audio305495.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request 50 comes back from the write-settings screen. If the permission is now granted, the
     * waiting sound request continues to the storage check; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingIndex == -1)) {
                    requestStoragePermissionForSound(this.pendingRequestCode, this.pendingIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingIndex = -1;
            }
        }
        // super runs for every request code, including 50.
        super.onActivityResult(request, result, data);
    }

    /**
     * Transport and mode buttons. Play, pause and stop need a connected service; previous and next
     * move the local cursor when the service holds another list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService == null) {
                    return;
                }
                if (this.audioService != null) {
                    // Play hands this screen's playlist to the service and starts the playlist's
                    // current index, or index 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playStartIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentTrack = 0;
                    if (this.playlist != null) {
                        currentTrack = this.playlist.getCurrentIndex();
                    }
                    playStartIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", currentTrack);
                    playStartIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    startService(playStartIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService == null) {
                    return;
                }
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService == null) {
                    return;
                }
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While this list is in the service, the service moves the track; otherwise only
                // the local cursor moves and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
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
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
                // playlist's field.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and shows a toast
                // for each step.
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The group id carries the action and the item id carries the row position;
     * onContextItemSelected decodes both. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry only appears on devices that report telephony.
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Each group id maps to one action on the track at the position held in the item id; an item
     * id of -1 or an unknown group goes to the parent class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            AudioItem aitem;
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need write-settings permission and then storage permission;
                // the code passed on is the same as the group.
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        String shareText = "";
                        if (this.playlist != null) {
                            aitem = this.playlist.getItem(position);
                            if (aitem != null) {
                                // The share text is the formatted track title; nothing is sent
                                // when the row has no item.
                                shareText = buildTrackTitle(aitem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ColorResolver.resolve(this, this.accentColor));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        aitem = this.playlist.getItem(position);
                        if (aitem != null) {
                            aitem.type.isLiveStream();
                            // The pending item is set before showDialog(3), because preparing that
                            // dialog is what starts the lookup.
                            this.pendingTrackItem = aitem;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads with the autoplay flag set, group 12 without it. A bound
                // cache service is called directly; otherwise a DOWNLOAD intent starts the
                // service. Live streams and items that are not cacheable are skipped.
                case 11:
                    if (this.playlist != null) {
                        aitem = this.playlist.getItem(position);
                        if (!(aitem == null || !aitem.isCacheable() || aitem.type.isLiveStream())) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(aitem.uri, false, true);
                            } else {
                                Intent cacheRequest = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheRequest.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", aitem.uri);
                                cacheRequest.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                startService(cacheRequest);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        aitem = this.playlist.getItem(position);
                        if (!(aitem == null || !aitem.isCacheable() || aitem.type.isLiveStream())) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(aitem.uri, false, false);
                                break;
                            }
                            Intent cacheRequest = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheRequest.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", aitem.uri);
                            cacheRequest.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                            startService(cacheRequest);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (this.playlist != null && this.cacheService != null) {
                        aitem = this.playlist.getItem(position);
                        if (aitem != null) {
                            this.cacheService.cancelDownload(aitem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only on the current track of the list the service is
                    // playing; another row does nothing.
                    if (!(this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position))) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (!(this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position))) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Restarts the current track at 0 and resets its cached size. For a row that is
                // not current only the size is reset, which needs the cache service.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemSize(this.playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        aitem = this.playlist.getItem(position);
                        if (aitem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(aitem.uri);
                                break;
                            }
                            Intent cacheRequest = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheRequest.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", aitem.uri);
                            startService(cacheRequest);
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
     * Negative positions, as a recycled or removed row may report, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * True only when the service is connected, this screen has a playlist and the service holds
     * the same list.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * The share item is pinned to the toolbar. The refresh item is kept only for expandable
     * playlists, and a spinner requested before it existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        boolean handled = false;
        switch (i.getItemId()) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // State is saved first so the list position survives the expansion.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                handled = true;
                String shareText = "";
                // Share text prefers the service's current track: "listening to" with the
                // now-playing name, then a space and the item's uri when it has one. Without a
                // service track the playlist's current item is used, and with neither the activity
                // title fills the message.
                if (!(this.audioService == null || !this.audioService.hasTrack())) {
                    String trackName = this.audioService.getNowPlayingText();
                    if (!(trackName == null || trackName.length() <= 0 || trackName.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (!(currentItem == null || !currentItem.hasUrl())) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    shareText = buildTrackTitle(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, getString(R.string.Audio305495_activity_title));
                }
                Intent mShareIntent = new Intent("android.intent.action.SEND");
                mShareIntent.setType("text/plain");
                mShareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(mShareIntent);
                break;
            case R.id.shuffle_mode_off:
                // Left unhandled so the parent class still sees the selection after the mode is
                // set.
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(i);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded when the activity is kept across a configuration change; onPause clears it
        // again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkMenuItem = null;
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkMenuItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    checkMenuItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (checkMenuItem != null) {
                    checkMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem checkedItem = null;
                switch (loadRepeatMode()) {
                    case OFF:
                        checkedItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        checkedItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        checkedItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        checkedItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Below API 23 there is no runtime check for writing settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing manager is treated as telephony being
     * present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Stores the request first. If storage permission is missing, either a rationale dialog or the
     * system prompt runs, and the answer arrives in onRequestPermissionsResult under the same
     * code. With permission the sound is set at once and the request cleared.
     */
    private void requestStoragePermissionForSound(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only positive asks the system; every other choice drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio305495.this.pendingRequestCode = -1;
                                Audio305495.this.pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio305495.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio305495.this.pendingRequestCode);
                                break;
                            default:
                                Audio305495.this.pendingRequestCode = -1;
                                Audio305495.this.pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio305495.this.pendingRequestCode = -1;
                        Audio305495.this.pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
            return;
        }
        // Codes 1, 2 and 3 select the ringtone, notification and alarm sound types.
        switch (requestCode) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingIndex = -1;
    }

    /**
     * Applies the pending sound on a grant for codes 1 to 3; the pending request is cleared for
     * every code and outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults is empty when the request was interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingIndex = -1;
    }

    /**
     * Needs mounted external storage, a playlist, a valid index and a non-live item; a ringtone
     * also needs telephony. SetRingtoneService gets the item, the playlist folder and the sound
     * type. Each failing check shows its own toast.
     */
    private void setAsSound(int i, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(i)) {
                    audioItem = this.playlist.getItem(i);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are accepted; any other value
     * throws.
     */
    private String getSoundTypeName(int type) {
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
     * OK opens the system write-settings screen for this package with request 50, which
     * onActivityResult handles; any other button or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio305495.this.pendingRequestCode = -1;
                        Audio305495.this.pendingIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        permIntent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        Audio305495.this.startActivityForResult(permIntent, 50);
                        return;
                    default:
                        Audio305495.this.pendingRequestCode = -1;
                        Audio305495.this.pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio305495.this.pendingRequestCode = -1;
                Audio305495.this.pendingIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on first use or swaps its playlist, then scrolls to the row saved in
     * onPause. On a fresh launch, track 0 starts when the service is stopped, or paused on another
     * list; playback in progress is left alone.
     */
    private void refreshTrackList() {
        if (this.trackList != null) {
            if (this.trackList.getAdapter() == null) {
                this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio305495));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int restoreIndex = prefs.getInt("listIndex", 0);
                if (this.trackLayoutManager != null) {
                    this.trackLayoutManager.scrollToPosition(restoreIndex);
                }
            }
            if (this.needsInitialSync && this.playlist != null && this.audioService != null) {
                boolean playlistIsPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    playTrack(0);
                } else if (this.audioService.isPaused() && !playlistIsPlaying) {
                    playTrack(0);
                }
                this.needsInitialSync = false;
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track when it is the same list
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // At both receiver call sites this.playlist already equals newPlaylist, so the matches
        // test compares the service's list with the new one. A different list makes the method
        // return without handing anything over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's own index no longer points at its current item, the item
                    // is searched for in the new list, first as an item and then by uri. For
                    // example an item at 4 in the new list makes 4 the current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's state, so the rows show play or pause
                // correctly.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * A textColor of -1 takes the active color from the toolbar theme; any other value is used as
     * is. The inactive color is derived from the active one when the theme attribute resolves and
     * equals it otherwise.
     */
    private void applyThemeColors(int textColor) {
        TextView duration;
        if (textColor == -1) {
            int collapsedToolbarTextColorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // 0 means the theme attribute did not resolve, which leaves activeColor unchanged.
            if (collapsedToolbarTextColorTheme != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, collapsedToolbarTextColorTheme));
            }
        } else {
            this.activeColor = textColor;
        }
        this.inactiveColor = this.activeColor;
        int inactiveColorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (inactiveColorTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, inactiveColorTheme), this.activeColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        duration = (TextView) findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(this.activeColor);
        }
    }

    /**
     * The first fully visible row is saved, or 0 when none is fully visible. The playlist's state
     * and current index are saved with it, and commit writes synchronously.
     */
    private void savePlaybackState() {
        if (this.trackLayoutManager != null) {
            int firstIndex = this.trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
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
     * Seeds the manager with a playlist built without addTracks but with the id, modes and owner,
     * then asks it to expand the four resource arrays and save the result. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305495.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305495_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305495/playlist_788346_504518_305495";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio305495_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305495_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305495_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305495_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305495_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305495_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The manager saves whatever its static current playlist holds, so it is set just before the
     * SAVE intent.
     */
    private void saveExpandedPlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305495.PlaylistManager.action.SAVE", null, this, Audio305495_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305495_playlist.json");
        Audio305495_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Re-finds the seek bar on every call. The bar is enabled only while this list is in the
     * service; it then gets the duration as maximum, the current position and a fresh change
     * listener, and polling starts when playing.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // A null title view means the title was reset by playTrack or onStop, so it is
                    // reloaded from the service.
                    if (this.trackTitleView == null) {
                        setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    int time = this.audioService.getPosition();
                    if (time != -1) {
                        this.seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    time = this.audioService.getDuration();
                    if (time != -1) {
                        setTotalTimeText(TimeFormatter.format(time));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Setting a listener replaces the previous one. Only user drags seek, and only
                // while this list is playing; the label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio305495.this.audioService != null) {
                            if (Audio305495.this.isPlayingPlaylist()) {
                                Audio305495.this.audioService.seekTo(progress);
                            }
                            Audio305495.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // Called only on the branch where the service exists, so the play state is safe to
                // read here.
                updatePlayPauseVisibility(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * The pause button shows only while this list is playing. In every other case the play button
     * shows.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean visible = false;
        if (isPlaying && isPlayingPlaylist()) {
            visible = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (visible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (visible) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * These setters find their view lazily and do nothing when the layout lacks it.
     */
    private void setTotalTimeText(String timeString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitleText(String titleString) {
        // Recorded before the view check, so the text is saved for recreation even when no title
        // view exists.
        this.statusText = titleString;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(titleString);
        }
    }

    /**
     * Moves the playlist cursor, then asks the service to play the index when the adapter has an
     * item there and the service is connected. An unbound service is bound again, and its
     * connection refreshes the controls; a bound one refreshes them here.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent playStartIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playStartIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
            startService(playStartIntent);
            // Nulled so updateSeekBar takes the new title from the service.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindPending = true;
                bindService(playStartIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The stored name wins, defaulting to OFF; valueOf throws for a name that is not a RepeatMode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, stores it for every
     * screen sharing the preferences file, and shows the status message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMsg != null && statusMsg.length() > 0) {
            showToast(statusMsg);
        }
    }

    /**
     * OFF uses the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Uses the key "PLAYLIST_MODE" with SEQUENTIAL as default; valueOf throws for a name that is
     * not a ShuffleMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Turning shuffle on reshuffles this screen's list. The service's list is reshuffled only when
     * there is no local list or its order differs from the local one, so a list shared by both is
     * not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMsg != null && statusMsg.length() > 0) {
            showToast(statusMsg);
        }
    }

    /**
     * SHUFFLE only recolors the current drawable; the other modes also reset the drawable to the
     * plain shuffle icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Always returns "audio_event": "Audio" is lowercased to "audio" and "_event" is appended.
     */
    private static String buildEventName() {
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String statusMsg) {
        if (statusMsg != null && statusMsg.length() > 0) {
            // One Toast is reused, so quick toggles replace its text instead of queueing new
            // toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(statusMsg);
                this.toast.show();
            }
        }
    }

    /**
     * Prefixes the playlist folder when it is non-empty: folder "sounds" and uri "a.mp3" give
     * "sounds/a.mp3"; with no folder the uri is returned unchanged.
     */
    private String getAssetsFilename(String urlString) {
        String folder = this.playlist != null ? this.playlist.folder : null;
        if (folder != null && !"".equals(folder)) {
            return folder + "/" + urlString;
        }
        return urlString;
    }

    /**
     * Clears the pending lookup, then posts the dialog update to the main thread. With empty
     * metadata only the playlist title shows and the uri is remembered as empty; otherwise the
     * song title is appended after a blank line and five statistics lines are built.
     */
    void showTrackInfoDialog(final AudioItem aitem, final TrackMetadata meta) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio305495.this.removeDialog(3);
                    // Compared by identity with TrackMetadata.empty(), so only that exact object
                    // counts as empty.
                    if (meta == null || meta == TrackMetadata.empty()) {
                        Audio305495.this.trackInfoTitle = aitem.title;
                        Audio305495.this.trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (meta.getSongTitle().length() > 0) {
                            Audio305495.this.trackInfoTitle = aitem.title + separator + separator + meta.getSongTitle();
                        } else {
                            Audio305495.this.trackInfoTitle = aitem.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // A status of 0 reads as offline; any other value reads as online.
                        sb.append(meta.status != 0 ? Audio305495.this.getString(R.string.metadata_status_online) : Audio305495.this.getString(R.string.metadata_status_offline));
                        sb.append(separator);
                        sb.append(Audio305495.this.getString(R.string.metadata_current_listeners, Integer.valueOf(meta.currentListeners), Integer.valueOf(meta.uniqueListeners)));
                        sb.append(separator);
                        sb.append(Audio305495.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(meta.peakListeners)));
                        sb.append(separator);
                        sb.append(Audio305495.this.getString(R.string.metadata_max_listeners, Integer.valueOf(meta.maxListeners)));
                        sb.append(separator);
                        sb.append(Audio305495.this.getString(R.string.metadata_bitrate, Integer.valueOf(meta.bitrate)));
                        Audio305495.this.trackInfoShoutcast = sb.toString();
                    }
                    Audio305495.this.trackInfoArtist = "";
                    Audio305495.this.trackInfoAlbum = "";
                    Audio305495.this.trackInfoYear = "";
                    Audio305495.this.trackInfoDescription = aitem.description;
                    Audio305495.this.trackInfoScrollY = 0;
                    Audio305495.this.showingTrackInfo = true;
                    Audio305495.this.showDialog(2);
                    // Recording the uri makes the next lookup of the same stream show the empty
                    // dialog without fetching again.
                    if ((meta == null || meta == TrackMetadata.empty()) && Audio305495.this.differsFromLastBad(aitem.uri)) {
                        Audio305495.this.lastBadHtml = aitem.uri;
                    }
                }
            });
        }
    }

    /**
     * Null urls count as not different, so an item without a uri never starts a stream lookup.
     */
    private boolean differsFromLastBad(String url) {
        if (url == null) {
            return false;
        }
        if (url.equals(this.lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Id 2 is the info dialog, whose OK or cancel clears showingTrackInfo. Id 3 is an
     * indeterminate progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        Audio305495.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio305495.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel only has an effect while a lookup is running; removing the dialog
                        // makes the next showDialog(3) build a new one.
                        if (Audio305495.this.trackInfoTask != null) {
                            Audio305495.this.trackInfoTask.cancel(true);
                            Audio305495.this.trackInfoTask = null;
                            Audio305495.this.pendingTrackItem = null;
                            Audio305495.this.removeDialog(3);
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
     * Expands the refresh item's action view when the item exists; otherwise the flag defers the
     * animation until onCreateOptionsMenu finds the item.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Clears the deferred flag too, so a pending request cannot start the spinner after the work
     * has ended.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Builds the share line: the title with album, artist and year in parentheses, then the uri
     * when the item has one. For example title "Intro", album "Side A", artist "Band" gives "Intro
     * (Side A, Band)". With no title the uri is used alone. The result is always wrapped in the
     * listening_to string.
     */
    private String buildTrackTitle(AudioItem ai) {
        CharSequence title = "";
        if (ai != null) {
            String displayStr = ai.title;
            if (displayStr == null || displayStr.length() <= 0) {
                displayStr = ai.uri;
                if (displayStr == null || displayStr.length() <= 0) {
                    displayStr = "";
                } else {
                    displayStr = ai.uri;
                }
            } else {
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    displayStr = displayStr + " (";
                    if (hasAlbum) {
                        displayStr = displayStr + album;
                        if (hasArtist) {
                            displayStr = displayStr + ", " + artist;
                        }
                        if (hasYear) {
                            displayStr = displayStr + ", " + year;
                        }
                    } else if (hasArtist) {
                        displayStr = displayStr + artist;
                        if (hasYear) {
                            displayStr = displayStr + ", " + year;
                        }
                    } else if (hasYear) {
                        displayStr = displayStr + year;
                    }
                    displayStr = displayStr + ")";
                }
                if (ai.hasUrl()) {
                    if (displayStr.length() > 0) {
                        displayStr = displayStr + " ";
                    }
                    displayStr = displayStr + ai.uri;
                }
            }
            title = displayStr;
        }
        return getString(R.string.listening_to, title);
    }
}
