/*
 * Shows one fixed audio playlist in a RecyclerView with a control bar, and plays it through a
 * bound AudioService while a bound AudioCacheService tracks cached files. onCreate builds the
 * playlist from resource arrays, or asks Audio305644_PlaylistManager to load or rebuild it, with
 * PlaylistManagerReceiver taking the result. The playlist object is shared by this activity, the
 * list adapter and the service, and onServiceConnected, syncServicePlaylist and the receivers keep
 * those references in step. onStart binds both services and registers three receivers, and onStop
 * undoes each step so the next onStart can repeat it. A long press on a track opens a context menu
 * that sets sounds (write-settings, then storage permission), shares, manages cached files and
 * shows a track-info dialog fetched in the background.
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
 * Serves as the click listener for the control-bar buttons wired in onCreate, and as the row-click
 * and row-context-menu listener given to PlaylistAdapter in refreshTrackList. All user input from
 * the list and the bar therefore arrives in onClick, onItemClick, onCreateTrackContextMenu and
 * onContextItemSelected.
 */
public class Audio305644 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Bound cache service, set by cacheConnection and cleared on disconnect and in onStop. While
     * it is null, isFileCached reports false and the cache actions in onContextItemSelected start
     * AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService cacheService;
    /**
     * Cached title label. playTrackAt and onStop reset it to null on purpose, because
     * updateSeekBar copies the service's now-playing text into the title only when this field is
     * null. Clearing it forces the title to refresh on the next sync.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Last text put in the title label, stored even when the view is missing. It is saved as
     * StatusText and restored in onCreate. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static ParentChecker navigationHelper = new ParentChecker();
    private static boolean sessionStarted = true;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable,
     * saved as NeedRefreshAction and read in onCreateOptionsMenu.
     */
    private boolean refreshRequested;
    /**
     * The trackInfo strings, the scroll offset and showingTrackInfo hold what the track-info
     * dialog (id 2) displays. showTrackInfoDialog fills them, onPrepareDialog copies them into the
     * views, and onSaveInstanceState and onCreate carry them across recreation so the dialog can
     * be rebuilt.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog
     * reads it to start the fetch. It is cleared once a result is shown, on cancel and in
     * onDestroy, and saved as GettingTrackInfo so a restored progress dialog starts the fetch
     * again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it with interruption.
     */
    TrackInfoTask metadataTask;
    boolean showingTrackInfo;
    String trackInfoTitle;
    int trackInfoScrollY;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Resource value resolved once in onCreate through ColorResolver.resolve(this). -1 means it
     * has not been resolved yet. It is used only for the share-text fallback in the context menu.
     */
    int fallbackTitleRes = -1;
    /**
     * These two carry a pending sound request across the permission dialogs. The code is 1 for
     * ringtone, 2 for notification or 3 for alarm, and the argument is the track index. Both are
     * -1 when nothing is pending, and the paths that finish or abandon a request reset them.
     */
    private int pendingPermRequest = -1;
    private int pendingPermArg = -1;
    /**
     * Playlist shown in the list. onServiceConnected can replace it with the service's own
     * instance, and PlaylistManagerReceiver can replace it with a loaded one, so the adapter, this
     * field and the service may all point at one object.
     */
    private Playlist playlist;
    /**
     * Playback service taken from the binder in onServiceConnected. Disconnect does not clear it;
     * only onDestroy does. For that reason UI code checks isPlayingThisPlaylist rather than the
     * bound flag.
     */
    private AudioService audioService;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track resource arrays describe a playlist that must be expanded. It selects
     * loading through Audio305644_PlaylistManager in onCreate, saving in onStop and
     * AdManager.refresh in onRestart. It is saved as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private boolean initialLoad;
    /**
     * Set when the framework asks for a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private Toast toast = null;
    /**
     * Tint for active controls; the next field is the tint for inactive indicators. Both keep
     * these initial values only until applyToolbarColors runs. accentColor also keeps its value
     * there when the theme has no toolbar_theme attribute.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop.
     * serviceBindRequested is true from the bindService call until onStop. Checking both in
     * onStart and playTrackAt keeps playlistConnection from being bound twice, and onStop unbinds
     * when either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the track context
     * menu, and the share icon of the options menu. Each is checked both when the menu is built
     * and when an item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * Visibility phase of the blinking current-time label. Each run of the blinker runnable flips
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it runs on the main thread. Runnables posted
     * from showTrackInfoDialog and onPrepareDialog therefore touch views and dialogs on that
     * thread.
     */
    private final Handler handler = new Handler();
    private CacheLoader cacheRefresher;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Background colour applied to the music controls bar once the toolbar swatch arrives.
     */
    private int toolbarColor;
    /**
     * Refresh action item, present only after onCreateOptionsMenu has kept it. While it is null,
     * showRefreshing cannot show progress, so it sets progressPending and the menu code starts the
     * progress later.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * Background cache reconciliation task. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * URI of the last item whose info fetch returned no metadata. For a live stream with this same
     * URI, onPrepareDialog skips the network fetch and shows the empty dialog at once. Being
     * volatile, a write here is visible to any thread that reads it. It is saved as LastBad7Html.
     */
    volatile String lastBadHtml;
    private boolean cacheBound;
    /**
     * Connection for AudioService. On connect it reconciles the service's playlist with the local
     * one, syncs the seek bar and indicators, and may start the first track.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service, read with get(). The cast assumes that
            // this binding is answered by AudioService.
            Audio305644.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio305644.this.serviceBound = true;
            Audio305644.this.updateSeekBar();
            // A service that is already paused when binding completes restarts the blinking clock
            // that onStop stopped.
            if ((Audio305644.this.audioService.getState() == AudioService.PlaybackState.Paused) && Audio305644.this.blinker != null) {
                Audio305644.this.blinker.start();
            }
            if (Audio305644.this.playlist != null && Audio305644.this.audioService != null) {
                Playlist existingPlaylist = Audio305644.this.audioService.getPlaylist();
                // A non-empty service playlist that is the same as the local one replaces the
                // local one, so the list shows the service's current index and state. The adapter
                // is switched to that same object.
                if (existingPlaylist != null && existingPlaylist.size() != 0) {
                    if (Audio305644.this.playlist.isSameAs(existingPlaylist)) {
                        Audio305644.this.playlist = existingPlaylist;
                        Audio305644.this.audioService.startIndex = 0;
                        Audio305644.this.audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = Audio305644.this.recyclerView.getAdapter();
                        PlaylistAdapter playlistAdapter = adapter != null ? (PlaylistAdapter) adapter : null;
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(existingPlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist receives the local one with auto-play
                    // off, so binding alone does not start sound.
                    Audio305644.this.audioService.setPlaylist(Audio305644.this.playlist);
                    Audio305644.this.audioService.startIndex = 0;
                    Audio305644.this.audioService.setAutoPlay(false);
                }
                // initialLoad is true only on a fresh create, with no saved state. It is also
                // consumed by refreshTrackList. Whichever sees both the playlist and the service
                // first starts track 0, and clearing it keeps rotations and rebinds from
                // restarting playback. A service playing or paused on this same playlist is left alone.
                if (Audio305644.this.initialLoad) {
                    if (Audio305644.this.audioService.isStopped() || !Audio305644.this.playlist.isSameAs(Audio305644.this.audioService.getPlaylist())) {
                        Audio305644.this.playTrackAt(0);
                    }
                    Audio305644.this.initialLoad = false;
                }
            }
            // The indicators are drawn from the saved preferences, which is where setShuffleMode
            // and setRepeatMode store the modes.
            Audio305644.this.updateShuffleIndicator(Audio305644.this.getShuffleMode());
            Audio305644.this.updateRepeatIndicator(Audio305644.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its last reference until
            // onDestroy.
            Audio305644.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it switches the service to the cache file named
     * for this screen. On disconnect it drops every cache reference, which sends the context-menu
     * cache actions down their intent paths.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio305644.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio305644.this.cacheBound = true;
            Audio305644.this.cacheService.switchCache("Audio305644_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio305644.this.cacheBound = false;
            Audio305644.this.cacheRefresher = null;
            Audio305644.this.cacheService = null;
        }
    };
    /**
     * Runnable driven by BlinkTimer, which startBlinking, stopBlinking and onStop start and stop.
     * Each run flips the current-time label between shown and hidden, which makes the clock blink
     * while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio305644.this.timeCurrentView != null) {
                if (Audio305644.this.blinkVisible) {
                    Audio305644.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the label's space, so the neighbouring
                    // controls do not jump on every blink.
                    Audio305644.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Audio305644.this.blinkVisible = !Audio305644.this.blinkVisible;
            }
        }
    });
    /**
     * Self-rescheduling progress updater. Each run copies the service position into the seek bar
     * and the clock. It posts itself again after 1000 ms only while the service is playing, so
     * updates end on their own when playback pauses or stops. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio305644.this.audioService != null && Audio305644.this.seekBar != null) {
                int position = Audio305644.this.audioService.getPosition();
                if (position != -1) {
                    Audio305644.this.seekBar.setProgress(position);
                    Audio305644.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio305644.this.seekBar.setProgress(position);
                    Audio305644.this.setCurrentTimeText("0:00");
                }
                if (Audio305644.this.audioService.isPlaying()) {
                    Audio305644.this.seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for a track. Example: title "Track 1", album "Album", no artist and
     * year "2010" give "Track 1 (Album, 2010)". If the item hasUrl, a space and its uri follow.
     * With no title, the uri alone is used, or an empty string if there is no uri. The text is
     * always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if (item != null && item.title != null && item.title.length() > 0) {
            text = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            // A part counts only when it is non-null and non-empty. The bracketed group is added
            // only if at least one part counts, so a bare title stays bare.
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                StringBuilder append = new StringBuilder().append(text).append(" (");
                if (hasAlbum) {
                    text = append.append(album).toString();
                    if (hasArtist) {
                        text = text + ", " + artist;
                    }
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasArtist) {
                    text = append.append(artist).toString();
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasYear) {
                    text = append.append(year).toString();
                }
                text = text + ")";
            }
            if (item.hasUrl()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.uri;
            }
        } else if (item == null || item.uri == null || item.uri.length() <= 0) {
            text = "";
        } else {
            text = item.uri;
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. A null URI gives false, which sends a
     * live stream straight to the empty info dialog.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * A URL counts as cached only when the cache service is bound and a file exists at the path
     * the service maps the URL to. An empty URL or an unbound service gives false.
     */
    private boolean isFileCached(String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    /**
     * Result handler for a metadata fetch. It clears the task and the pending item at once. It
     * then posts the UI work to the main-thread handler: remove the progress dialog (id 3), fill
     * the trackInfo fields and show the info dialog (id 2).
     */
    void showTrackInfoDialog(AudioItem item, TrackMetadata metadata) {
        final AudioItem audioItem = item;
        final TrackMetadata trackMetadata = metadata;
        this.metadataTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio305644.this.removeDialog(3);
                    // Any metadata other than the shared empty instance adds the song title under
                    // the track title, after a blank line. It also builds the server block: online
                    // when status is non-zero, then current and unique listeners, peak listeners,
                    // maximum listeners and bitrate, one per line.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0) {
                            Audio305644.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
                        } else {
                            Audio305644.this.trackInfoTitle = audioItem.title;
                        }
                        Audio305644.this.trackInfoShoutcast = ((trackMetadata.status != 0 ? Audio305644.this.getString(R.string.metadata_status_online) : Audio305644.this.getString(R.string.metadata_status_offline)) + lineSeparator + Audio305644.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)}) + lineSeparator + Audio305644.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackMetadata.peakListeners)}) + lineSeparator + Audio305644.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackMetadata.maxListeners)}) + lineSeparator + Audio305644.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackMetadata.bitrate)}));
                    } else {
                        Audio305644.this.trackInfoTitle = audioItem.title;
                        Audio305644.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections for every fetched result.
                    Audio305644.this.trackInfoArtist = "";
                    Audio305644.this.trackInfoAlbum = "";
                    Audio305644.this.trackInfoYear = "";
                    Audio305644.this.trackInfoDescription = audioItem.description;
                    // A new result resets the scroll offset to 0. Only a dialog restored after
                    // recreation uses a saved offset.
                    Audio305644.this.trackInfoScrollY = 0;
                    Audio305644.this.showingTrackInfo = true;
                    Audio305644.this.showDialog(2);
                    // An empty result records the URI in lastBadHtml. A later request for the same
                    // live stream then shows the empty dialog directly instead of fetching again.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && Audio305644.this.isDifferentFromLastHtml(audioItem.uri)) {
                        Audio305644.this.lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps the current image. SEQUENTIAL and any other value
     * reset the image and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, then updates
     * the indicator. It stores the mode name under PLAYLIST_MODE in the shared AudioActivity
     * preferences and shows the optional toast. A null or empty toast shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's list is shuffled on its own only when there is no local list or
        // hasSameOrder reports that its order differs from the local list.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so getShuffleMode sees the new value the next time it
        // reads, for example from onPrepareOptionsMenu.
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Picks the image and tint of the repeat indicator. ONE_TRACK uses the repeat-one image and
     * ALL_TRACKS the plain repeat image, both with the accent tint. OFF and any other value use
     * the plain image with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, then redraws the indicator,
     * stores the name under REPEAT_MODE and shows the optional toast. Either object may be
     * missing, but the preference is written anyway, so getRepeatMode returns the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing
     * the dialog with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the caller reports active playback and the service holds
     * this playlist; otherwise the play button shows. Exactly one of the two is visible after each
     * call. Both views are looked up on first use and then cached.
     */
    private void updatePlayPauseButtons(boolean show) {
        if (show && isPlayingThisPlaylist()) {
            show = true;
        } else {
            show = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is reused, so repeated taps on shuffle or repeat replace its text instead of
     * queuing several toasts.
     */
    private void showToast(String toast) {
        if (toast != null && toast.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toast);
                this.toast.show();
            }
        }
    }

    /**
     * Computes accentColor and inactiveColor, then tints the control bar. A toolbarLinkColor of -1
     * means the primary colour of the toolbar_theme is used; any other value is taken as given.
     * The inactive colour is the theme's secondary colour, with the accent as its fallback, and
     * stays equal to the accent when the theme has no toolbar_theme.
     */
    private void applyToolbarColors(int toolbarLinkColor) {
        if (toolbarLinkColor == -1) {
            int attrRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrRes != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attrRes));
            }
        } else {
            this.accentColor = toolbarLinkColor;
        }
        this.inactiveColor = this.accentColor;
        int attrRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrRes != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attrRes), this.accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView2 = (TextView) findViewById(R.id.track_title);
        if (trackTitleView2 != null) {
            trackTitleView2.setTextColor(this.accentColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.accentColor);
        }
    }

    /**
     * Entry point for setting a track as a sound once write-settings is allowed. If storage
     * permission is already granted, it calls setAsSound at once for code 1, 2 or 3 and clears the
     * pending pair. Otherwise it keeps the pair and asks for the permission.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingPermRequest = requestCode;
        this.pendingPermArg = trackIndex;
        // Without the grant, the code either explains first or asks
        // directly, and the action continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio305644.this.pendingPermRequest = -1;
                                Audio305644.this.pendingPermArg = -1;
                                return;
                            // The saved request code is reused as the
                            // permission request code, so onRequestPermissionsResult can map it
                            // back to a sound type.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio305644.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio305644.this.pendingPermRequest);
                                return;
                            default:
                                Audio305644.this.pendingPermRequest = -1;
                                Audio305644.this.pendingPermArg = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio305644.this.pendingPermRequest = -1;
                        Audio305644.this.pendingPermArg = -1;
                    }
                });
                return;
            } else {
                // The request code passed here is the sound code 1, 2 or 3, which
                // onRequestPermissionsResult maps back to a sound type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        }
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingPermRequest = -1;
        this.pendingPermArg = -1;
    }

    /**
     * Hands a track to SetRingtoneService after checking, in order, that external storage is
     * mounted, a playlist exists, the index gives an item, the item is not a live stream, and, for
     * a ringtone only, that the device has telephony. Each failed check shows its own long toast.
     * Example: an alarm request on a device without a phone passes the last check, while a
     * ringtone request fails it.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The service receives the item, the playlist's folder and the
                            // RingtoneManager type as extras.
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            service.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(service);
                            return;
                        }
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * Plays one row. The local index moves first. When the adapter yields an item and the service
     * is known, the local playlist is given to the service and a play intent carrying TRACK_INDEX
     * is sent. Without a service only the index changes, and the track starts later from
     * onServiceConnected or from a play tap.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? ((PlaylistAdapter) adapter).getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes the next updateSeekBar reload the now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                // The same play intent is used for binding. BIND_AUTO_CREATE creates the
                // service if needed, and onServiceConnected then syncs the controls.
                this.serviceBindRequested = true;
                bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Returns "audio_event", built from the lower-cased activity type.
     */
    private static String getEventName() {
        String activityTypeForAnalytics = "Audio".toLowerCase();
        return activityTypeForAnalytics + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * The text is stored in statusText before the view lookup, so it is kept and saved even when
     * the layout has no title view.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks Audio305644_PlaylistManager to rebuild the playlist from the track resource arrays and
     * save the result to Audio305644_playlist.json. A fresh playlist carrying this screen's id,
     * the current modes and the owner class is handed over through the manager's static setter
     * before the intent is sent. The answer arrives in PlaylistManagerReceiver as
     * PLAYLIST_EXPANDED or ERROR, and both stop the refresh progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305644.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305644_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305644/playlist_788346_504518_305644";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio305644_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305644_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305644_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305644_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305644_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305644_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshing();
    }

    /**
     * Binds the current playlist to the list. The adapter is created once and afterwards only
     * given the new playlist, and the list scrolls to the row saved under listIndex. On a first
     * load with both playlist and service present, track 0 starts when the service is stopped, or
     * paused on another playlist. A service that is playing another playlist keeps playing.
     */
    private void refreshTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio305644));
            } else {
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                PlaylistAdapter playlistAdapter = adapter != null ? (PlaylistAdapter) adapter : null;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }
            if (this.initialLoad && this.playlist != null && this.audioService != null) {
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                this.initialLoad = false;
            }
        }
    }

    /**
     * Reads the repeat mode from the shared AudioActivity preferences, defaulting to OFF. valueOf
     * throws on a stored name that is not a RepeatMode constant. The fallback to the playlist,
     * then the service, is used only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL. The same
     * valueOf rule applies.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the list position and playback details in this activity's own preferences: listIndex,
     * which refreshTrackList reads back, and, when a playlist exists, the name of its playback
     * state and its current index. It runs in onPause and before a manual refresh. It does nothing
     * before the layout manager exists.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            // This is the first fully visible row. NO_POSITION, meaning no row is fully visible, is stored
            // as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * True whenever the service's playlist is the same as the local one, whatever the playback
     * state, so paused and stopped count too. Most UI updates and every service broadcast are
     * gated on this check.
     */
    private boolean isPlayingThisPlaylist() {
        if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Before API 23 (M) there is no write-settings grant to ask for, so the answer is always true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports
        // a device without a phone.
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Saves the pending pair and asks the user to open the system write-settings screen for this
     * package. The positive button starts that screen with request code 50, and onActivityResult
     * continues with the storage step. The negative button, any other button and cancelling all
     * clear the pair.
     */
    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        this.pendingPermRequest = type;
        this.pendingPermArg = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio305644.this.pendingPermRequest = -1;
                        Audio305644.this.pendingPermArg = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        Audio305644.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio305644.this.pendingPermRequest = -1;
                        Audio305644.this.pendingPermArg = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio305644.this.pendingPermRequest = -1;
                Audio305644.this.pendingPermArg = -1;
            }
        });
    }

    // Adopts the freshly loaded playlist into the service, keeping the current track position.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. If the service has a playlist, the
        // new one takes over the service's playback state and, when needed, a current index found
        // from the service. The new list then replaces the service's, unless the service holds an
        // unrelated playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list still matches the local one, its index is trusted and no
                // search is made. Otherwise the new list must be the same playlist as the
                // service's, or the service keeps its own list untouched.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept if it still points at the item the service
                    // is playing. Otherwise the item is looked up in the new list, first as an
                    // item and then by URI, so a rebuilt list of new objects still finds the
                    // track. A result of -1 leaves the new list's index unchanged.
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
     * Stopping also forces the label visible, because the blinker may have left it hidden partway
     * through a cycle.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Resets the seek bar and the clock to 0:00 for a stopped player. The bar is looked up again
     * if onStop cleared it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts the refresh progress by expanding the refresh action view. Before the menu exists,
     * the request is kept in progressPending, which is saved across recreation and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshing() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Collapses the refresh action view if there is one, and drops any deferred request.
     */
    void hideRefreshing() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Syncs the seek bar with the service. The bar is looked up on every call because onStop
     * clears it. It is enabled only while the service holds this playlist. With a track loaded,
     * max becomes the duration, the clock and total labels are filled (-1 shows 0:00) and the
     * progress runnable starts when playing. In every other case the bar is disabled.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is copied from the service only when the cached view is null,
                    // which playTrackAt and onStop arrange.
                    if (this.trackTitleView == null) {
                        setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is installed on every call. Only changes made by the user are
                // acted on. The service seeks only while it holds this playlist, but the clock
                // follows the thumb in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio305644.this.audioService != null) {
                            if (Audio305644.this.isPlayingThisPlaylist()) {
                                Audio305644.this.audioService.seekTo(progress);
                            }
                            Audio305644.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play/pause pair follows the service's playing state after each sync.
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * Sends the current playlist to Audio305644_PlaylistManager to be saved into
     * Audio305644_playlist.json. The playlist travels through the manager's static setter, which
     * is called before the SAVE intent is sent. The reply is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305644.PlaylistManager.action.SAVE", null, this, Audio305644_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305644_playlist.json");
        Audio305644_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * A row tap plays that row. Negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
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
     * Builds the menu for one track. Each item carries the track index as its item id and its
     * action as its group id: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Track
     * info is offered only when the index yields an item, and the ringtone entry only on devices
     * with telephony. An invalid index gets an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int track) {
        if (this.playlist != null && this.playlist.isValidIndex(track)) {
            AudioItem item = this.playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, track, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305644_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Parent navigation is allowed when the shared helper finds the parent under the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A primary colour other than -1 paints the controls bar. The secondary colour is passed on
     * unchanged, so a -1 there makes applyToolbarColors take the theme's colours.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(secondaryColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the write-settings screen returns, the saved sound request moves on to the
     * storage-permission step only if the grant now exists and both pending values are set.
     * Otherwise the pair is cleared. Other request codes go straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermRequest != -1 && this.pendingPermArg != -1) {
                    requestStoragePermission(this.pendingPermRequest, this.pendingPermArg);
                }
            } else {
                this.pendingPermRequest = -1;
                this.pendingPermArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the local playlist to the service and starts it at the
     * local current index (0 with no playlist) with PLAYER_TYPE 0. Pause and stop send the
     * matching service actions. None of these does anything while the service is unknown.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent streamIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    streamIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);
                    streamIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    startService(streamIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }
            if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return;
            }
            if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            }
            // Previous and next go through the service only when it holds this playlist. Otherwise
            // only the local index moves and the rows are redrawn to show the new current track,
            // without starting playback. With no playlist a toast explains.
            if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, deciding from the saved
            // mode rather than from the playlist.
            if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            }
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
     * Dispatches a context item by its group id. Groups 1 to 3 set a sound, checking
     * write-settings before storage permission. 4 shares, and 14 and 15 play. 16 pauses and 17
     * stops, but only for the track that is current in the service. 18 restarts or resets a cached
     * size, 11 and 12 download, 19 deletes and 13 cancels a download. 6 opens track info. Unknown
     * groups go to the superclass; handled ones return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu. -1 means no track, and the
        // event goes to the superclass.
        int track = item.getItemId();
        if (track != -1) {
            int id = item.getGroupId();
            // A sound request asks for write-settings first when it is missing. onActivityResult
            // then continues to the storage step with the same code and track.
            if (id == 1) {
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, track);
                    } else {
                        requestWriteSettingsPermission(1, track);
                    }
                }
            } else if (id == 2) {
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, track);
                    } else {
                        requestWriteSettingsPermission(2, track);
                    }
                }
            } else if (id == 3) {
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, track);
                    } else {
                        requestWriteSettingsPermission(3, track);
                    }
                }
            } else if (id == 4) {
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(track);
                        if (audioItem != null) {
                            // The share text comes from buildNowPlayingText. The fallback built
                            // from fallbackTitleRes applies only if that text comes back empty. An
                            // index with no item shows a toast, and no chooser opens.
                            String msg = buildNowPlayingText(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, new Object[]{ColorResolver.resolve(this, this.fallbackTitleRes)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", msg);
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
            } else if (id == 14) {
                playTrackAt(track);
                getEventName();
                getActivityTitleForAnalytics();
            } else if (id == 15) {
                playTrackAt(track);
                getEventName();
                getActivityTitleForAnalytics();
            } else if (id == 16) {
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track. Auto-play is turned off before the action is sent.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == 17) {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == 18) {
                // For the track current in the service, playback seeks to 0 and the cached size
                // for its URI is reset to 0. For any other track only the cached size is reset,
                // which needs the cache service. The rows are redrawn only when something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(track), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getUri(track), 0);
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
            } else if (id == 11) {
                // Downloads a cacheable track that is not a live stream. With the cache service
                // bound it is called directly with true as its last argument; otherwise a DOWNLOAD
                // intent with AUTOPLAY true starts the service. Group 12 below does the same with
                // false.
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(track);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadItem(downloadItem.uri, false, true);
                        } else {
                            Intent download = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", downloadItem.uri);
                            download.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                            startService(download);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            } else if (id == 12) {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(track);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadItem(audioItem.uri, false, false);
                        } else {
                            Intent pinTrackIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            pinTrackIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                            pinTrackIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                            startService(pinTrackIntent);
                        }
                    }
                }
            } else if (id == 19) {
                // Deletes the track's cached data, directly through the bound service or with a
                // DELETE intent.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(track);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteTrackIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteTrackIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                            startService(deleteTrackIntent);
                        }
                    }
                }
            } else if (id == 13) {
                // Cancelling needs the bound service; this action has no intent path.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(track);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
            } else if (id == 6) {
                // Track info stores the item and shows the progress dialog (id 3). onPrepareDialog
                // then starts the fetch for pendingTrackInfoItem.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(track);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
            } else {
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen. It inflates the control bar into its stub, wires the buttons, sets up the
     * list and restores the track-info and status state, then obtains the playlist. A load through
     * the manager starts only when the manager is not already expanding; otherwise the work in
     * progress delivers its result to PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305644_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, the stub itself is hidden.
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The list must exist in audio_main, because later code uses recyclerView without null
        // checks.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.fallbackTitleRes == -1) {
            this.fallbackTitleRes = ColorResolver.resolve(this);
        }
        boolean hasTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // hasTrackInfo is true when a fetch was running or the info dialog was open. It
            // decides below which maximum age goes with the load request.
            hasTrackInfo = this.pendingTrackInfoItem != null || this.showingTrackInfo;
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
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshRequested = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh start, with no saved state, may start track 0 on its own.
        this.initialLoad = savedInstanceState == null;
        if (!Audio305644_PlaylistManager.isExpanding(this)) {
            // An expandable playlist is loaded in the background from Audio305644_playlist.json by
            // the manager. The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
            // starts an expansion.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305644_track_types, R.array.Audio305644_track_files);
            if (this.playlistExpandable) {
                this.refreshRequested = true;
                // forceReplace is true only when no track-info dialog is open or pending, in this
                // run or in the saved state.
                boolean forceReplace = false;
                if (!this.showingTrackInfo && !hasTrackInfo) {
                    forceReplace = true;
                }
                // This age limit is passed with the load request only
                // when no track-info work has to survive. Otherwise 0 is passed.
                long maxAge = forceReplace ? DateUtils.DAY_IN_MILLIS : 0L;
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305644.PlaylistManager.action.LOAD", null, this, Audio305644_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305644_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // A playlist that is not expandable is built at once from the four track arrays,
                // with this screen's id, the saved modes and the owner class, and shown straight
                // away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305644/playlist_788346_504518_305644";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio305644_track_files, R.array.Audio305644_track_titles, R.array.Audio305644_track_descriptions, R.array.Audio305644_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();
                refreshTrackList();
            }
        } else {
            // While the manager is still busy, a fresh start works out the flags itself, and a
            // recreated activity keeps the restored ones.
            if (savedInstanceState == null) {
                this.refreshRequested = Playlist.isExpandable(this, R.array.Audio305644_track_types, R.array.Audio305644_track_files);
                this.playlistExpandable = this.refreshRequested;
            }
            if (Audio305644_PlaylistManager.isLoading(this)) {
                showRefreshing();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // Colours come from the theme here; onToolbarSwatchReady may apply others later.
        applyToolbarColors(-1);
    }

    /**
     * Creates the managed dialogs. Id 2 is the track-info dialog, built on an inflated
     * audio_track_info view kept in trackInfoView. Id 3 is the indeterminate progress dialog shown
     * while info is fetched. Closing dialog 2 with OK or back clears showingTrackInfo, so it is
     * not restored later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio305644.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio305644.this.showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request gets a freshly created one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio305644.this.metadataTask != null) {
                            Audio305644.this.metadataTask.cancel(true);
                            Audio305644.this.metadataTask = null;
                            Audio305644.this.pendingTrackInfoItem = null;
                            Audio305644.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu. The share item shows as an icon at all times when enabled, and is
     * removed otherwise. The refresh item is kept only when refreshRequested is set; keeping it
     * stores the reference and starts any refresh progress deferred in progressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareIconEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshRequested) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefreshing();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running metadata fetch so its result does not reach a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Handles the options menu. The repeat items need a playlist, and the shuffle items always
     * apply. Share prefers the service's now-playing text unless it is empty or the no_track
     * string, adding the current item's uri when it has a URL. Without a track it uses the local
     * current item, and with nothing at all it falls back to the activity title.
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
                // Refresh saves the scroll position first, because the new playlist rebinds the
                // list and refreshTrackList restores the saved row.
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
            case R.id.share:
                String msg = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, new Object[]{this.getString(R.string.Audio305644_activity_title)});
                }
                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", msg);
                startActivity(share);
                handled = true;
                break;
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
     * The list position is saved on every pause, so the next refreshTrackList can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * Prepares the managed dialogs each time they are shown, including when they are restored
     * after recreation. For id 2 it copies the trackInfo fields into the views and hides the
     * heading, divider and text of every empty section. For id 3 it starts the fetch for
     * pendingTrackInfoItem.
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
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable, once the view has
                    // been laid out with the new text.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio305644.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        if (id == 3) {
            // A live stream uses StreamTrackInfoTask, unless its URI is the last one that returned
            // no metadata, in which case an empty dialog shows at once. Assets are read through a
            // file descriptor, and other items use RemoteTrackInfoTask on their URI.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        RemoteTrackInfoTask.Listener remoteListener = new Audio305644TrackCallback(this, item);
                        StreamTrackInfoTask task = new StreamTrackInfoTask(remoteListener);
                        this.metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoDialog(item, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                TrackInfoListener fileListener = new Audio305644TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
                    this.metadataTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is prefixed with the playlist folder when there is one.
                        // Folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
                        // folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio305644.this.showTrackInfoDialog(item, TrackMetadata.empty());
                                }
                            });
                            return;
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(fileListener);
                this.metadataTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed and a
            // toast explains.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio305644.this.removeDialog(3);
                        Toast.makeText(Audio305644.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Each time the menu is shown, checks the shuffle and repeat sub-menu items that match the
     * saved modes, so they stay in step with the control-bar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedRepeatItem = repeatSubMenu.findItem(repeatItemId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound codes passed to requestPermissions. A grant runs
     * setAsSound for the saved track, while a denial or an empty result does nothing. The pending
     * pair is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermArg, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermRequest = -1;
        this.pendingPermArg = -1;
    }

    @Override
    protected void onUserLeaveHint() {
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The track-info scroll offset is read from the live scroll view
     * and written only while the info dialog is showing; otherwise the key is absent and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View focusView = this.trackInfoView.findViewById(R.id.scrollview);
            if (focusView != null) {
                this.trackInfoScrollY = focusView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", this.refreshRequested);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with its START action and PLAYER_TYPE 0 unless a bind already exists or
     * has been requested, and binds the cache service, keeping whether that bind succeeded. Each
     * receiver is created and registered only while its field is null, which onStop arranges.
     * updateSeekBar runs here and again on connect, because this first call may find no service
     * yet.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter ringtoneFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305644.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305644.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305644.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless a save is already running, and the
     * cache task is cancelled. Both services are unbound and their flags cleared so onStart binds
     * again, and the three receivers are unregistered and cleared. The cached views are dropped so
     * the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio305644_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A requested bind is enough to unbind, because bindService registers the connection even
        // before onServiceConnected runs.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playlistConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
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
        // The blink timer is stopped here. onServiceConnected starts it again after the rebind.
        if (this.blinker != null) {
            this.blinker.stop();
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshing();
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
     * Receives the results and errors of Audio305644_PlaylistManager for this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean attachToService = true;
            String action = intent.getAction();
            // attachToService is decided before the local playlist is replaced. It stays true only
            // when the service is known and its playlist is missing or the same as the old local
            // one. It is false whenever the service is null, which guards the service calls below.
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305644.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio305644.this.audioService == null
                        || Audio305644.this.audioService.getPlaylist() != null && !Audio305644.this.audioService.getPlaylist().isSameAs(Audio305644.this.playlist)) {
                    attachToService = false;
                }
                // The loaded playlist takes the saved modes, is synced into the service, shown and
                // saved, and is handed to the service again when attached. The seek bar and the
                // blinking clock then catch up with the service state.
                Playlist.RepeatMode repeatMode = Audio305644.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio305644.this.getShuffleMode();
                Playlist loaded = Audio305644_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio305644.this.playlist = loaded;
                    Audio305644.this.playlist.repeatMode = repeatMode;
                    Audio305644.this.playlist.shuffleMode = shuffleMode;
                    Audio305644.this.syncServicePlaylist(Audio305644.this.playlist);
                    Audio305644.this.refreshTrackList();
                    Audio305644.this.updateShuffleIndicator(Audio305644.this.getShuffleMode());
                    Audio305644.this.updateRepeatIndicator(Audio305644.this.getRepeatMode());
                    Audio305644.this.savePlaylist();
                    if (attachToService) {
                        Audio305644.this.audioService.setPlaylist(Audio305644.this.playlist);
                        Audio305644.this.audioService.startIndex = 0;
                    }
                    Audio305644.this.updateSeekBar();
                    if (Audio305644.this.audioService != null && Audio305644.this.isPlayingThisPlaylist()
                            && Audio305644.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio305644.this.startBlinking();
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is rebuilt from the resources.
                Audio305644.this.expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305644.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expansion is handled like a load, but without saving here, since the expand
                // request already asked the manager to save. The refresh progress stops whether or
                // not a playlist came back.
                if (Audio305644.this.audioService == null
                        || Audio305644.this.audioService.getPlaylist() != null && !Audio305644.this.audioService.getPlaylist().isSameAs(Audio305644.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio305644.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio305644.this.getShuffleMode();
                Playlist expanded = Audio305644_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio305644.this.playlist = expanded;
                    Audio305644.this.playlist.repeatMode = repeatMode;
                    Audio305644.this.playlist.shuffleMode = shuffleMode;
                    Audio305644.this.syncServicePlaylist(Audio305644.this.playlist);
                    Audio305644.this.refreshTrackList();
                    Audio305644.this.updateShuffleIndicator(Audio305644.this.getShuffleMode());
                    Audio305644.this.updateRepeatIndicator(Audio305644.this.getRepeatMode());
                    if (attachToService) {
                        Audio305644.this.audioService.setPlaylist(Audio305644.this.playlist);
                        Audio305644.this.audioService.startIndex = 0;
                    }
                }
                Audio305644.this.hideRefreshing();
            } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305644.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305644.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus constant name, because
                    // valueOf throws on any other string. Only ERROR_EXPANDING changes the screen.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio305644.this.hideRefreshing();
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
     * Mirrors AudioService broadcasts in the controls. A broadcast is ignored unless the service
     * holds this playlist, so a service playing a different playlist leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio305644.this.isPlayingThisPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState constant name, because valueOf
                    // throws on null or on any other string.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title, the pause button and a clock reset to
                        // 0:00. Stopped resets the bar, shows play and blanks the title unless it
                        // already reads no_track. Playing resyncs the bar, which restarts the
                        // progress runnable. Paused shows play and starts the blinking clock.
                        case Preparing:
                            if (Audio305644.this.audioService != null) {
                                Audio305644.this.setTrackTitleText(Audio305644.this.audioService.getNowPlayingText());
                            }
                            Audio305644.this.updatePlayPauseButtons(true);
                            Audio305644.this.stopBlinking();
                            if (Audio305644.this.seekBar != null) {
                                Audio305644.this.seekBar.setProgress(0);
                            }
                            Audio305644.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio305644.this.resetSeekBar();
                            Audio305644.this.updatePlayPauseButtons(false);
                            Audio305644.this.stopBlinking();
                            if (Audio305644.this.statusText != null
                                    && !Audio305644.this.statusText.equals(Audio305644.this.getString(R.string.no_track))) {
                                Audio305644.this.setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            Audio305644.this.updateSeekBar();
                            Audio305644.this.updatePlayPauseButtons(true);
                            Audio305644.this.stopBlinking();
                            break;
                        case Paused:
                            Audio305644.this.updatePlayPauseButtons(false);
                            Audio305644.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows, so the current-track markers follow the
                    // service.
                    RecyclerView.Adapter adapter = Audio305644.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio305644.this.seekBar != null) {
                        int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        Audio305644.this.seekBar.setProgress(position);
                        Audio305644.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows the no_track string. Non-empty text that arrives while the
                    // service is stopped is blanked, unless the title already reads no_track.
                    String text = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (Audio305644.this.audioService != null && Audio305644.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio305644.this.statusText != null
                                && !Audio305644.this.statusText.equals(Audio305644.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio305644.this.getString(R.string.no_track);
                    }
                    Audio305644.this.setTrackTitleText(text);
                } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)
                        && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // Service errors are shown in the title label.
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio305644.this.setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with playback,
     * off the main thread. host must be set before execute, because every step reads through it.
     * The result says whether any record changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio305644 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.host.playlist != null && this.host.cacheService != null) {
                // When CachePreferences.isCacheEnabled is false, every complete record is marked
                // incomplete; when it is true, only records whose file no longer exists are.
                // QUEUED records are downloaded only when isAutoDownloadEnabled is true.
                boolean autoDownload = CachePreferences.isCacheEnabled();
                boolean cachePlaylist = CachePreferences.isAutoDownloadEnabled();
                if (this.host.audioService != null) {
                    // The service's current item is compared only when the service holds this
                    // playlist; otherwise the empty item is used for the comparison.
                    boolean isServicePlaylist = this.host.playlist.isSameAs(this.host.audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ? this.host.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.host.playlist.size();
                    changed = false;
                    // The loop checks isCancelled for each track, so the cancel in onStop ends it
                    // between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = this.host.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);
                            if (this.host.cacheService.containsItem(url)) {
                                CacheItem cacheItem = this.host.cacheService.getCacheItem(url);
                                if (cacheItem.complete && !(autoDownload && this.host.isFileCached(url))) {
                                    this.host.cacheService.setItemComplete(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState currentStatus = cacheItem.state;
                                if (cachePlaylist && currentStatus == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        this.host.cacheService.downloadItem(track.uri, false, false);
                                    }
                                } else if ((currentStatus == CacheItem.CacheState.PLAYING || currentStatus == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrentTrack)) {
                                    this.host.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record is then set from the live service state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves the record unchanged.
                            if (isServicePlaylist && isCurrentTrack) {
                                if (this.host.audioService.isPlaying()) {
                                    if (this.host.audioService.isStreaming()) {
                                        this.host.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.host.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.host.audioService.isPaused()) {
                                    this.host.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the completeness check runs.
                    int trackCount = this.host.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = this.host.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (this.host.cacheService.containsItem(url) && this.host.cacheService.getCacheItem(url).complete && !(autoDownload && this.host.isFileCached(url))) {
                                this.host.cacheService.setItemComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.host.playlist != null) {
                    AudioCacheService service = this.host.cacheService;
                }
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only for a true result from a task that was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.host.recyclerView != null) {
                RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
