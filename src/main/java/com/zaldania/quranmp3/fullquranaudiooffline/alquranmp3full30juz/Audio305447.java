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
 * Activity that shows and plays the audio playlist
 */
public class Audio305447 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Ids for the two managed dialogs. Showing GETTING_TRACK_INFO_DIALOG makes onPrepareDialog
     * start a metadata loader; showTrackInfo later removes that progress dialog and shows
     * TRACK_INFO_DIALOG, whose text comes from the trackInfo fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * whether a parent screen can be reached, passing "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // Ringtone
    private boolean ringtoneEnabled = true;

    // Notification
    private boolean notificationEnabled = true;

    // Alarm
    private boolean alarmEnabled = true;

    // Share
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item stays; the flags above gate
     * the matching context menu entries and their handlers in onContextItemSelected.
     */
    private boolean shareMenuEnabled = true;

    // Blinking time display
    private boolean blinkVisible = false;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * one only when its field is null, and onStop unregisters it and nulls the field, so repeated
     * onStart calls cannot register it twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Services
    private AudioService audioService;
    /**
     * Set by cacheConnection and cleared on disconnect and in onStop. The download and delete
     * context actions fall back to intents for AudioCacheService when it is null, and
     * CacheSyncTask does nothing without it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the value bindService returned in onStart, so a failed bind leaves it false and the
     * next onStart tries again; onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop; bindRequested
     * marks a bindService call that may not have connected yet. Together they keep onStart and
     * playTrack from binding twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Playlist and list
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Reconciles cache entry states with the playlist off the main thread; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // Playback controls
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by their setters and then reused; onStop clears seekBar so
     * it is found again after a restart.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Track information dialog
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into trackInfoView, and onSaveInstanceState with onCreate carry them across recreation so a
     * reshown dialog keeps its text and scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose metadata is being fetched. It is set from the context menu and cleared by
     * showTrackInfo or a failed asset open; onSaveInstanceState stores it under "GettingTrackInfo"
     * so onCreate knows a fetch was pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so onDestroy and the progress dialog's cancel listener can
     * cancel it.
     */
    TrackInfoTask trackInfoLoaderTask;
    /**
     * Uri of the last live stream whose metadata came back null or empty. onPrepareDialog checks
     * it through isNewBadHtml so a repeated request for the same stream shows empty metadata at
     * once instead of starting another stream task. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Other
    int appLabelResId = -1;
    private static boolean firstLaunch = true;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * True only when onCreate ran without saved state. It is consumed once, by setupRecycler or
     * onServiceConnected, whichever first has both a playlist and a service, and can then start
     * track 0.
     */
    private boolean initialRefresh;

    /**
     * Rotation of the default display as read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved as
     * "StatusText" and restored in onCreate, and the Stopped and NOW_PLAYING_TEXT_CHANGED handling
     * compares it with the no_track string before blanking the title.
     */
    private String statusText;

    /**
     * Callback for handling events for playback service binding
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        /**
         * Handle binding to playback service
         * @param className  name of service
         * @param service  service object
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The casts require the binder to be a ServiceBinder whose reference holds this
            // process's AudioService object.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // With the service known, bindSeekBar enables the bar and labels only if the service
            // already holds an equivalent playlist; otherwise the bar stays disabled.
            bindSeekBar();

            // A paused service keeps the time display steady instead of blinking.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null) {
                    blinker.stop();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no tracks simply receives this playlist at start index 0 with
                // auto play off; this branch sends no play intent, so playback begins only through
                // the initialRefresh branch below or a user action.
                if (audioPlaylist == null || (audioPlaylist != null && audioPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(audioPlaylist))
                {
                    // When the service already has an equivalent playlist, the activity adopts the
                    // service's instance, so the current index, playback state and order shown in
                    // the list are the service's own, and the adapter is pointed at it.
                    playlist = audioPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // On a fresh launch the first track is started once, and this also replaces a
                // different service playlist with this one. Clearing the flag keeps a rebind after
                // onStop from restarting playback.
                // As in setupRecycler, a service playing or paused on this same playlist is left alone.
                if (initialRefresh)
                {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist()))
                    {
                        playTrack(0);
                    }
                    initialRefresh = false;
                }
            }
            // Icons follow the saved preferences, which outrank both playlists, so they show what
            // the user last chose.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Handle binding to cache service
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection()
            {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder service)
                {
                    // Each connection selects this screen's own cache file in the cache service,
                    // so entries are looked up in that file while this activity is bound.
                    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                    cacheBound = true;
                    audioCacheService.switchCache("Audio305447_cache.dat");
                }

                @Override
                public final void onServiceDisconnected(ComponentName className)
                {
                    cacheBound = false;
                    audioCacheService = null;
                    // pendingCache is dropped together with the service reference.
                    pendingCache = null;
                }
            };

    /**
     * Toggles the current time display to make it blink
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable()
            {
                @Override
                public final void run()
                {
                    // Each tick flips the current-time view between visible and invisible: the
                    // flag names the state to apply now and is inverted afterwards. Nothing
                    // happens before the view has been looked up. The tick interval belongs to
                    // BlinkTimer.
                    if (timeCurrentView != null)
                    {
                        if (blinkVisible)
                        {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Update progress information periodically
     */
    private Runnable
            progressUpdater =
            new Runnable()
            {
                @Override
                public final void run()
                {
                    // Runs on the UI thread through seekBar.postDelayed and reposts itself every
                    // 1000 ms only while the service reports playing, so the chain ends by itself
                    // on pause or stop; bindSeekBar starts it again. It does nothing once onStop
                    // has cleared seekBar.
                    if (audioService != null)
                    {
                        if (seekBar != null)
                        {
                            int position = audioService.getPosition();
                            // A position of -1 is not formatted; the label shows 0:00 instead.
                            if (position != -1)
                            {
                                seekBar.setProgress(position);
                                setCurrentTime(TimeFormatter.format(position));
                            }
                            else
                            {
                                seekBar.setProgress(position);
                                setCurrentTime("0:00");
                            }

                            if (audioService.isPlaying())
                            {
                                // Schedule another update
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                }
            };

    // Used by handled permission requests (see onRequestPermissionsResult())
    private int pendingRequestCode = -1;
    /**
     * Holds the list position of the item to use, not a RingtoneManager
     * type. A value of -1 in both pending fields means no sound operation is waiting.
     */
    private int pendingTrackIndex = -1;

    /**
     * True when the playlist is expandable, so onCreateOptionsMenu keeps the refresh item; it is
     * saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item found in onCreateOptionsMenu, or null before the menu exists or when it has
     * no refresh item; the spinner methods expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner once refreshMenuItem is set, and stopRefreshSpinner clears the request.
     */
    private boolean startProgressWhenReady;
    /**
     * Result of Playlist.isExpandable for this screen's track arrays; when true, onStop saves the
     * playlist and onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * Created with the activity, so it posts to the looper of the constructing thread;
     * showTrackInfo and onPrepareDialog use it to change dialogs from callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingCache;

    /**
     * Builds share text from the title followed by the non-empty artist, album and year in
     * parentheses, joined by ", ", then the uri for items with a URL. Example: title "Intro",
     * artist "Reciter", album "Part 1" gives "Intro (Reciter, Part 1)". An item without a title
     * uses its uri alone, and a null item or one with neither gives "". The returned string always
     * comes from the listening_to format applied to that text.
     */
    private String describeItem(AudioItem item)
    {
        String text;

        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // An item with a URL gets its uri after a space, so the shared text points to the
                // file or stream.
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            } else {
                text = "";
            }
        } else {
            text = "";
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Sets the sound from the item once the storage permission is granted, asking for
     * it (with an explanation when needed) otherwise.
     *
     * @param operationRequestCode  1 = ringtone, 2 = notification sound, 3 = alarm sound
     * @param position  position of audio item in list
     */
    private void setSoundWithPermission(int operationRequestCode, int position)
    {
        // The pending fields are set first because the answer may come later, in
        // onRequestPermissionsResult or a dialog listener, which read them back; each outcome
        // resets both to -1.
        pendingRequestCode = operationRequestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system advises an explanation, the request waits for the user: OK asks for
            // the permission with pendingRequestCode as the request code, while Cancel, back or an
            // outside tap drop the operation.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission
                                        ActivityCompat.requestPermissions(Audio305447.this,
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
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // Callback: onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  operationRequestCode);
            }
        }
        else
        {
            // Already granted, so the sound is set at once. Codes 1, 2 and 3 map to the ringtone,
            // notification and alarm types of RingtoneManager; any other code does nothing but
            // still clears the pending state.
            switch (operationRequestCode)
            {
                case 1:
                    setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Show information about the selected track
     * @param item  information about the selected track
     * @param result  stream metadata, if any
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result)
    {
        // These are cleared first so a later save of instance state no longer records a pending
        // fetch. The dialog work is posted to handler, so it runs on that handler's thread
        // whatever thread calls this method.
        trackInfoLoaderTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post
                    (
                            new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    // The comparison with TrackMetadata.empty() is by reference,
                                    // so only that exact object counts as no metadata; a different
                                    // object with blank fields still takes this branch.
                                    if (result != null && result != TrackMetadata.empty())
                                    {
                                        String newLine = System.getProperty("line.separator");
                                        if (result.getSongTitle().length() > 0)
                                        {
                                            // With a song title from the stream, the dialog title
                                            // has three parts: the item title, a blank line and
                                            // the song title. Example: "Station" and "Track" give
                                            // "Station", an empty line, then "Track", joined by
                                            // the platform line separator.
                                            trackInfoTitle =
                                                    item.title + newLine +
                                                    newLine +
                                                    result.getSongTitle();
                                        }
                                        else
                                        {
                                            trackInfoTitle = item.title;
                                        }
                                        // Five lines built from the metadata: online or offline
                                        // from status, current and unique listeners, peak
                                        // listeners, maximum listeners and bitrate, each formatted
                                        // by its own string resource.
                                        trackInfoShoutcast =
                                                (
                                                    (result.status != 0) ?
                                                        getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline) ) + newLine +
                                                getString(
                                                        R.string.metadata_current_listeners,
                                                        result.currentListeners, result.uniqueListeners) + newLine +
                                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                                getString(R.string.metadata_bitrate, result.bitrate);

                                    }
                                    else
                                    {
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                    }
                                    // These are blank for every item shown through this method, so
                                    // onPrepareDialog hides the artist, album and year sections.
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = item.description;

                                    // Every newly shown dialog starts at the top. showingTrackInfo
                                    // must be true before showDialog, because onPrepareDialog
                                    // fills the view only when it is set.
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);

                                    // An empty fetch for a uri is remembered so the next request
                                    // for the same stream skips the network task in
                                    // onPrepareDialog; a null uri is never stored since
                                    // isNewBadHtml returns false for it.
                                    if ((result == null || result == TrackMetadata.empty()) && isNewBadHtml(item.uri))
                                    {
                                        lastBadHtml = item.uri;
                                    }
                                }
                            }
                    );
        }
    }

    /**
     * Check whether the string differs from the last one whose metadata was found
     * to be empty
     * @param html  current string to check
     * @return  true if the string is not null and differs from the last bad one; false if not
     */
    private boolean isNewBadHtml(String html)
    {
        if ((html != null) && !html.equals(lastBadHtml))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private boolean cachedFileExists(String fileName)
    {
        // False without a cache service or for a null or empty name; otherwise the file at the
        // path the cache service gives for that name must exist on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    //------------------------------------------------------------------------
    // Shuffle and repeat
    //------------------------------------------------------------------------

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // Shuffle on only retints the current drawable with activeColor; sequential and any other
        // mode reset the shuffle drawable and tint it inactive. Nothing happens when the layout
        // has no shuffle indicator.
        ImageButton view;

        view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, since they can be
     * different objects, then persists it and shows the message. Turning shuffle on reshuffles the
     * local playlist; the service's playlist is reshuffled only when hasSameOrder reports an order
     * different from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        Playlist pl;

        if (this.playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        if (audioService != null)
        {
            pl = audioService.getPlaylist();
        }
        else
        {
            pl = null;
        }
        if (pl != null)
        {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!pl.hasSameOrder(playlist))
                    {
                        pl.shuffle();
                    }
                }
                else
                {
                    pl.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // The file name and the keys PLAYLIST_MODE and REPEAT_MODE must match those read in
        // getSavedShuffleMode and getSavedRepeatMode; commit writes synchronously, so later reads
        // see the new mode.
        SharedPreferences prefs =
                getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        // A null or empty message, as the options menu passes, changes the mode without a toast.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat drawable tinted inactive, ONE_TRACK the repeat-one drawable
     * tinted active, ALL_TRACKS the plain drawable tinted active; any other value falls back to
     * the OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view;

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both the service and the local playlist receive the mode since they may be different
     * objects; the icon, the stored REPEAT_MODE and the optional toast follow as in
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs =
                getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    //------------------------------------------------------------------------
    // Permissions
    //------------------------------------------------------------------------

    /**
     * Wrapper for creating a modal dialog that should be used for
     * permission modals
     *
     * @param message  string for dialog body
     * @param listener  DialogInterface to handle "OK"/"Cancel" events
     * @param cancelListener  DialogInterface to handle touch cancels, eg
     * outside dialog or back button pushed
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // One click listener serves both buttons and tells them apart by its which argument; the
        // cancel listener covers back presses and taps outside, which send no button click.
        AlertDialog.Builder dialog =
                new AlertDialog.Builder(this);
        dialog
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The view is found on first use and then reused; if the layout lacks it, the text is dropped.
     */
    private void setTotalTime(String string)
    {
        if (timeTotalView == null)
        {
                timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(string);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while the service plays this activity's playlist; if it plays another
        // playlist, this screen still shows play. When both buttons exist, exactly one is visible.
        playing = playing && isPlaylistActive();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting values only; applyColors replaces both from the theme or the toolbar swatch before
     * the icons are tinted.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * One Toast object is reused, so a new message replaces the text on screen instead of queueing
     * behind it; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(Audio305447.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Ask the user to allow this app to change the system settings
     * @param operationRequestCode  operation to perform once allowed
     * @param position  position of the audio item in list
     */
    private void requestWriteSettingsThen(int operationRequestCode, int position)
    {
        // Unlike setSoundWithPermission, this always explains first. OK opens the system
        // write-settings screen for this package with request code 50 and onActivityResult resumes
        // the stored operation; Cancel, back or an outside tap clear it.
        pendingRequestCode = operationRequestCode;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                                startActivityForResult(intent, 50);
                                break;

                            // Cancel shares the default branch, which forgets the pending
                            // operation.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener
        );
    }

    //------------------------------------------------------------------------
    // Permission results
    //------------------------------------------------------------------------

    /**
     * Callback for handling the response for the WRITE_SETTINGS permission request
     *
     * @param requestCode  code sent with request
     * @param resultCode  status flag specific to this request
     * @param intent  data passed from the request activity
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent intent)
    {
        // Code 50 is the write-settings screen opened by requestWriteSettingsThen. If writing is
        // now allowed and an operation is still pending, setSoundWithPermission continues with the
        // storage permission. Example: choosing the alarm entry for row 4 without write access
        // calls requestWriteSettingsThen(3, 4); after the user allows it, this calls
        // setSoundWithPermission(3, 4). A refusal clears the pending pair.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony when setting a ringtone; each failure shows a long toast. Only when all pass
     * is SetRingtoneService started with the item, the playlist folder and the RingtoneManager
     * type; its outcome comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setSoundFromItem(int position, int soundType)
    {
        AudioItem item;

        // Make sure SD card is available
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(
                    Audio305447.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            if (playlist != null)
            {
                if (!playlist.isValidIndex(position))
                {
                    item = null;
                }
                else
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(
                                Audio305447.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(
                                Audio305447.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(Audio305447.this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(
                            Audio305447.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(Audio305447.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    //------------------------------------------------------------------------
    // Progress
    //------------------------------------------------------------------------

    private void setCurrentTime(String string)
    {
        // The view is found on first use and reused; without it the text is dropped.
        if (timeCurrentView == null)
        {
                timeCurrentView =
                        (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(string);
        }
    }

    /**
     * Playback
     * @param position track index
     */
    private void playTrack(int position)
    {
        // The position becomes current in the local playlist first, so the list reflects the
        // choice even without a service. Playback starts only when the adapter has an item there
        // and the service is known: the service gets this playlist and a play intent carries the
        // index in TRACK_INDEX.
        AudioItem playlistItem;

        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            playlistItem = adapter.getItem(position);
        }
        else
        {
            playlistItem = null;
        }

        if (playlistItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent
                    (audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", position);
            startService(intent);
            // Forgetting the cached title view makes the next bindSeekBar look it up and take the
            // title from the service again.
            trackTitleView = null;
            // When not bound yet, the play intent is also used to bind, and bindRequested keeps
            // onStart from binding again; otherwise only the seek bar needs refreshing.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                bindSeekBar();
            }
        }
    }

    /**
     * Callers pass only the three RingtoneManager types listed; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String soundTypeString;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeString = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeString = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeString = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type
                );
        }
        return soundTypeString;
    }

    //=========================================================================
    // Event tracking
    //=========================================================================

    private static String getEventName()
    {
        // Returns "audio_event": the lower-cased type name with a suffix.
        return "Audio".toLowerCase() + "_event";
    }

    //=========================================================================
    // Track title
    //=========================================================================

    TextView trackTitleView;
    /**
     * statusText is stored before the view check so the title survives recreation even when the
     * view is missing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist from an expander with no tracks added, carrying this screen's playlist id,
     * an automatic source, the saved modes and this class as owner, and hands it to the manager
     * through its static slot. EXPAND then carries the four track resource arrays, the file name
     * and a request to save afterwards. The spinner runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent
                (
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305447.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(),
                        Audio305447_PlaylistManager.class
                );
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        // The same id is used in onCreate, so both ways of building give the playlist the same
        // identity.
        expander.playlistId = "Audio305447/playlist_788346_504518_305447";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        // Always use shuffle and repeat settings that were saved
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Audio305447_PlaylistManager.setCurrentPlaylist(playlist);
        intent
                .putExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio305447_track_files)
                .putExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio305447_track_titles)
                .putExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio305447_track_descriptions)
                .putExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio305447_track_types)
                .putExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                        "Audio305447_playlist.json")
                .putExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Set up RecyclerView adapter object.
     */
    private void setupRecycler()
    {
        // The adapter is created on first use and afterwards only gets the new playlist; the list
        // then scrolls to the row saved by savePlaybackState under "listIndex", or 0.
        int position;

        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305447);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                position = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(position);
                }
            }
            // On a fresh launch with both a playlist and a service, track 0 starts when the
            // service is stopped or paused on a different playlist; a service playing any
            // playlist, or paused on this one, is left alone. The flag is cleared so this runs at
            // most once.
            if (initialRefresh && playlist != null && audioService != null)
            {
                boolean sameAsService =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsService))
                {
                    playTrack(0);
                }
                initialRefresh = false;
            }
        }
    }

    /**
     * Gets the repeat mode for a newly created playlist. This gives precedence in this order:
     * 1.) the value from when the user last set the value
     * 2.) the value in the supplied playlist
     * 3.) the value in the audio service
     * 4.) the default value in the enumeration
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // With preferences available, the stored REPEAT_MODE name decides, defaulting to OFF;
        // valueOf throws IllegalArgumentException for a stored name that is not a constant. The
        // playlist, service and default fallbacks apply only when getSharedPreferences returns
        // null.
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Gets the shuffle mode for a newly created playlist. This gives precedence in this order:
     * 1.) the value from when the user last set the value
     * 2.) the value in the supplied playlist
     * 3.) the value in the audio service
     * 4.) the default value in the enumeration
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        // With preferences available, the stored PLAYLIST_MODE name decides, defaulting to
        // SEQUENTIAL; valueOf throws IllegalArgumentException for an unknown name. The fallbacks
        // apply only when getSharedPreferences returns null.
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index when a playlist exists. Nothing is written before the
     * layout manager exists.
     */
    private void savePlaybackState()
    {
        int position;
        SharedPreferences prefs;
        SharedPreferences.Editor edit;

        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                // No item is completely visible
                position = 0;
            }
            prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        edit
                                .putString("playerState", playlist.playbackState.name())
                                .putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The shared gate for controls and broadcasts: true only when the service is known and its
     * playlist isSameAs this activity's playlist.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    boolean showingTrackInfo;

    private boolean canWriteSettings()
    {
        boolean canWrite;

        // Before API 23 there is no runtime check for writing system settings, so writing is
        // reported as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE turns it false,
     * which hides the ringtone entry and refuses ringtones in setSoundFromItem.
     */
    private boolean hasTelephony()
    {
        boolean result = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false; // probably operating on WiFi only
            }
        }
        return result;
    }

    private void startRefreshSpinner()
    {
        // Without a menu item the request is remembered, and onCreateOptionsMenu starts the
        // spinner when the item exists.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hand the playlist to the audio service, carrying over the current track and
     * playback state when the service already plays the same playlist
     * @param newPlaylist  playlist to hand over
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service. If the service's playlist does not match this
        // activity's playlist field, it must at least be equivalent to newPlaylist or nothing is
        // handed over; the current index then carries over from the service's own index when its
        // item is the service's current item, else from a search in newPlaylist by equality, then
        // by uri. Example: service index -1 with current item X, and X at position 2 in
        // newPlaylist, gives index 2. The service's playback state is copied whenever it had a
        // playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handle broadcasts from the playlist manager
         *
         * @param context  current context
         * @param intent  received intent
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // updateService is decided before playlist is replaced: the service receives the new
            // playlist only if it exists and has no playlist or one equivalent to the current one,
            // so audioService is non-null whenever updateService stays true.
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305447.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager passes the playlist through its static slot, not the intent; the
                // saved repeat and shuffle modes override the ones it carries.
                Playlist loaded = Audio305447_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecycler();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // savePlaylist writes the loaded playlist back through the manager.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // After the handover the seek bar and labels are refreshed, and a paused
                    // service keeps the time display steady.
                    bindSeekBar();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When loading yields no playlist, it is rebuilt from the resource arrays and the
                // result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305447.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as for PLAYLIST_LOADED, without a save here (EXPAND already asked
                // the manager to save) and without refreshing the seek bar; the spinner stops even
                // when no playlist was delivered.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loaded = Audio305447_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecycler();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305447.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305447.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING has an effect. valueOf throws IllegalArgumentException for
                // a status name that is not a PlaylistStatus constant.
                String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch (managerStatus)
                    {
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Respond to playback service broadcasts
         * @param context  current context
         * @param intent  received intent
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String stateString;
            AudioService.PlaybackState state;

            // Every broadcast is ignored unless the service plays this activity's playlist, so
            // playback of a different playlist cannot change these controls.
            if (!isPlaylistActive())
            {
                return;
            }

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action))
            {
                stateString =
                        intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must send a
                // PlaybackState constant name.
                state =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Preparing: the title comes from the service, pause shows, the time display
                    // starts blinking from a visible state and progress resets to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped: progress resets, play shows and the time blinks. The title is
                    // blanked unless it already reads no_track, so the last track name does not
                    // linger.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing: bindSeekBar sets the maximum and restarts the one-second progress
                    // updater; blinking stops with the time visible.
                    case Playing:
                        bindSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.stop();
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after each state change so the list shows the new state of the
                // current track.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int seekPosition =
                            intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text =
                        intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                // An empty text reads as no_track. While the service is stopped and the title is
                // not already no_track, the new text becomes empty, matching the Stopped handling.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do for track changes
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * activity must be set before execute, because doInBackground reads the playlist and both
     * services through it without a null check. onStop cancels the task, and each loop checks
     * isCancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        // Fields
        Audio305447 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Refresh the list when the cache states were updated
         * @param result  result returned from doInBackground()
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the UI thread; the list is redrawn only when doInBackground changed at least
            // one cache entry and the task was not cancelled.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Walks every playlist item and reconciles its cache entry with the cache setting and
            // the service's playback, returning whether anything changed.
            boolean updated;
            boolean keepCompleted;
            boolean resumeQueued;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // keepCompleted is true only with caching enabled, so with caching off every
                // complete entry loses its flag; with caching on, only entries whose file is gone
                // do.
                keepCompleted =
                        CachePreferences.isCacheEnabled();
                resumeQueued =
                    CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // The service's current item is used only when it holds an equivalent
                    // playlist; otherwise AudioItem.empty() is compared, and the current-item
                    // branches below also require sameAs.
                    boolean sameAs = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem curItem;
                    if (sameAs)
                    {
                        curItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        curItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String filter = item.uri;
                            boolean isCurrentItem = item.isSameAs(curItem);
                            if (activity.audioCacheService.containsItem(filter))
                            {
                                // Clear the complete status when the cached file is gone
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filter);
                                if (cacheItem.complete && !(keepCompleted && activity.cachedFileExists(filter)))
                                {
                                    activity.audioCacheService.setItemComplete(filter, false);
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries restart downloading when automatic download is
                                // on, but only for cacheable items that are not live streams.
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                }
                                else if (
                                        (cacheState == CacheItem.CacheState.PLAYING ||
                                         cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!sameAs || !isCurrentItem)
                                        )
                                {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // current track of this playlist is reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(filter, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING from the service's state,
                            // or PAUSED, whether or not the cache already had an entry for it; a
                            // stopped service leaves it unchanged.
                            if (sameAs && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(filter, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(filter, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(filter, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only completion flags are checked.
                    int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String filter = item.uri;
                            if (activity.audioCacheService.containsItem(filter)
                                    && activity.audioCacheService.getCacheItem(filter).complete
                                    && !(keepCompleted && activity.cachedFileExists(filter)))
                            {
                                activity.audioCacheService.setItemComplete(filter, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
            else
            {
                updated = false;
            }
            // Boxed for the raw AsyncTask signature; onPostExecute unboxes it.
            return new Boolean(updated);
        }
    }

    private void savePlaylist()
    {
        // The manager reads the playlist from its static slot, so setCurrentPlaylist must run
        // before the SAVE intent is started.
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305447.PlaylistManager.action.SAVE", null, this, Audio305447_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305447_playlist.json");
        Audio305447_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //=========================================================================
    // Event handler methods
    //=========================================================================

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; any other tap starts that track through playTrack.
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id names the action and the item id carries the list position, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone (only with telephony), 2
     * notification, 3 alarm, 4 share. Nothing is added for an invalid position; a null item only
     * loses its title and the info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the result of a storage permission request made for setting a sound.
     *
     * @param requestCode   1 = ringtone, 2 = notification sound, 3 = alarm sound
     * @param permissions   permission code requested
     * @param grantResults  result of user action on Android's request permission
     *                      dialog
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the operation codes from setSoundWithPermission, and
        // pendingTrackIndex still holds the item position here. The pending state is cleared
        // after every result, including denials and codes passed to the superclass.
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Set ringtone only after permission has been granted
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Set notification sound only after permission has been granted
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Set alarm sound only after permission has been granted
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
    protected boolean isToolbarEnabled() {
        return  true;
    }

    /**
     * Track whether the instance is being retained across a configuration change
     *
     * @return {@inheritDoc}
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int toolbarBackgroundColor)
    {
        LinearLayout layout;
        // -1 means no swatch colour: the controls bar keeps its background, but applyColors still
        // runs with the toolbar background colour.
        if (color != -1)
        {
            controlsColor = color;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(controlsColor);
            }
        }
        applyColors(toolbarBackgroundColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio305447_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305447_activity_title);

        // The music controls layout replaces the stub; NO_ID keeps the id from that layout's root
        // instead of overriding it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler. The list's own size does not depend on its
        // contents, and the layout manager is kept for saving and restoring the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1)
        {
            appLabelResId = ColorResolver.resolve(this);
        }

        boolean trackInfoPending;
        // With saved state, the track info dialog state and the status title come back;
        // trackInfoPending is true when a fetch was under way or the dialog was showing.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }
        // Only a fresh start may auto-play track 0.
        initialRefresh = savedInstanceState == null;

        // If the manager is not loading already, the playlist is requested from it when
        // expandable, or built here from the four resource arrays.
        if (!Audio305447_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio305447_track_types,
                    R.array.Audio305447_track_files);
            if (playlistExpandable)
            {
                // The age limit is one day. 0 is sent
                // instead while track info is shown or pending.
                needRefreshAction = true;
                // Saved playlist may be up to one day old unless track info is being shown
                long maxAge = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
                // LOAD asks for the saved file; the answer arrives as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305447.PlaylistManager.action.LOAD",
                        null, this, Audio305447_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                        "Audio305447_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(intent);
            }
            else
            {
                // A non-expandable playlist is built synchronously with the saved modes, so the
                // list appears at once without any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305447/playlist_788346_504518_305447";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Audio305447_track_files,
                        R.array.Audio305447_track_titles,
                        R.array.Audio305447_track_descriptions,
                        R.array.Audio305447_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                setupRecycler();
            }
        }
        else
        {
            // A load is already running: the flags are recomputed only on a fresh start (restored
            // state already holds them), the spinner resumes if the manager is expanding, and the
            // playlist arrives by broadcast.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio305447_track_types,
                        R.array.Audio305447_track_files);
            }
            if (Audio305447_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        // The rotation at creation time is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 tells applyColors to take its colours from the toolbar theme.
        applyColors(-1);
    }

    @Override
    public void onClick(View view)
    {
        // Play, pause and stop go to the service as intents and do nothing without it. Prev and
        // next use the service only while it plays this playlist; otherwise they move the local
        // current index and redraw the list, or show an error without a playlist.
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play gives the service this playlist first, replacing any other it holds,
                    // and starts at the local current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlaylistActive())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistActive())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle reads the saved mode, not the playlist, so it flips what the user
                // last chose.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode)
                {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the list position set in onCreateTrackContextMenu and the group id the
        // action; an id of -1 or an unknown group goes to the superclass. Every handled group
        // returns true even when a guard skipped the action.
        int itemId = item.getItemId();
        boolean result;

        if (itemId != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    // Sound entries need both permissions: without write-settings access,
                    // requestWriteSettingsThen asks first and onActivityResult continues; with it,
                    // setSoundWithPermission deals with storage.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, itemId);
                        }
                        else
                        {
                            requestWriteSettingsThen(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, itemId);
                        }
                        else
                        {
                            requestWriteSettingsThen(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, itemId);
                        }
                        else
                        {
                            requestWriteSettingsThen(3, itemId);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled)
                    {
                        Intent intent;
                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(itemId);
                            if (trackItem != null)
                            {
                                String description = describeItem(trackItem);
                                // An empty description falls back to the listening_to text with
                                // the resolved app label.
                                String text = description.length() == 0
                                        ? getString(R.string.listening_to, ColorResolver.resolve(this, appLabelResId))
                                        : description;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null)
                        {
                            trackItem.type.isLiveStream();
                            trackInfoItem = trackItem;
                            // Showing the progress dialog is what starts the fetch, since
                            // onPrepareDialog for it reads trackInfoItem and picks a loader.
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                        {
                            // Groups 11 and 12 both download cacheable, non-stream items; 11
                            // passes true where 12 passes false, matching the AUTOPLAY extra of
                            // the intent path used when the cache service is not bound.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(trackItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                        trackItem.uri);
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
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(trackItem.uri, false, false);
                                // The break leaves the switch, so the intent below is sent only
                                // without a bound cache service.
                                break;
                            }
                            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                    trackItem.uri);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null)
                        {
                            audioCacheService.cancelDownload(trackItem.uri);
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
                    // Pause and stop apply only when the chosen row is the current track of this
                    // playlist in the service.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;
                        // Group 18: for the current track the service seeks to 0; with a cache
                        // service the item's stored size is reset to 0 either way, and the list is
                        // redrawn when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null)
                        {
                            // The cached copy is deleted through the bound service, or with a
                            // DELETE intent when unbound.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(trackItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                    trackItem.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        }
        else
        {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A running metadata task is cancelled and the blinker stopped; the service reference is
        // dropped last.
        if (trackInfoLoaderTask != null)
        {
            trackInfoLoaderTask.cancel(true);
            trackInfoLoaderTask = null;
        }
        trackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The share item stays only when shareMenuEnabled, the refresh item only when
        // needRefreshAction; a spinner request made earlier starts now that the item exists.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share menu item
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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

        // Refresh
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Connect the seek bar and playback controls to the current state of the audio service
     */
    private void bindSeekBar()
    {
        int position;
        int duration;

        // The seek bar is found again on each call because onStop clears it. It stays disabled
        // unless the service plays this playlist; then max, position, total time and the title
        // (when the title view was reset) come from the service, and the progress updater starts
        // while playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlaylistActive())
            {
                seekBar.setEnabled(false);
                return;
            }
            else
            {
                seekBar.setEnabled(true);
            }

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                duration = audioService.getDuration();
                // A duration of -1 shows 0:00 as total time.
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Start UI updater
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Each call installs a new listener in place of the old one; only drags by the user
            // are forwarded.
            SeekBar.OnSeekBarChangeListener listener =
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Handle user changes only, ie where fromUser is true
                            if (fromUser && audioService != null) {
                                // Checked again because the service may switch playlists after
                                // this bind; the label follows the thumb either way.
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    };
            seekBar.setOnSeekBarChangeListener(listener);
            // audioService is non-null here, since the early return above covers null.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // A managed dialog is created once per id until removeDialog. TRACK_INFO inflates
        // trackInfoView, kept for onPrepareDialog and onSaveInstanceState; its OK and cancel clear
        // showingTrackInfo.
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clear status
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Clear status
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running loader and forgets the
                        // item; with no loader the dialog just closes.
                        if (trackInfoLoaderTask != null) {
                            trackInfoLoaderTask.cancel(true);
                            trackInfoLoaderTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG)
        {
            // Each section (artist, album, year, stream status, description) shows with its
            // heading and divider only when its text is non-empty and is hidden otherwise; the
            // title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG)
        {
            // Preparing the progress dialog starts the loader. Live streams use a stream task
            // unless the same uri came back empty last time, in which case empty metadata is shown
            // at once; asset items open the file in the playlist folder; other items use a remote
            // task.
            final AudioItem item = this.trackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        this.trackInfoItem = item;
                        StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio305447TrackCallback(this, item));
                        trackInfoLoaderTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    this.trackInfoItem = item;
                    TrackInfoListener listener = new Audio305447TrackInfoListener(this, item);
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoLoaderTask = task;
                        try
                        {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the loader is dropped and the
                            // progress dialog removed with an error toast instead of track info.
                            // AssetManager.openFd also throws for assets stored compressed.
                            e.printStackTrace();
                            trackInfoLoaderTask = null;
                            this.trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        Toast.makeText(Audio305447.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoLoaderTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // Without an item there is nothing to fetch, so the progress dialog is removed
                // instead of waiting.
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Respond to selection of a menu option
     *
     * @param item  item selected by the user
     *
     * @return  true if the selection was handled here or by the superclass
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
            case R.id.share:
                String text = "";
                // Share text prefers the service's track: its now-playing text (unless it is
                // no_track) in the listening_to format plus the item's URL; otherwise the local
                // current item through describeItem; with nothing, the activity title.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUrl()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, getString(R.string.Audio305447_activity_title));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                result = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // The shuffle entries leave result false, so the superclass also receives these
                // selections.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                // Scroll position and playback state are saved before the playlist is rebuilt from
                // resources.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(
                        this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The submenu entry matching each saved mode is checked; a repeat value outside
                // the three known ones checks "off".
                item = subMenu.findItem((getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                switch (getSavedRepeatMode()) {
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
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Scroll position and playback state are saved on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle toSave)
    {
        super.onSaveInstanceState(toSave);

        // Keys here must match the reads in onCreate. The scroll offset is saved only while the
        // info dialog shows; otherwise the key is absent and onCreate restores 0.
        if (trackInfoItem != null)
        {
            toSave.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        toSave.putString("LastBad7Html", lastBadHtml);
        toSave.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            // Save the scroll position of the track info dialog
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null)
            {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                toSave.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        toSave.putString("TrackInfoTitle", trackInfoTitle);
        toSave.putString("TrackInfoAlbum", trackInfoAlbum);
        toSave.putString("TrackInfoArtist", trackInfoArtist);
        toSave.putString("TrackInfoYear", trackInfoYear);
        toSave.putString("TrackInfoShoutcast", trackInfoShoutcast);
        toSave.putString("TrackInfoDescription", trackInfoDescription);
        toSave.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        toSave.putBoolean("NeedRefreshAction", needRefreshAction);
        toSave.putBoolean("PlaylistIsExpandable", playlistExpandable);
        toSave.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The playback service is bound with a START intent unless a bind is active or pending,
        // the cache service unless bound; then the three receivers are registered and the controls
        // refreshed with whatever service reference is already held.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!cacheBound)
        {
            // A false return leaves cacheBound false, so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305447.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305447.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305447.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        bindSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved for expandable screens unless the manager is already saving; then
        // the sync task is cancelled, both services unbound and the receivers unregistered.
        if (playlistExpandable) {
            if (!Audio305447_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested alone also unbinds, since bindService was called even if it has not
        // connected yet.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are cleared so they are looked up again after a restart, and the spinner
        // stops.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    private int controlsColor;
    /**
     * tintColor -1 takes the active colour from the primary colour of the toolbar theme when that
     * attribute resolves; any other value is used as is. The inactive colour equals the active one
     * unless the theme resolves, then it is the theme's secondary colour. Play, pause, prev, next,
     * title and times get the active colour, shuffle and repeat the inactive one, which
     * updateShuffleIcon and updateRepeatIcon later override for modes that are on.
     */
    private void applyColors(int tintColor) {
        int themeResId;

        if (tintColor == -1) {
            themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = tintColor;
        }
        inactiveColor = activeColor;
        themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        // Playback controls
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        // Current time
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Duration
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }
}
