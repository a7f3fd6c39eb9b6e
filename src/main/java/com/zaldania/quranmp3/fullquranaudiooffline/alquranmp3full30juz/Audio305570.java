/*
 * Runs a playlist screen: it builds or loads one fixed playlist, lists it in a RecyclerView, and
 * drives playback by sending intents to a bound AudioService, while a bound AudioCacheService
 * tracks downloaded copies. onCreate either builds the playlist from resource arrays or asks
 * Audio305570_PlaylistManager to load it, and PlaylistManagerReceiver adopts whatever playlist the
 * manager publishes. onStart binds both services and registers three receivers, and onStop undoes
 * each of them. AudioServiceReceiver and a one-second poll keep the seek bar, times and buttons in
 * step with the service. Per-track context actions chain through permission dialogs using the
 * shared pendingRequestCode and pendingTrackIndex pair.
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
 * Serves as the click listener for the control buttons and as the PlaylistAdapter callback for row
 * taps and row context menus, so onClick, onItemClick and onCreateTrackContextMenu all land here;
 * onContextItemSelected then carries out the chosen menu entry.
 */
public class Audio305570 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Created in onCreate. savePlaylistPosition reads its first fully visible row, and refreshList
     * scrolls back to the stored row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private static boolean isFirstLaunch;
    /**
     * One checker shared by every instance, created in the static block and queried by
     * isParentReachable.
     */
    private static ParentChecker parentChecker;
    /**
     * -1 means not resolved yet; onCreate fills it from ColorResolver the first time, and the
     * share fallback in onContextItemSelected passes it on.
     */
    int defaultAccentColor;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Code of the set-as request that is waiting on a dialog, permission prompt or settings
     * screen: 1 ringtone, 2 notification sound, 3 alarm, -1 none. It is always written together
     * with pendingTrackIndex and cleared together with it.
     */
    private int pendingRequestCode;
    /**
     * Holds the playlist row index of the pending request. -1 means nothing is pending.
     */
    private int pendingTrackIndex;
    /**
     * Repeats the blink runnable built in the constructor. It is started when the service reports
     * Paused and stopped on Preparing, Stopped, Playing and in onDestroy.
     */
    private BlinkTimer blinker;
    /**
     * The screen's playlist. It is either built locally in onCreate or replaced by the manager's
     * published playlist, and it may become the very object the service holds when
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ServiceConnection serviceConnection;
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    /**
     * True from the moment a bind is requested until onStop, so onStart and playTrackAt don't bind
     * a second time while a bind is pending.
     */
    private boolean serviceStarting;
    private AudioServiceReceiver audioReceiver;
    private ServiceConnection cacheConnection;
    private AudioCacheService cacheService;
    /**
     * Set from the return value of bindService in onStart and by the cache connection callbacks;
     * it guards the unbind in onStop.
     */
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays. When true, the
     * playlist comes from the manager service, onStop saves it to file and onRestart refreshes
     * ads. The flag is kept in the saved bundle.
     */
    private boolean playlistExpandable;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean retainingConfig;
    private int toolbarColor;
    private int activeColor;
    private int inactiveColor;
    /**
     * The refresh menu item, or null before the menu is built or after onCreateOptionsMenu removed
     * it; showRefreshAction and hideRefreshAction act on it.
     */
    private MenuItem refreshItem;
    /**
     * Records that refresh progress was asked for while refreshItem was null. onCreateOptionsMenu
     * replays the request once the item exists, and the flag survives recreation in the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and saved in the bundle.
     */
    private boolean needRefreshAction;
    private boolean needsRefresh;
    private int lastRotation;
    /**
     * Last text given to setTrackTitle. It is saved in the bundle and compared with the no_track
     * string to decide whether Stopped and NOW_PLAYING_TEXT_CHANGED broadcasts clear or replace
     * the title.
     */
    private String statusText;
    /**
     * Feature switches, all set true in the constructor. They gate which context-menu entries
     * onCreateTrackContextMenu adds, whether onContextItemSelected acts on them, and whether the
     * share action stays in the options menu.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareActionEnabled;
    private PlayerType playerType;
    /**
     * True while the track-info dialog (id 2) is meant to be up. Its OK and cancel handlers clear
     * it, it is saved in the bundle, and in onCreate it forces a zero max age on the playlist
     * load.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Saved scroll offset of the info dialog's scroll view. onSaveInstanceState reads the live
     * value, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2. Each lookup path fills them before
     * showDialog(2), onPrepareDialog copies them into the views, and they pass through the bundle
     * so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is waiting or running behind progress dialog 3. onPrepareDialog reads
     * it to start the lookup, and it is saved under "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * Uri of a stream whose metadata lookup came back empty or failed with code -1 or -3.
     * isDifferentFromLastHtml compares against it, so that stream is shown with empty metadata
     * instead of being queried again. It is declared volatile, so a write made on one thread is
     * seen by reads on another.
     */
    volatile String lastBad7Html;
    /**
     * Lookup currently running for dialog 3, or null. It is cancelled with interruption when the
     * progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Cache reconciliation task. onStop cancels it with interruption and drops the reference.
     */
    private Audio305570.CacheRefreshTask cacheTask;
    private CacheLoader cacheCallback;
    
    /**
     * Sets defaults and builds the callbacks used later: the handler, the one-second progress
     * poll, the audio and cache service connections and the blink timer. The Handler is created on
     * the thread that constructs the activity, which for an Activity is the main thread, so later
     * posts to it run there.
     */
    public Audio305570() {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // Both tints keep this value until applyToolbarColors replaces them from the toolbar theme
        // or swatch.
        activeColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        serviceStarting = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareActionEnabled = true;
        blinkVisible = false;
        handler = new Handler();
        // Refreshes the seek bar position and current time from the service. It then reposts
        // itself on the seek bar every 1000 ms, but only while the service reports playing, so the
        // loop ends by itself once playback pauses or stops. updateSeekBar posts it first.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (Audio305570.this.seekBar != null) {
                        final int position = audioService.getPosition();
                        if (position != -1) {
                            Audio305570.this.seekBar.setProgress(position);
                            Audio305570.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Audio305570.this.seekBar.setProgress(position);
                            Audio305570.this.setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            Audio305570.this.seekBar.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
        defaultAccentColor = -1;
        // When bound, keeps the activity and the service on one playlist. If the service holds the
        // same content, the screen adopts the service's object so both see one current index and
        // one state. If the service has no playlist or an empty one, the screen's playlist is
        // handed over instead.
        serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is expected to be a ServiceBinder; its serviceReference supplies the
                // service object.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                Audio305570.this.updateSeekBar();
                // A service that is already paused when the connection is made starts the blinking
                // time display immediately.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Audio305570.this.blinker != null) {
                        Audio305570.this.blinker.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // startIndex is reset to 0 each time the screen hands a playlist to
                            // the service or adopts one; here auto-play is also turned off.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // needsRefresh is true only after a fresh launch with no saved bundle. It is
                    // consumed by whichever of this callback and refreshList first sees both a
                    // playlist and a service, so track 0 is queued at most once per launch. As in
                    // refreshList, a service playing or paused on this same playlist is left alone.
                    if (needsRefresh) {
                        if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                            Audio305570.this.playTrackAt(0);
                        }
                        needsRefresh = false;
                    }
                }
                // Shuffle and repeat icons are refreshed from the stored preferences once the
                // service is known.
                Audio305570.this.updateShuffleIcon(Audio305570.this.getShuffleMode());
                Audio305570.this.updateRepeatIcon(Audio305570.this.getRepeatMode());
            }
            
            // Only the bound flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                serviceBound = false;
            }
        };
        lastRotation = -1;
        // On connect, points the cache service at this screen's own cache file, so the cache state
        // shown here belongs to this screen.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                cacheService.loadCache("Audio305570_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                cacheBound = false;
                cacheCallback = null;
                cacheService = null;
            }
        };
        // Each tick applies the current blinkVisible phase to the time view, then flips it.
        // Starting from false, the view goes INVISIBLE and the flag turns true; on the next tick
        // the view goes VISIBLE and the flag turns false. Nothing happens while the time view has
        // not been looked up yet.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                boolean blinkVisible = false;
                if (Audio305570.this.currentTimeView != null) {
                    if (Audio305570.this.blinkVisible) {
                        Audio305570.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio305570.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    if (Audio305570.this.blinkVisible) {
                        blinkVisible = false;
                    }
                    else {
                        blinkVisible = true;
                    }
                    Audio305570.this.blinkVisible = blinkVisible;
                }
            }
        });
    }
    
    /**
     * Builds the share sentence for a row through the listening_to format string. With a title,
     * the details follow in parentheses in the order artist, album, year, skipping empty ones: for
     * title "T", empty artist, album "B" and year "Y" the text is "T (B, Y)". A track with a url
     * gets its uri appended after a space. Without a title only the uri is used, and a null item
     * passes an empty description.
     */
    private String describeTrack(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                int hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = 1;
                }
                else {
                    hasArtist = 0;
                }
                int hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = 1;
                }
                else {
                    hasAlbum = 0;
                }
                int hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = 1;
                }
                else {
                    hasYear = 0;
                }
                description = title;
                if (hasArtist != 0 || hasAlbum != 0 || hasYear != 0) {
                    String details = description + " (";
                    if (hasArtist != 0) {
                        details = details + artist;
                        if (hasAlbum != 0) {
                            details = details + ", " + album;
                        }
                        if (hasYear != 0) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum != 0) {
                        details = details + album;
                        if (hasYear != 0) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear != 0) {
                        details = details + year;
                    }
                    description = details + ")";
                }
                if (audioItem.hasUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, description);
    }
    
    /**
     * First step of the set-as flow once write-settings access is confirmed. The code and row are
     * stored first, so a later dialog callback or onRequestPermissionsResult still knows them.
     * Without storage permission it shows either a rationale dialog or the system prompt; with the
     * permission, the action runs at once and the pair is cleared.
     */
    private void requestStoragePermission(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = itemIndex;
        // Any result other than PERMISSION_GRANTED means storage write access still has to be
        // requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Only the positive button goes on to the system permission prompt. Every other
                        // outcome clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio305570.this.pendingRequestCode = -1;
                                Audio305570.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code stays 1, 2 or 3, so onRequestPermissionsResult
                                // can pick the ringtone type from it.
                                ActivityCompat.requestPermissions(Audio305570.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio305570.this.pendingRequestCode);
                                break;
                            default:
                                Audio305570.this.pendingRequestCode = -1;
                                Audio305570.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio305570.this.pendingRequestCode = -1;
                        Audio305570.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No rationale is needed, so the system prompt is shown directly; the pair stays
                // set until the result arrives.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else {
            // The permission is already held, so the code is mapped to its RingtoneManager type
            // and the action runs now. Codes other than 1 to 3 do nothing.
            switch (requestCode) {
                case 1:
                    this.setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }
    
    /**
     * Shows dialog 2 for a stream. The metadata comes from StreamTrackInfoTask, is
     * TrackMetadata.empty() when the lookup was skipped, or is null after an asset error. The
     * lookup references are cleared at once, and the view work is posted to the handler so it runs
     * on the main thread whichever thread made the call.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog before the info dialog appears.
                    Audio305570.this.removeDialog(3);
                    final String property = System.getProperty("line.separator");
                    String trackInfoShoutcast;
                    // Metadata counts as missing when it is null or is the shared empty instance.
                    // In that case only the item title is shown and the stream section stays
                    // empty, which onPrepareDialog then hides.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        if (trackMetadata.getSongTitle().length() > 0) {
                            // The title becomes the item title, a blank line, then the song
                            // currently on air.
                            Audio305570.this.trackInfoTitle = audioItem.title + property + property + trackMetadata.getSongTitle();
                        }
                        else {
                            Audio305570.this.trackInfoTitle = audioItem.title;
                        }
                        String str;
                        if (trackMetadata.status != 0) {
                            str = Audio305570.this.getString(R.string.metadata_status_online);
                        }
                        else {
                            str = Audio305570.this.getString(R.string.metadata_status_offline);
                        }
                        // The stream section lists online or offline status, then current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, one per
                        // line.
                        trackInfoShoutcast = str + property + Audio305570.this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + property + Audio305570.this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + property + Audio305570.this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + property + Audio305570.this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                    else {
                        Audio305570.this.trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them.
                    Audio305570.this.trackInfoArtist = "";
                    Audio305570.this.trackInfoAlbum = "";
                    Audio305570.this.trackInfoYear = "";
                    Audio305570.this.trackInfoShoutcast = trackInfoShoutcast;
                    Audio305570.this.trackInfoDescription = audioItem.description;
                    Audio305570.this.trackInfoScrollY = 0;
                    Audio305570.this.showingTrackInfo = true;
                    Audio305570.this.showDialog(2);
                    // Remembers a stream that gave no metadata, so the next info request for the
                    // same uri skips the network lookup.
                    if ((trackMetadata == null || trackMetadata == TrackMetadata.empty()) && Audio305570.this.isDifferentFromLastHtml(audioItem.uri)) {
                        Audio305570.this.lastBad7Html = audioItem.uri;
                    }
                }
            });
        }
    }
    
    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, stores the mode and can show a toast. SHUFFLE reshuffles the local list. The service's
     * list is shuffled separately only when hasSameOrder says it does not already match the local
     * order.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                int sameOrder;
                if (playlist != null) {
                    sameOrder = (servicePlaylist.hasSameOrder(playlist) ? 1 : 0);
                }
                else {
                    sameOrder = 0;
                }
                if (sameOrder == 0) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(mode);
        // This shared preferences file holds both modes by enum name, under PLAYLIST_MODE and
        // REPEAT_MODE. getShuffleMode and getRepeatMode read them back, so the file decides the
        // modes across launches. commit writes synchronously.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        // Menu paths pass null here, so only the button toggle shows a toast.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Tints the shuffle button. SEQUENTIAL and any other value get the shuffle drawable in the
     * inactive color. SHUFFLE only changes the tint to the active color and keeps whatever
     * drawable is already set.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Pushes the repeat mode to the service first, then to the local playlist, the icon and the
     * REPEAT_MODE preference. An optional message is shown as a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        this.updateRepeatIcon(mode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * OFF and unknown values show the plain repeat icon in the inactive tint. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * One listener serves both buttons, so callers tell OK from Cancel by the which argument. Back
     * or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Shows exactly one of play and pause. Pause appears only when the caller says playing and the
     * service is on this playlist, so playback of another playlist still shows play here. Both
     * buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        int showPause = 1;
        if (!playing || !this.isPlayingThisPlaylist()) {
            showPause = 0;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause != 0) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause != 0) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * A null uri yields false, which sends a stream without a uri straight to the empty-metadata
     * dialog.
     */
    private boolean isDifferentFromLastHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBad7Html);
    }
    
    // True when the cache service has a file on disk for the given track.
    private boolean hasCachedFile(final String uri) {
        // An unbound cache service, a null uri or an empty uri all give false without touching the
        // file system.
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }
    
    /**
     * Asks the user to allow writes to system settings. OK opens the write-settings screen for
     * this package with request code 50, and onActivityResult continues with the stored pair.
     * Cancel, back or any other button clears the pair.
     */
    private void requestSettingsPermission(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio305570.this.pendingRequestCode = -1;
                        Audio305570.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        Audio305570.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio305570.this.pendingRequestCode = -1;
                        Audio305570.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio305570.this.pendingRequestCode = -1;
                Audio305570.this.pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * Reuses one Toast, so a new message replaces the text of the toast on screen instead of
     * queuing another. Null or empty messages are ignored.
     */
    private void showToast(final String message) {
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
     * Sets activeColor to the given color, or to the toolbar theme's primary color when -1 is
     * passed. inactiveColor is derived from it through the theme's secondary color and falls back
     * to the active color when the theme attribute is missing. Playback controls and texts get the
     * active tint, and shuffle and repeat get the inactive one; updateShuffleIcon and
     * updateRepeatIcon apply the mode-specific tint.
     */
    private void applyToolbarColors(final int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        final ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }
    
    /**
     * Final step of the set-as flow. It checks in order that external storage is mounted, a
     * playlist exists, the index is valid and the item is not a live stream, and for the ringtone
     * type that the device has phone hardware; each failure shows a long toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(final int index, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Looks the total-time view up once and keeps it for later calls.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Selects the row locally. When the adapter has an item there and the service is known, it
     * hands the playlist to the service and sends the service's play action with TRACK_INDEX;
     * without a service only the local index changes. Clearing trackTitleView makes the next
     * updateSeekBar refresh the title from the service's now-playing text. If not yet bound it
     * binds, and the connection callback updates the seek bar; otherwise the seek bar is updated
     * now.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item comes from the adapter, so a row with no adapter behind it sends nothing.
        final AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(currentIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }
    
    private void setCurrentTimeText(final String text) {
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
    
    /**
     * Maps a RingtoneManager type to the label used in error toasts; any other type throws
     * IllegalArgumentException. Callers here only pass the three handled types.
     */
    private String getRingtoneTypeLabel(final int type) {
        String label = null;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                label = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                label = this.getString(R.string.alarm_sound);
                break;
            }
        }
        return label;
    }
    
    /**
     * Stores the text in statusText before showing it, so the title survives recreation through
     * the bundle.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it as
     * Audio305570_playlist.json. An empty expander with this screen's id and current modes is
     * published through the manager's static slot before the intent is sent. Refresh progress is
     * shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305570.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio305570_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio305570/playlist_788346_504518_305570";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio305570_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305570_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305570_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305570_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305570_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305570_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }
    
    /**
     * Puts the playlist in the list, creating the adapter the first time and swapping its playlist
     * after that, then scrolls to the row savePlaylistPosition stored. If the one-time
     * needsRefresh is still set and both a playlist and a service exist, track 0 is queued when
     * the service is stopped or paused on another playlist. A service playing another playlist
     * keeps playing.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305570));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences is this activity's private file, separate from the shared mode
            // preferences.
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.needsRefresh && this.playlist != null && this.audioService != null) {
                final boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                    this.playTrackAt(0);
                }
                this.needsRefresh = false;
            }
        }
    }
    
    /**
     * The stored REPEAT_MODE wins. A missing key yields OFF, so the playlist and service fallbacks
     * below run only when no preferences object is returned. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    
    /**
     * Same lookup as getRepeatMode, reading PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    /**
     * Stores the first fully visible row as listIndex, or 0 when no row is fully visible, plus the
     * playlist's state name and current index. It runs on pause and before a refresh; nothing is
     * saved before the layout manager exists.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int position;
            if ((position = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * True when the service holds a playlist with the same content as this screen's, whatever its
     * state. Controls, the seek bar and broadcasts are all gated on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    
    /**
     * Below API 23 writing settings needs no runtime grant, so the answer there is always true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    
    /**
     * PHONE_TYPE_NONE means no phone hardware. A missing TelephonyManager is treated as having
     * a phone.
     */
    private boolean hasPhoneHardware() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Expands the refresh item's action view to show progress. When the menu isn't built yet,
     * progressWhenReady is set so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressWhenReady = false;
        }
        else {
            this.progressWhenReady = true;
        }
    }
    
    /**
     * Collapses the action view and clears any deferred request, so a later menu build doesn't
     * show progress.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }
    
    /**
     * Looks the seek bar up again on each call. When the service is on this playlist it enables
     * the bar, sets max to the duration, shows position and times, starts the one-second poll if
     * playing, attaches the drag listener and syncs play and pause. For another playlist or no
     * service the bar is only disabled. A position or duration of -1 shows 0:00.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is filled from the service only after trackTitleView was cleared,
                    // as playTrackAt and onStop do.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // User drags seek the service only while it is on this playlist; the time text
                // follows the thumb either way. Progress changes made by code are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio305570.this.audioService != null) {
                            if (Audio305570.this.isPlayingThisPlaylist()) {
                                Audio305570.this.audioService.seekTo(progress);
                            }
                            Audio305570.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Publishes the playlist through the manager's static slot, then asks the manager to save it
     * to Audio305570_playlist.json.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305570.PlaylistManager.action.SAVE", null, this, Audio305570_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305570_playlist.json");
        Audio305570_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist matches the screen's current one, index correction is
                // skipped and only the state is copied. If instead the service's content differs
                // from the new playlist, the method returns and the service keeps its own list.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Keeps the service's index when its item is the one playing; otherwise the
                    // playing item is searched in the new list by item, then by uri. Example:
                    // service index 4 holds a different item and the playing track sits at 6 in
                    // the new list, so the index becomes 6. No playing item gives -1, which the
                    // validity check below rejects.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the adapter shows it.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Builds the row menu. Each entry's group id names the action and its item id is the row
     * position, which onContextItemSelected decodes: 6 track info, 1 ringtone when a phone is
     * present, 2 notification sound, 3 alarm, 4 share, each only if its feature switch is on. Rows
     * outside the playlist get no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhoneHardware()) {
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
        return this.getString(R.string.Audio305570_activity_title);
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
        return Audio305570.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Only request code 50, from the write-settings screen, is handled here. If write access is
     * now granted and a request is still pending, the flow moves on to the storage-permission
     * step; if access is still missing, the pending pair is dropped. Every result is still passed
     * to the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50: {
                int canWrite;
                if (this.canWriteSettings()) {
                    canWrite = 1;
                }
                else {
                    canWrite = 0;
                }
                if (canWrite != 0 && this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                    break;
                }
                if (canWrite == 0) {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                    break;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Handles the control buttons. Play hands the local playlist to the service and starts the
     * current index, or index 0 without a playlist. Play, pause and stop do nothing until the
     * service is known.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }
                    else {
                        index = 0;
                    }
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Prev and next go through the service only while it is on this playlist.
                // Otherwise they only move the local current index and redraw the list, without
                // playing.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes based on the stored preference, not on the
                // icon.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each new mode.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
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
    
    /**
     * Dispatches row context-menu choices. The item id is the row position and the group id the
     * action, and an item id of -1 goes to the superclass. Known groups report handled even when a
     * guard stops them; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled;
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Set-as groups 1 to 3: with write-settings access the storage step runs now;
                    // without it the settings screen comes first, and onActivityResult resumes the
                    // flow.
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, itemId);
                            break;
                        }
                        this.requestSettingsPermission(1, itemId);
                        break;
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, itemId);
                            break;
                        }
                        this.requestSettingsPermission(2, itemId);
                        break;
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, itemId);
                            break;
                        }
                        this.requestSettingsPermission(3, itemId);
                        break;
                    }
                    break;
                // Track info only records the item and shows progress dialog 3; onPrepareDialog
                // starts the actual lookup.
                case 6:
                    if (this.playlist != null) {
                        final AudioItem infoItem = this.playlist.getItem(itemId);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            this.pendingTrackItem = infoItem;
                            this.showDialog(3);
                            break;
                        }
                        break;
                    }
                    break;
                // Groups 11 and 12 download a cacheable, non-live track, with auto-play for group
                // 11 only. A bound cache service is called directly; otherwise a DOWNLOAD intent
                // starts the cache service with the uri and the auto-play flag.
                case 11:
                    if (this.playlist != null) {
                        final AudioItem playItem = this.playlist.getItem(itemId);
                        if (playItem != null && playItem.isCacheable() && !playItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(playItem.uri, false, true);
                            }
                            else {
                                final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", playItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        break;
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        final AudioItem downloadItem = this.playlist.getItem(itemId);
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(downloadItem.uri, false, false);
                                break;
                            }
                            final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                            this.startService(intent);
                            break;
                        }
                        break;
                    }
                    break;
                // Cancelling a download needs a bound cache service; nothing is sent otherwise.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem cancelItem = this.playlist.getItem(itemId);
                        if (cancelItem != null) {
                            this.cacheService.cancelDownload(cancelItem.uri);
                            break;
                        }
                        break;
                    }
                    break;
                case 14:
                    this.playTrackAt(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrackAt(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Group 18 resets the row's cached size to 0. If the row is the service's current
                // item on this playlist, playback also seeks to the start, even without a cache
                // service. The list is redrawn only if something changed.
                case 18:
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
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    break;
                // Pause and stop act only when the row is the current item of a service on this
                // playlist; other rows are ignored.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrent;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                            isCurrent = this.playlist.isCurrentIndex(itemId);
                        }
                        else {
                            isCurrent = false;
                        }
                        if (isCurrent) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrent;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                            isCurrent = this.playlist.isCurrentIndex(itemId);
                        }
                        else {
                            isCurrent = false;
                        }
                        if (isCurrent) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    break;
                // Deletes the row's cached file through the bound service, or with a DELETE intent
                // when the service is unbound.
                case 19:
                    if (this.playlist != null) {
                        final AudioItem deleteItem = this.playlist.getItem(itemId);
                        if (deleteItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(deleteItem.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", deleteItem.uri);
                            this.startService(intent);
                            break;
                        }
                        break;
                    }
                    break;
                // Sharing sends a plain-text SEND intent with the describeTrack text; a missing
                // playlist or item shows a toast instead.
                case 4:
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem shareItem = this.playlist.getItem(itemId);
                            if (shareItem != null) {
                                final String describeTrack = this.describeTrack(shareItem);
                                final String shareText = (describeTrack.length() == 0) ? this.getString(R.string.listening_to, ColorResolver.resolve(this, this.defaultAccentColor)) : describeTrack;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            break;
                        }
                        break;
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }
    
    /**
     * Sets the screen up in a fixed order. Controls and list views come first so later steps can
     * find them, then saved state from the bundle, then the playlist, then volume stream, rotation
     * and colors. The recycler view must exist in the layout, since it is used without a null
     * check.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio305570_activity_title);
        // The stub is swapped for the music_controls layout; if nothing is inflated, the stub is
        // hidden.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultAccentColor == -1) {
            this.defaultAccentColor = ColorResolver.resolve(this);
        }
        boolean notifyIfLoadingIsLong;
        // A restored bundle brings back dialog content, the pending info item, the title and the
        // refresh flags. notifyIfLoadingIsLong becomes true when a lookup was pending or the info
        // dialog was showing.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                notifyIfLoadingIsLong = true;
            }
            else {
                notifyIfLoadingIsLong = this.showingTrackInfo;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            notifyIfLoadingIsLong = false;
        }
        // Only a launch without saved state may queue track 0 automatically, through refreshList
        // or onServiceConnected.
        this.needsRefresh = (bundle == null);
        // If the manager is not already loading, an expandable playlist is requested from it with
        // a max age and arrives later through PLAYLIST_LOADED. A fixed playlist is instead built
        // here from the four resource arrays with the stored modes and shown at once.
        if (!Audio305570_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305570_track_types, R.array.Audio305570_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max-age extra is 0 when the track-info dialog was showing or a lookup was
                // pending. Otherwise it is one day.
                final long maxAge = (this.showingTrackInfo ? 0L : (notifyIfLoadingIsLong ? 0L : DateUtils.DAY_IN_MILLIS));
                final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305570.PlaylistManager.action.LOAD", null, this, Audio305570_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305570_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(intent);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305570/playlist_788346_504518_305570";
                final Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio305570_track_files, R.array.Audio305570_track_titles, R.array.Audio305570_track_descriptions, R.array.Audio305570_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshList();
            }
        }
        else {
            // While the manager is already loading, a fresh launch only recomputes the expandable
            // flag, and an expansion in progress shows refresh progress.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305570_track_types, R.array.Audio305570_track_files);
            }
            if (Audio305570_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.contentAdLayout);
        AdManager.initialize();
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // Passing -1 takes the toolbar theme colors; onToolbarSwatchReady may call this again
        // later with a swatch color.
        this.applyToolbarColors(-1);
    }
    
    /**
     * Builds the managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress
     * shown during a lookup; other ids go to the superclass. The info view is kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio305570.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio305570.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling progress stops the running lookup and removes dialog 3, so the next
                // showDialog(3) builds a new one. With no task running, the cancel leaves the
                // state as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio305570.this.trackInfoTask != null) {
                            Audio305570.this.trackInfoTask.cancel(true);
                            Audio305570.this.trackInfoTask = null;
                            Audio305570.this.pendingTrackItem = null;
                            Audio305570.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
        }
        return dialog;
    }
    
    /**
     * Share is pinned as an always-visible action with its icon when enabled, and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a progress
     * request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Cancels a running lookup, stops the blinker and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        this.audioService = null;
    }
    
    /**
     * Handles options menu choices. Anything not marked handled falls through to the superclass,
     * including the two shuffle items after their mode has been applied.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh saves the scroll position, then re-expands the playlist through the manager.
            case R.id.refresh: {
                this.savePlaylistPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat choices apply only when a playlist exists, and show no toast.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // The share text prefers the service: its now-playing text unless it equals the
            // no_track text, plus the current uri for a track with a url. Without a service track,
            // the local current row is described with describeTrack. If both give nothing, the
            // text falls back to listening_to with the activity title.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, this.getString(R.string.Audio305570_activity_title));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * Saves the scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        this.retainingConfig = false;
    }
    
    /**
     * Fills the managed dialogs each time they are shown. For dialog 2 the title falls back to
     * track_has_no_title. Each of artist, album, year, stream and description shows its heading,
     * divider and text only when its text is non-empty; otherwise all three are GONE.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    }
                    else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio305570.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            // For dialog 3 the lookup starts here and is picked by track kind: streams go to
            // StreamTrackInfoTask unless the uri equals lastBad7Html, asset tracks to
            // AssetTrackInfoTask on an opened asset descriptor, and others to RemoteTrackInfoTask
            // with the uri. The task is kept in trackInfoTask so cancel and onDestroy can stop it.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isDifferentFromLastHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        final StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new RemoteTrackInfoTask.Listener() {
                            @Override
                            public void onResult(final TrackMetadata metadata) {
                                // Results go through showTrackInfoDialog, which posts its work to
                                // the handler.
                                Audio305570.this.showTrackInfoDialog(item, metadata);
                            }

                            // Only codes -1 and -3 keep the returned html, so the same stream is
                            // not queried again.
                            @Override
                            public void onError(final String html, final int code) {
                                if (code == -1 || code == -3) {
                                    Audio305570.this.lastBad7Html = html;
                                }
                            }
                        });
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                    else {
                        // A stream already known to give no metadata, or one with a null uri,
                        // shows the dialog with empty metadata at once.
                        this.showTrackInfoDialog(item, TrackMetadata.empty());
                    }
                }
                else {
                    this.pendingTrackItem = item;
                    final TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // A failed lookup (null) leaves album, artist and year empty.
                            final String title = info != null ? info.title : null;
                            // Clears the lookup state and closes progress before opening the info
                            // dialog with the tags that were found.
                            Audio305570.this.trackInfoTask = null;
                            Audio305570.this.pendingTrackItem = null;
                            Audio305570.this.removeDialog(3);
                            Audio305570.this.trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                            Audio305570.this.trackInfoAlbum = info != null ? info.album : "";
                            Audio305570.this.trackInfoArtist = info != null ? info.artist : "";
                            Audio305570.this.trackInfoYear = info != null ? info.year : "";
                            Audio305570.this.trackInfoShoutcast = "";
                            Audio305570.this.trackInfoDescription = item.description;
                            Audio305570.this.trackInfoScrollY = 0;
                            Audio305570.this.showingTrackInfo = true;
                            Audio305570.this.showDialog(2);
                        }
                    };
                    // Asset tracks are opened through AssetManager under the playlist folder, when
                    // one is set. Example: folder "a" and uri "b.mp3" give "a/b.mp3". Other tracks
                    // go to RemoteTrackInfoTask with the uri.
                    if (item.isAsset()) {
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            final String uri = item.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            // If the asset can't be opened, the lookup is dropped and the dialog
                            // shows the plain item title, posted through the handler.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio305570.this.showTrackInfoDialog(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if (this.handler != null) {
                // With no pending item there is nothing to look up, so the progress dialog is
                // removed on the handler's next turn.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio305570.this.removeDialog(3);
                    }
                });
            }
        }
    }
    
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before each
     * display of the menu; an unknown repeat value checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }
                else {
                    checkedId = R.id.shuffle_mode_on;
                }
                final MenuItem shuffleChoice = subMenu.findItem(checkedId);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatCheckedId = 0;
                switch (repeatMode) {
                    case OFF:
                        repeatCheckedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatCheckedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatCheckedId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatCheckedId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem repeatChoice = repeatMenu.findItem(repeatCheckedId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Finishes the set-as flow after the storage prompt. Codes 1 to 3 act on the stored row only
     * when the first result is a grant; a denial or an empty result does nothing. The pending pair
     * is cleared afterwards for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * Ads are refreshed on restart only for an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Marks that the instance is being kept for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves what onCreate reads back: the pending info item (only when set), lastBad7Html, the
     * dialog content with its live scroll offset, the title and the refresh flags.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Attaches to the services and broadcasts each time the screen becomes visible. Each receiver
     * is registered only when its field is null, and onStop unregisters it and nulls the field, so
     * registrations stay paired. The seek bar is then refreshed from whatever service reference is
     * held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binding with Context.BIND_AUTO_CREATE creates the service if needed.
        // serviceStarting keeps a bind that is already in flight from being repeated.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Service broadcasts for state, now-playing text, position, track and error, all handled
        // by AudioServiceReceiver.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        // Manager broadcasts for load, failed load, save, expansion and error, handled by
        // PlaylistManagerReceiver.
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305570.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305570.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305570.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.updateSeekBar();
    }
    
    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving. The
     * audio service is unbound when bound or still binding, and both flags are cleared so the next
     * onStart binds again. Cached view references are dropped so later lookups fetch them again,
     * and refresh progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio305570_PlaylistManager.isSaving(this)) {
            this.savePlaylistToFile();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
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
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }
    
    /**
     * Receives swatch colors for the toolbar. A toolbarColor other than -1 becomes the controls
     * bar background. The foreground color goes to applyToolbarColors, where -1 again means the
     * theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int foregroundColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(foregroundColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Poll built in the constructor and posted on the seek bar by updateSeekBar.
     */
    private Runnable progressUpdater;
    /**
     * Current blink phase. The blink runnable shows the time view when it is true and hides it
     * when it is false, then flips the value.
     */
    private boolean blinkVisible;
    /**
     * Used to post dialog work from lookup callbacks onto the main thread.
     */
    private final Handler handler;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast;
    
    static {
        // Class-level state, set once when the class loads.
        Audio305570.isFirstLaunch = true;
        Audio305570.parentChecker = new ParentChecker();
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Mirrors service broadcasts into the UI, but only while the service is on this playlist;
     * broadcasts for other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio305570.this.isPlayingThisPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // A missing or unknown STATE extra makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows pause early, stops blinking and resets the position to
                        // 0:00 while the new track loads.
                        case Preparing:
                            if (Audio305570.this.audioService != null) {
                                Audio305570.this.setTrackTitle(Audio305570.this.audioService.getNowPlayingText());
                            }
                            Audio305570.this.updatePlayPauseButtons(true);
                            if (Audio305570.this.blinker != null && Audio305570.this.currentTimeView != null) {
                                Audio305570.this.blinker.stop();
                                Audio305570.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio305570.this.seekBar != null) {
                                Audio305570.this.seekBar.setProgress(0);
                            }
                            Audio305570.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the position, shows play and stops blinking; the title is
                        // cleared unless it equals the no_track text.
                        case Stopped:
                            if (Audio305570.this.seekBar == null) {
                                Audio305570.this.seekBar = (SeekBar) Audio305570.this.findViewById(R.id.seekbar);
                            }
                            if (Audio305570.this.seekBar != null) {
                                Audio305570.this.seekBar.setProgress(0);
                            }
                            Audio305570.this.setCurrentTimeText("0:00");
                            Audio305570.this.updatePlayPauseButtons(false);
                            if (Audio305570.this.blinker != null && Audio305570.this.currentTimeView != null) {
                                Audio305570.this.blinker.stop();
                                Audio305570.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio305570.this.statusText != null && !Audio305570.this.statusText.equals(Audio305570.this.getString(R.string.no_track))) {
                                Audio305570.this.setTrackTitle("");
                            }
                            break;
                        // Playing runs updateSeekBar again, which sets the new duration and
                        // restarts the one-second poll.
                        case Playing:
                            Audio305570.this.updateSeekBar();
                            Audio305570.this.updatePlayPauseButtons(true);
                            if (Audio305570.this.blinker != null && Audio305570.this.currentTimeView != null) {
                                Audio305570.this.blinker.stop();
                                Audio305570.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts blinking the frozen time.
                        case Paused:
                            Audio305570.this.updatePlayPauseButtons(false);
                            if (Audio305570.this.blinker != null) {
                                Audio305570.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws the rows so the current-row display follows the
                    // service.
                    final RecyclerView.Adapter adapter = Audio305570.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio305570.this.seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        Audio305570.this.seekBar.setProgress(seekPosition);
                        Audio305570.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
                    // Empty now-playing text shows the no_track text. When the service is stopped
                    // and statusText is set, new text replaces only the no_track text, and any
                    // other title is cleared instead. Example: stopped, title equal to no_track,
                    // text "X" gives title X; stopped with title "Y" gives an empty title.
                    if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlaying = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                        if (nowPlaying != null && nowPlaying.length() != 0) {
                            if (Audio305570.this.audioService != null && Audio305570.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio305570.this.statusText != null) {
                                if (Audio305570.this.statusText.equals(Audio305570.this.getString(R.string.no_track))) {
                                    Audio305570.this.setTrackTitle(nowPlaying);
                                    return;
                                }
                                nowPlaying = "";
                            }
                        }
                        else {
                            nowPlaying = Audio305570.this.getString(R.string.no_track);
                        }
                        Audio305570.this.setTrackTitle(nowPlaying);
                    }
                    else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                        // A service error message replaces the title; a null message is ignored.
                        final String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio305570.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Adopts playlists published by the manager. On PLAYLIST_LOADED and PLAYLIST_EXPANDED, the
     * manager's current playlist replaces the screen's, takes the stored modes, is synced with the
     * service and shown. PLAYLIST_NOT_LOADED starts an expansion from resources, PLAYLIST_SAVED is
     * ignored, and ERROR hides refresh progress for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean updateService = true;
            final String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305570.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist, before it is replaced: the service is updated
                // only when it is known and either has no playlist or holds the same content as
                // the screen's. Since updateService is false whenever the service is null, the
                // later setPlaylist call never meets a null service.
                if (Audio305570.this.audioService == null || (Audio305570.this.audioService.getPlaylist() != null && !Audio305570.this.audioService.getPlaylist().isSameAs(Audio305570.this.playlist))) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio305570.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio305570.this.getShuffleMode();
                final Playlist currentPlaylist = Audio305570_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio305570.this.playlist = currentPlaylist;
                    Audio305570.this.playlist.repeatMode = repeatMode;
                    Audio305570.this.playlist.shuffleMode = shuffleMode;
                    Audio305570.this.syncServicePlaylist(Audio305570.this.playlist);
                    Audio305570.this.refreshList();
                    Audio305570.this.updateShuffleIcon(Audio305570.this.getShuffleMode());
                    Audio305570.this.updateRepeatIcon(Audio305570.this.getRepeatMode());
                    // A loaded playlist is written back to file right away.
                    Audio305570.this.savePlaylistToFile();
                    if (updateService) {
                        Audio305570.this.audioService.setPlaylist(Audio305570.this.playlist);
                        Audio305570.this.audioService.startIndex = 0;
                    }
                    Audio305570.this.updateSeekBar();
                    // Blinking resumes if the service is paused on this playlist.
                    if (Audio305570.this.audioService != null && Audio305570.this.isPlayingThisPlaylist() && Audio305570.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio305570.this.blinker != null) {
                        Audio305570.this.blinker.start();
                    }
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio305570.this.expandPlaylist();
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio305570.this.audioService == null || (Audio305570.this.audioService.getPlaylist() != null && !Audio305570.this.audioService.getPlaylist().isSameAs(Audio305570.this.playlist))) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio305570.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio305570.this.getShuffleMode();
                final Playlist currentPlaylist = Audio305570_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio305570.this.playlist = currentPlaylist;
                    Audio305570.this.playlist.repeatMode = repeatMode;
                    Audio305570.this.playlist.shuffleMode = shuffleMode;
                    Audio305570.this.syncServicePlaylist(Audio305570.this.playlist);
                    Audio305570.this.refreshList();
                    Audio305570.this.updateShuffleIcon(Audio305570.this.getShuffleMode());
                    Audio305570.this.updateRepeatIcon(Audio305570.this.getRepeatMode());
                    if (updateService) {
                        Audio305570.this.audioService.setPlaylist(Audio305570.this.playlist);
                        Audio305570.this.audioService.startIndex = 0;
                    }
                }
                // Expansion ends the refresh progress whether or not a playlist was published.
                Audio305570.this.hideRefreshAction();
            }
            else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305570.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305570.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a STATUS string that is not a PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio305570.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Background pass that reconciles cache records with the playlist and with playback, for the
     * rows the adapter draws. It returns whether any record changed, and onPostExecute then
     * redraws the list unless cancelled. The loop checks isCancelled on each row, so a cancel in
     * onStop stops it between rows.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio305570 activity;
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed;
            // Nothing is checked without both a playlist and a cache service.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                final boolean cachingEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, rows are compared with
                    // AudioItem.empty(), and the playingThis check below skips the playing-row
                    // branch.
                    final AudioItem current = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(current);
                            if (this.activity.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A record marked complete is downgraded when caching is disabled
                                // or its file is missing. Example: caching off with the file
                                // present still gives incomplete.
                                if (cacheItem.complete && !(cachingEnabled && this.activity.hasCachedFile(uri))) {
                                    this.activity.cacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued records download without auto-play when auto-download is
                                // on and the track is cacheable and not live. Otherwise, a record
                                // left PLAYING or STREAMING for a row that isn't the current one
                                // is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row of this playlist takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves the record as it is.
                            if (playingThis && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the completeness check runs.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.containsItem(uri) && this.activity.cacheService.getCacheItem(uri).complete && !(cachingEnabled && this.activity.hasCachedFile(uri))) {
                                this.activity.cacheService.setItemComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Redraws only when the pass changed something and wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
