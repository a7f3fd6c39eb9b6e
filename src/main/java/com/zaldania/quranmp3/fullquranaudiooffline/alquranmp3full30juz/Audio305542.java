package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.content.res.Resources;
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
 * The activity is its own click listener for the control buttons and also the adapter's row click
 * and context menu listener, which is why refreshTrackList passes this three times when it builds
 * the PlaylistAdapter.
 */
public class Audio305542 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    // Analytics type name of this activity:
    private static final String AUDIO_EVENT_NAME = "Audio";

    // Shared preferences file name for storing user settings:
    private final static String PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity";

    private static boolean sAudioModeAsLauncher = true;

    // Helper that checks whether the parent activity is reachable:
    private static ParentChecker sAppBarHelper = new ParentChecker();

    // Value used to build the default share text:
    int listeningToColor = -1;

    // Last permission request code and the track position passed along with it:
    private int pendingRequestCode = -1;
    /**
     * Codes 1, 2 and 3 stand for ringtone, notification and alarm. Both fields go back to -1 once
     * a request is answered, declined or cancelled, and onActivityResult resumes a request only
     * while both are still set.
     */
    private int pendingTrackIndex = -1;

    /**
     * Filled from the binder in onServiceConnected and set to null in onDestroy. It stays null
     * until the bind made in onStart completes, so the methods below check it before use.
     */
    private AudioService audioService;
    /**
     * Present only between the cache service connecting and either its disconnection or onStop.
     * Without it, the download and delete actions fall back to sending intents to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;

    /**
     * Set from the return value of bindService in onStart, so it can be true before the connection
     * callback runs. onStop relies on it to decide whether to unbind.
     */
    private boolean cacheServiceBound;

    // Listeners for receiving broadcast messages from the playback and other services:
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and clears the field, so no receiver
     * is registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop when set.
     */
    private CacheSyncTask stateUpdateTask;

    private CacheLoader cacheListener;

    // Custom views used with the track info dialog window:
    private View trackInfoView;

    /**
     * Replaced in onStart by PodcastPreferences.getDefaultPlayMode. STREAM is the value only until
     * the first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Media playback UI views:
    private TextView trackTitleView;
    /**
     * currentTimeView and totalTimeView are looked up on first use by setCurrentTime and
     * setTotalTime and then kept.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Assigned in onCreate. Later code such as playTrackAt and the receivers calls getAdapter on
     * it directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Toast view that can be reused to reduce flickering:
    private Toast toast = null;

    // Color scheme that should match the parent activity:
    private int toolbarColor;
    /**
     * Starting tint that applyToolbarColors overwrites. onCreate calls it with -1 and
     * onToolbarSwatchReady calls it with the swatch's dark muted color.
     */
    private int accentColor = -536870913;
    /**
     * Equal to accentColor unless the toolbar theme supplies a derived secondary color. It tints
     * the shuffle and repeat indicators in their inactive state.
     */
    private int iconColor = -536870913;

    // Whether the playback service is bound, or a bind has been requested:
    private boolean serviceBound = false;
    /**
     * Separates "bind asked for" from "connected". onStart binds only when both flags are false,
     * and onStop unbinds when either is true, so a bind that is still pending is released as well.
     */
    private boolean serviceBindRequested = false;

    // Current playlist that backs the list view on the audio screen:
    private Playlist playlist;

    // Which entries the track context menu offers:
    private boolean ringtoneMenuEnabled = true;
    /**
     * All four flags start true. Each is checked twice: when onCreateTrackContextMenu adds the
     * entry and again when onContextItemSelected handles it.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Becomes true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    private boolean showShareAction = true;

    // Whether the current time label is shown on the next blink:
    private boolean blinkVisible = false;

    /**
     * Created together with the activity. Track info callbacks post their UI work through it, and
     * it delays dialog work until the current dialog call has returned.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;

    // ID for the options menu item that shows the progress indicator:
    private MenuItem refreshMenuItem;
    /**
     * True means the progress animation should start as soon as refreshMenuItem exists. It is
     * saved as StartProgressWhenActionReady, so a recreated activity resumes the animation when
     * its options menu is built.
     */
    private boolean refreshAnimating;

    // Whether the refresh action is shown in the options menu:
    private boolean needRefreshAction;

    // Whether or not this playlist can be downloaded and expanded with metadata information.
    private boolean playlistExpandable;

    // Whether to start playing the first track once the list is ready (fresh launch only):
    private boolean refreshOnResume;

    // Track whose detailed metadata is being retrieved for the track info dialog:
    AudioItem trackInfoItem;

    // Asynchronous task responsible for retrieving the track metadata:
    TrackInfoTask trackInfoTask;

    // State flag that indicates whether the track info window is visible:
    boolean showingTrackInfo;

    // The scroll position of the long text field. Setting a value of zero (0)
    // means that it should be placed at the very top of the view by default:
    int trackInfoScrollY;

    // Field information to show in the track info dialog window. The title will always be
    // shown, but other information may not necessarily be present:
    String trackInfoTitle;
    /**
     * Filled by showTrackInfo and restored in onCreate from the saved bundle. onPrepareDialog
     * hides the heading, divider and text of any field that is empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Compared against a stream URL before fetching new stream metadata:
    volatile String lastBadHtml;

    // Text last shown in the track title view:
    private String statusText;

    /**
     * One connection object serves both the bind in onStart and the bind in playTrackAt, so the
     * single unbindService call in onStop releases whichever bind was made.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Expects the service's binder to be a ServiceBinder and takes the service instance
            // from its serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The seek bar is refreshed here because updateSeekBar disables it while no service is
            // attached, for example when onStart ran before the bind completed.
            updateSeekBar();
            // onStop stops the blinking and forces the time label visible, so a service still
            // paused after a rebind starts the blinking again here.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            if (playlist != null && audioService != null) {
                // A service that already holds a non-empty playlist keeps it unless it is the same
                // playlist as this screen's. A service with no playlist, or an empty one, is given
                // this screen's playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's copy if it plays the same playlist:
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance makes the list rows show the service's
                        // current index and playback state instead of a separate copy.
                        playlist = servicePlaylist;
                        // startIndex is reset to 0 and autoplay turned off here, as at every other
                        // place in this activity that hands a playlist to the service.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Reached when the service's playlist is null or has size 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Autoplay of the first track happens once per fresh launch, whichever of this
                // callback or refreshTrackList() sees both the playlist and the service first.
                // Clearing the flag stops the other one from starting it again. As in
                // refreshTrackList(), a service playing or paused on this same playlist is left alone.
                if (refreshOnResume) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    refreshOnResume = false;
                }
            }
            // The indicators come from the saved preferences, not from the service, so a saved
            // mode wins over whatever mode the service reports.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service bound in onStart. Once connected, the service is pointed at
     * this screen's own cache data file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The file name is fixed for this screen, so its download records stay apart from
            // those of other audio screens.
            cacheService.switchCache("Audio305542_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
            cacheService = null;
        }
    };

    // Toggles the visibility of the current time label while playback is paused:
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        // Each tick shows the label when blinkVisible is true and hides it otherwise, then flips
        // the flag, so successive ticks alternate between visible and invisible.
        @Override
        public final void run() {
            // The label may not have been looked up yet, and then the tick does nothing, not even
            // flipping the flag.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing:
    private Runnable seekBarUpdater = new Runnable() {
        // Reposts itself every 1000 ms only while the service reports playing, so the chain ends
        // by itself after a pause or stop and is restarted by updateSeekBar.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 is treated as an unknown position: the label then reads 0:00, while the
                    // bar is handed the raw value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Build the "listening to" share text for a track, including artist, album, year and URL
    // where present:
    private String describeItem(AudioItem item) {
        // Worked example: title "Track 1", artist "Reader", no album, year "2010", no URL gives
        // "Track 1 (Reader, 2010)" inside the listening_to text. With a URL, a space and item.uri
        // are appended.
        String str = "";
        if (item != null) {
            String title = item.title;
            // A track without a title falls through to the else branch and is described by its URI
            // alone, or by nothing when the URI is empty too.
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                str = title;
                // Parentheses are added only when at least one of artist, album or year is
                // present. Inside them the present values are joined with ", " in that fixed
                // order.
                if (hasArtist || hasAlbum || hasYear) {
                    str += " (";
                    if (hasArtist) {
                        str += artist;
                        if (hasAlbum) {
                            str += ", " + album;
                        }
                        if (hasYear) {
                            str += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        str += album;
                        if (hasYear) {
                            str += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        str += year;
                    }
                    str += ")";
                }

                // hasUrl decides whether the URI is shareable. Tracks for which it is false get no
                // link in the text.
                if (item.hasUrl()) {
                    if (str.length() > 0) {
                        str += " ";
                    }
                    str += item.uri;
                }
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    str = item.uri;
                }
            }
        }
        // The listening_to format wraps the built text, so an item with no title and no URI still
        // produces the format's own wording around an empty string.
        return getString(R.string.listening_to, str);
    }

    // Ask for the storage permission if needed, then set the track as the requested sound:
    private void requestSaveAsPermission(int code, int trackIndex) {
        // The track position travels in pendingTrackIndex so the permission result callback knows
        // which track to set. -1 in both fields means no request is pending.
        pendingRequestCode = code;
        // These fields carry the request across the asynchronous permission dialog, because
        // onRequestPermissionsResult only receives the request code and needs the track position
        // as well.
        pendingTrackIndex = trackIndex;
        // Three outcomes: permission already held, so the sound is set at once; a rationale is
        // due, so a confirm dialog runs first; otherwise the system request is made directly with
        // code as the request code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message =
                    getString(R.string.file_save_permission_request);
                // The positive button re-requests with pendingRequestCode, which holds the same
                // value as code unless another request replaced it while the dialog was open.
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio305542.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears both pending fields, so a later
                                // onActivityResult or permission result does not set a sound.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // The pending fields stay set on this path until onRequestPermissionsResult clears
                // them.
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, code);
            }
        }
        else {
            // Permission has already been granted
            switch (code) {
                // Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. The
                // same mapping appears in onRequestPermissionsResult.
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
            // Cleared right after the synchronous path so that onActivityResult cannot replay it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Ask user to grant app permission to manage system settings:
    private void requestWriteSettingsPermission(int code, int trackIndex) {
        // The pending fields survive the trip to the system settings screen. onActivityResult
        // (request 50) reads them to continue with the storage permission step.
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens the system
                            // page where the user grants this app permission to modify system
                            // settings.
                            Intent write_settings_intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package name here is the same string as this file's package
                            // declaration. The URI must name the app's real package for the
                            // settings page to open for this app.
                            write_settings_intent.setData(Uri.parse("package:" +
                                              "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                            // The request code 50 must match the check in onActivityResult.
                            startActivityForResult(write_settings_intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Show track metadata as retrieved by the track info task:
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Both task fields are cleared before posting, so the progress dialog's cancel listener
        // finds no task to cancel once a result has arrived.
        trackInfoTask = null;
        trackInfoItem = null;
        // The dialog work is posted to mainHandler, so it runs on the thread that created the
        // activity whichever thread delivers the result.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                // Always dismiss the progress dialog:
                removeDialog(3);
                // A null result and the TrackMetadata.empty() instance (compared by reference) are
                // both treated as "no metadata": only the item's own title is shown and the stream
                // status section stays empty.
                if (metadata == null || metadata == TrackMetadata.empty()) {
                    // No metadata available:
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                else {
                    // The separator comes from the system line.separator property rather than a
                    // hard-coded "\n".
                    String newLine = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        // The stream's current song goes under the item title after a blank line,
                        // for example "Radio" + two separators + "Song A".
                        trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // A nonzero status reads as online. The listener, peak, max and bitrate lines
                    // are then formatted one per line from the metadata fields.
                    trackInfoShoutcast = (metadata.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                            newLine +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                    metadata.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                                                newLine +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                                                newLine +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                // Artist, album and year are cleared here, so onPrepareDialog hides those three
                // rows in the track info dialog.
                trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                trackInfoDescription = item.description;
                // Scrolling starts at the top for new info. Only a saved instance state brings
                // back a nonzero value.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // Finally, show the track info dialog:
                showDialog(2);
                // Remembering a URI whose fetch returned nothing lets onPrepareDialog(3) skip
                // fetching that same live stream again. isTrackChanged then returns false and the
                // empty info is shown straight away.
                if ((metadata == null || metadata == TrackMetadata.empty()) && isTrackChanged(item.uri)) {
                    lastBadHtml = item.uri;
                }
                }
            });
        }
    }

    // Update the UI to indicate whether shuffle is enabled:
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // The indicator may be absent from the inflated controls layout, in which case nothing is
        // tinted.
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // SEQUENTIAL and any other value restore the shuffle drawable with the inactive icon
            // color. SHUFFLE only re-tints with the accent color and keeps the current drawable.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Set the shuffle mode and show the feedback message, if one is given:
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedbackMessage) {
        // The mode is stored on the local playlist first. Switching to SHUFFLE also reorders it
        // through shuffle().
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Sync up the audio service shuffle mode and the playlist shuffle mode:
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        // The service's playlist gets the same mode. It is reshuffled separately only when there
        // is no local playlist or it does not match the local one, so a matching copy is not
        // reshuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.matches(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Update the shuffle indicator and store the state in the shared preferences:
        updateShuffleIndicator(shuffleMode);

        // Both modes live in the PREFS_NAME file rather than the activity's own preferences.
        // loadShuffleMode reads the PLAYLIST_MODE key back with valueOf.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum's name() is stored. Renaming a ShuffleMode constant would make valueOf
                // fail on values saved earlier.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so choosing a mode there shows no toast. The indicator
        // button passes a message.
        if (feedbackMessage != null && feedbackMessage.length() > 0) {
            showToast(feedbackMessage);
        }
    }

    // Update the UI to indicate whether repeat is enabled:
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // The repeat indicator is cast to ImageView here, while the shuffle one is cast to
        // ImageButton.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // Three visual states: OFF is the repeat drawable in the icon color, ONE_TRACK the
            // repeat-one drawable in the accent color, and ALL_TRACKS the repeat drawable in the
            // accent color.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ALL_TRACKS ends with the accent filter in SRC_IN mode and the same drawable as
                // OFF, so the tint alone tells it apart from OFF.
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.resolveColor(
                                    this,
                                    R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Set the repeat mode and show the feedback message, if one is given:
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackMessage) {
        // Unlike shuffle, the repeat mode goes to the service through setRepeatMode rather than by
        // writing a field on the service's playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // The local playlist keeps its own copy so that a later hand-over to the service carries
        // the mode along.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the repeat indicator and store the state in the shared preferences:
        updateRepeatIndicator(repeatMode);

        // Written under REPEAT_MODE in PREFS_NAME with a synchronous commit. loadRepeatMode
        // defaults to OFF when the key is missing.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (feedbackMessage != null && feedbackMessage.length() > 0) {
            showToast(feedbackMessage);
        }
    }

    // Show a confirmation dialog that takes in an onclick listener delegate to determine
    // the operation to perform:
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Builds a fresh support AlertDialog each time, so these confirmations are not managed
        // dialogs and are not restored after rotation.
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        // OK and Cancel share one listener, which tells them apart by the which argument. The
        // cancel listener covers Back and touches outside the dialog.
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of the two buttons is visible after this runs. Pause shows only while playing
     * and while the service plays this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = false;
        // A service playing another screen's playlist counts as not playing here, so this screen
        // offers Play, which would switch the service to its own list.
        if (playing && isPlayingPlaylist()) {
            showPauseButton = true;
        }

        // The buttons are looked up lazily in case onCreate found no controls view yet.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Return true if the URL differs from the last one recorded:
    private boolean isTrackChanged(String url) {
        // Example: lastBadHtml "a" and url "b" give true, url "a" gives false, and a null url
        // gives false whatever is recorded.
        return url != null && !url.equals(lastBadHtml);
    }

    // Return true if the cached file for the given URI exists:
    private boolean isFileExists(String uri) {
        // False while the cache service is unbound, because the file path comes from
        // cacheService.getFilePath(uri).
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    // Make the service use the given playlist, carrying over the current track and playback state:
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers pass the playlist field itself, so newPlaylist and playlist are the same
        // object there. Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            // A service with no playlist skips the index carry-over and simply receives
            // newPlaylist at the end.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before any comparison between the two playlists.
                Playlist.prepare();
                // When the service's playlist does not match, the current track position is
                // carried over. A service playing a different playlist (isSameAs false) keeps it,
                // and this method returns without calling setPlaylist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only while the item at that
                    // index is the item the service reports as current.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service playlist's index is 3 but the service plays another
                    // item, which sits at 5 in newPlaylist. indexOf finds 5, and the URI lookup is
                    // used only if indexOf returns -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid, including -1, leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the list rows show playing or paused on the new playlist
                // object.
                newPlaylist.playbackState = audioService.getState();
            }
            // From here on the service plays from newPlaylist, restarting at startIndex 0 as in
            // the other hand-overs.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Show a toast, reusing a single Toast instance:
    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            // One Toast is reused and its text replaced, so rapid taps update a single toast
            // instead of queueing several.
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
     * sparseColor -1 means "no swatch color": the accent then comes from the toolbar theme's
     * primary color when the theme attribute resolves, and otherwise keeps its previous value.
     */
    private void applyToolbarColors(int sparseColor) {
        if (sparseColor == -1) {
            // Take the accent color from the toolbar theme:
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = sparseColor;
        }
        // iconColor starts as the accent and is replaced below by the theme's secondary color,
        // derived from the accent, when a toolbar theme exists.
        iconColor = accentColor;

        // If we have a toolbar theme available, use a derived color for the icons:
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView imageView;

        // Add accent color to play and pause controls:
        imageView = (ImageView) findViewById(R.id.play);
        // Play, pause, previous, next, the title and both time labels take the accent color. The
        // shuffle and repeat indicators take iconColor, their inactive tint.
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // These tints can be overridden later by updateShuffleIndicator and updateRepeatIndicator,
        // which use the accent color for active modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    // Set the audio item at the given position as the current ringtone, notification, or alarm:
    private void setAsSound(int position, int ringtoneType) {
        // Checks run in order and each failure shows its own toast: storage mounted, playlist
        // present, valid position, not a live stream, and a phone-capable device for ringtones.
        String state = Environment.getExternalStorageState();
        // Anything other than MEDIA_MOUNTED, including read-only media, stops the request here.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // onRequestPermissionsResult passes pendingTrackIndex, which can be -1.
                // isValidIndex rejects that, and the "could not get selected item" toast follows.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams have no fixed file to use as a sound, so all three sound types
                    // refuse them.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // isCellularCapable is false only for a PHONE_TYPE_NONE device.
                        // Notification and alarm sounds are still allowed there.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Let the service set the sound:
                        Intent serviceIntent =
                            new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist's folder and the sound type.
                        // It reports back with RINGTONE_SET or ERROR broadcasts, which
                        // SetRingtoneReceiver listens for.
                        serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE",
                                               ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    // Set the total time label, or look it up if it isn't known yet:
    private void setTotalTime(String timeText) {
        // The label is looked up once and then kept for the life of the activity.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    // Start playing the track at the given position:
    private void playTrackAt(int position) {
        // The local cursor moves first, even when the adapter or the service is missing and
        // nothing is started.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is read from the adapter, so nothing plays until refreshTrackList has installed
        // one.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        // Without a connected service this method does nothing more, so a tap made before the bind
        // completes does not start playback.
        if  (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play action and its class come from the bound service instance. TRACK_INDEX
            // tells it which position to start from.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                       audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", position);
            startService(intent);

            // Forget the previous track title view; it is looked up again when needed:
            trackTitleView = null;

            // This branch is reached only when audioService is set but serviceBound is false, as
            // after onServiceDisconnected. The bind reuses the play intent.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // With trackTitleView cleared just above, updateSeekBar also sets the title from
                // the service's now-playing text.
                updateSeekBar();
            }
        }
    }

    // Set the current time label, or look it up if it isn't known yet:
    private void setCurrentTime(String timeText) {
        // The label is looked up once and then kept. It is the same view that the blink runnable
        // toggles.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    // Get the analytics event name of this activity:
    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Return a noun that describes the sound:
    private String getSoundTypeName(int ringtoneType) {
        // Only the three RingtoneManager types have names. Any other value throws
        // IllegalArgumentException.
        String name = null;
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

    // Set the current displayed title and show it:
    private void setTrackTitle(String status) {
        // statusText records the last title for two uses: the Stopped handling compares it with
        // the no_track text, and onSaveInstanceState stores it.
        statusText = status;
        // onStop and playTrackAt clear trackTitleView, so it is looked up again here.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    // Ask the playlist manager to expand the playlist from the track resources:
    private void expandPlaylist() {
        // The expansion is asynchronous. The manager answers with a PLAYLIST_EXPANDED or ERROR
        // broadcast, handled by PlaylistManagerReceiver.
        Intent intent = new Intent(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio305542_PlaylistManager.class);

        // The expander gets no tracks here. The track arrays travel as resource IDs in the intent,
        // and the manager builds the tracks from them.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305542/playlist_788346_504518_305542";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager's current playlist is set through a static setter before the service starts,
        // so the service finds it when the intent arrives.
        Audio305542_PlaylistManager.setCurrentPlaylist(expander.build());
        // All four arrays describe the same tracks and should be read position by position
        // together: files, titles, descriptions and types.
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio305542_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio305542_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio305542_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio305542_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305542_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the JSON file itself, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Stopped by PLAYLIST_EXPANDED, by an ERROR_EXPANDING status, or by onStop.
        startRefreshAnimation();
    }

    // Refresh the track list based on the current playlist and restore the saved scroll position:
    private void refreshTrackList() {
        if (recyclerView != null) {
            // The first call creates the adapter with this screen's row layout. Later calls only
            // swap the playlist so the adapter and its listeners are kept.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio305542));
            } else {
                PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // listIndex lives in the activity's own preferences (getPreferences), separate from
            // the PREFS_NAME file, and is written by savePlaybackState.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // With no saved value the list scrolls to position 0.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Reached on a fresh launch when the playlist is ready after the service connected.
            // Otherwise onServiceConnected does the first play.
            if (refreshOnResume && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Plays the first track when the service is stopped, or paused on another
                // playlist. A service already playing any playlist is left playing.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                refreshOnResume = false;
            }
        }
    }

    // Load saved repeat mode from shared preferences:
    private Playlist.RepeatMode loadRepeatMode() {
        // The saved name decides the mode. The fallbacks below apply only while repeatMode is
        // still null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName =
                prefs.getString("REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that matches no constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        // Fallback order: the local playlist's mode, then the service's, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Load saved shuffle mode from shared preferences:
    private Playlist.ShuffleMode loadShuffleMode() {
        // Same pattern as loadRepeatMode, with SEQUENTIAL as both the missing-key default and the
        // last fallback.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String shuffeModeName = prefs.getString("PLAYLIST_MODE",
                   Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws for a stored name that matches no ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffeModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Save the current list index and playback state to preferences:
    private void savePlaybackState() {
        // Without a layout manager, before onCreate has set one, nothing is saved.
        if (layoutManager != null) {
            // -1 means no row is completely visible, for example an empty list, and 0 is saved
            // instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state name and current index are stored alongside the
                        // scroll position in the same preferences file.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Return true if the current list of songs backing the list matches what's being played:
    private boolean isPlayingPlaylist() {
        // False while the service is unbound. Equality is decided by Playlist.isSameAs, not by
        // object identity.
        return audioService != null && playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    // For Marshmallow and above, requires that the WRITE_SETTINGS permission is in place:
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        // Below Android M, apps need no runtime grant to write settings, so the result stays true.
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    // Return true if the phone has telephony and cellular support:
    private boolean isCellularCapable() {
        // A null TelephonyManager counts as capable, so only a reported PHONE_TYPE_NONE disables
        // the ringtone entry.
        TelephonyManager tm = (TelephonyManager) getSystemService(
                                    Context.TELEPHONY_SERVICE);
        return (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    // Start the action bar progress indicator:
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the progress indicator.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // Clearing the flag marks the animation as started, so a rebuilt options menu does not
            // start it again.
            refreshAnimating = false;
        } else {
            // Can't start the animation immediately if the options menu isn't ready
            // yet, so start it when onCreateOptionsMenu() gets called:
            refreshAnimating = true;
        }
    }

    // Stop the action bar progress indicator:
    void stopRefreshAnimation() {
        // Safe to call before the menu exists: only the flag changes then.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    // Update the state of the SeekBar as well as the current and total time displays:
    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar accepts drags only while the service plays this screen's playlist. Otherwise
            // it is disabled and keeps its last progress.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values and SEEK_POSITION
                    // broadcasts share the service's position unit, which TimeFormatter formats.
                    seekBar.setMax(audioService.getDuration());

                    // The title is set only when no title view is cached, which is the state right
                    // after playTrackAt or onStop clears it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from the service means no position: the bar and the label reset to 0 and
                    // 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second updater. A stopped or paused service gets a single
                    // refresh here.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. Only changes made by the user act, so
                // programmatic setProgress calls from the updater do not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // The label follows the drag. The service only seeks while it plays this
                        // playlist, which the drag can reach only once the bar was enabled above.
                        if (fromUser && audioService != null) {
                            // Move the service if we are playing the playlist:
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons are only updated while the bar is enabled.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No service, or another playlist, leaves the play button state as it was.
                seekBar.setEnabled(false);
            }
        }
    }

    // Ask the playlist manager to save the current playlist:
    private void savePlaylist() {
        // The manager takes the playlist through its static setter, not through the intent, and
        // writes it to the same JSON file that the LOAD in onCreate reads.
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager.action.SAVE",
                null, this, Audio305542_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305542_playlist.json");
        Audio305542_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Invoked when the user clicks on a row in the list:
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            // Both analytics helpers are called and their return values not kept.
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Invoked when the user clicks on and holds a track name in the list:
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group ID for the action and its item ID for the track position.
        // onContextItemSelected decodes the two the same way.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Example: a long press on row 4 of a titled track adds (6,4) track info, (1,4)
                // ringtone on a phone, (2,4) notification, (3,4) alarm and (4,4) share.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, matching the check in
            // setAsSound.
            if (ringtoneMenuEnabled && isCellularCapable()) {
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // Return a descriptive name for the activity tracked by Analytics:
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305542_activity_title);
    }

    // Return the type of this activity for Analytics:
    @Override
    protected String getActivityTypeForAnalytics() {
        return AUDIO_EVENT_NAME;
    }

    // This activity does not handle a custom window color itself:
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Return the list of parent class names:
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        // The parent class names come from a string array resource rather than code.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    // Return true if this activity appears to be a nested activity:
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the static ParentChecker with the "material" argument.
        return sAppBarHelper.isReachable(this, "material");
    }

    // Return true if this activity uses the toolbar:
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Receives the result of the write settings request:
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only 50, the settings request from requestWriteSettingsPermission, is handled here.
        // Other codes still reach the base class below.
        if (requestCode == 50) {
            // The grant is read from canWriteSettings rather than from resultCode.
            if (canWriteSettings()) {
                // Permission has just been granted, attempt to set the sound again if we still
                // have the pending request:
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // With settings writable, the flow continues to the storage permission step
                    // using the same code and track, which may set the sound at once.
                    requestSaveAsPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // A refused settings grant ends the request.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("NewApi")
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handle clicks on the playback control buttons:
    @Override
    public void onClick(View view) {
        // A null view is ignored. Each branch below turns one control into a service intent or a
        // local playlist move.
        if (view != null) {
            int id = view.getId();
            // Play hands over the local playlist and starts the current track without binding, so
            // it relies on a service that is already connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                               audioService.getClass());
                    // Without a playlist, track index 0 is sent.
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0 is sent here and in the bind in onStart.
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop go to the service even when it plays another playlist.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list, previous and next are the service's own
                // actions. Otherwise only the local cursor moves and the rows redraw, and no sound
                // starts.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Move to the previous track on the playlist:
                    playlist.previous();
                    // notifyDataSetChanged redraws every row so the current-track highlight
                    // follows the moved cursor.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Advance to the next track on the playlist:
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode:
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The toggle reads the saved mode, not the playlist's field, so it flips whatever
                // was last stored.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycle through the repeat modes:
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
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

    // Handle the context menu when the user clicks on and holds a track row:
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // handled becomes true for every known group. Unknown groups return straight from the
        // default branch.
        boolean handled;

        // Use the context menu item's ID, which equals the track number:
        int position = item.getItemId();
        // A track item's ID is its position, so -1 marks an item that is not a track entry, which
        // goes to the base handler.
        if (position != -1) {
            // Use the menu item's group ID to determine which action is taken:
            switch (item.getGroupId()) {
                // "Set as ringtone" context menu option was selected:
                case 1:
                    // Settings permission comes first: when it is already granted, the storage
                    // permission step runs at once; otherwise the settings screen opens and
                    // onActivityResult continues.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSaveAsPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                // "Set as notification sound" context menu option was selected:
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSaveAsPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                // "Set as alarm sound" context menu option was selected:
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSaveAsPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // "Share" context menu option was selected:
                case 4:
                    // The share text is built by describeItem. It is sent as ACTION_SEND with
                    // text/plain, leaving the choice of app to the system.
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // A zero-length subject is replaced by the listening_to text built
                                // with listeningToColor.
                                String subject = describeItem(audioItem);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to,
                                            ColorResolver.resolve(this, listeningToColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                            }
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // "Track info" context menu option was selected:
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored before showDialog(3), because onPrepareDialog(3)
                            // reads trackInfoItem to decide which retrieval task to start.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Start downloading now:
                case 11:
                    // Group 11 downloads now. Only cacheable items that are not live streams
                    // qualify.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                            audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent starts AudioCacheService with AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri,
                                        false /* do not reset */, true /* start now */);
                            } else {
                                Intent intent = new Intent(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Queue a download:
                case 12:
                    // Group 12 queues the download. It differs from 11 only in start-now false and
                    // AUTOPLAY false.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                            audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri,
                                        false /* do not reset */, false /* do not start now */);
                            } else {
                                Intent intent = new Intent(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Stop a download:
                case 13:
                    // Cancelling needs the bound service. There is no intent fallback for this
                    // action.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Start playing:
                case 14:
                case 15:
                    // Groups 14 and 15 both play the track, the same way a row tap does.
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause playing:
                case 16:
                    // Pause and stop act only when the service plays this screen's playlist and
                    // the chosen row is its current track, so a long press on another row cannot
                    // pause the current one.
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Stop playing:
                case 17:
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Move the play position back to the start:
                case 18: {
                    // Group 18 restarts the track from the top. The playing track also seeks the
                    // service to 0, while other tracks only have their stored size in the cache
                    // reset.
                    if (audioService != null && playlist != null) {
                        boolean moved;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                // setItemSize with 0 is what marks the item to resume at the top.
                                cacheService.setItemSize(playlist.getUri(position), 0 /* resume at top */);
                            }
                            moved = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0 /* resume at top */);
                            moved = true;
                        } else {
                            moved = false;
                        }
                        // The rows are redrawn only if something was reset.
                        if (moved) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Delete a download:
                case 19:
                    // Group 19 deletes the cached copy, through the bound service or through a
                    // DELETE intent when unbound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            // Forward to the base class context menu handler:
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    // Create the controls view and connect the listeners to each button action (if any):
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: controls inflated, listeners attached, the list set up, saved state read,
        // the playlist built or requested, and finally colors applied.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305542_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub becomes the music_controls layout. With NO_ID as the inflated ID, the
            // inflated root keeps its own music_controls ID, which onToolbarSwatchReady looks up.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            View view = viewStub.inflate();
            // When inflation gives no view, the stub is hidden.
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Prepare the UI buttons:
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

        // Prepare the shuffle and repeat indicators:
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The list view is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when only row contents change, as with
        // the frequent notifyDataSetChanged calls.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolve the value used for the default share text:
        if (listeningToColor == -1) {
            // Resolved once for the share text fallback in onContextItemSelected.
            listeningToColor = ColorResolver.resolve(this);
        }

        // Read the track info and other information stored in the instance state:
        boolean loadedPlaylist = false;
        // Keys read here must match those written in onSaveInstanceState, including the
        // "LastBad7Html" spelling.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // trackInfoItem is non-null when a retrieval was in progress during the save.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info retrieval or dialog in progress counts as loadedPlaylist. That sets
            // maxAgeMillis to 0 for the LOAD request below.
            loadedPlaylist = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title from the bundle avoids a blank title until the service next
            // broadcasts one.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so that onCreateOptionsMenu can restart the progress animation and keep the
            // refresh item.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        // Only a fresh launch, with no saved state, requests autoplay, so a recreation after
        // rotation does not restart playback.
        refreshOnResume = (savedInstanceState == null);

        // If the playlist manager is currently not loading a playlist, determine if this
        // playlist is expandable. If so, attempt to load the playlist.
        // If it's not expandable, build it directly from the resources.
        if (!Audio305542_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track types and files arrays. When the manager is
            // already loading, that check is skipped here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio305542_track_types, R.array.Audio305542_track_files);
            if (playlistExpandable) {
                // An expandable playlist gets the refresh action in the options menu.
                needRefreshAction = true;

                // Accept a saved playlist up to one day old, unless track info is being shown:
                long maxAgeMillis = (!showingTrackInfo && !loadedPlaylist ? DateUtils.DAY_IN_MILLIS : 0L);
                // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
                // triggers an expansion.
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager.action.LOAD", null,
                                           this, Audio305542_PlaylistManager.class);
                // The LOAD reads Audio305542_playlist.json, the same file that savePlaylist and
                // expansion write.
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                        "Audio305542_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                // Until PLAYLIST_LOADED arrives, playlist stays null and the list has no adapter.
                startService(intent);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // carrying the saved shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305542/playlist_788346_504518_305542";
                Playlist.PlaylistExpander filesExpander = expander.addTracks(this,
                        R.array.Audio305542_track_files,
                        R.array.Audio305542_track_titles,
                        R.array.Audio305542_track_descriptions,
                        R.array.Audio305542_track_types);
                filesExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filesExpander.shuffleMode = loadShuffleMode();
                filesExpander.repeatMode = loadRepeatMode();
                filesExpander.ownerClassName = getClass().getName();
                // The owner class name ties the playlist to this activity, and the same ID is used
                // when expanding.
                playlist = filesExpander.build();

                // Create the list adapter and connect it to the list view with the current
                // playlist backing the adapter:
                refreshTrackList();
            }
        } else {
            // Without a saved instance state, determine if the playlist is expandable:
            if (savedInstanceState == null) {
                // After a recreation these flags come from the bundle instead. On a fresh launch
                // they are computed here, because the branch above was skipped.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio305542_track_types, R.array.Audio305542_track_files);
            }

            // Restart the animation if a playlist expansion is already in effect:
            if (Audio305542_PlaylistManager.isExpanding(this)) {
                // An expansion already running when the activity is recreated shows the progress
                // indicator again.
                startRefreshAnimation();
            }
        }

        // Let the volume buttons control the music stream:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad layout is looked up and its result not kept before AdManager is initialized.
        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded once, at creation.
            displayRotation = display.getRotation();
        }

        // Initialize the toolbar colors:
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: showDialog creates each ID once through this method and then
        // calls onPrepareDialog before every showing.
        Dialog dialog;
        switch (id) {
            case 2: {
                // Track info dialog:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                // The track info dialog has only an OK button.
                dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               // Clearing the flag on OK or cancel keeps a later save from
                               // recording the dialog as open.
                               showingTrackInfo = false;
                           }
                       })
                       .setOnCancelListener(new DialogInterface.OnCancelListener() {
                           @Override
                           public void onCancel(DialogInterface dialog) {
                               showingTrackInfo = false;
                           }
                       }).create();
                break;
            }
            case 3: {
                // Progress dialog shown while getting the track info:
                ProgressDialog progressDialog = new ProgressDialog(this);
                // Dialog 3 is the indeterminate progress shown while a track info task runs.
                // showTrackInfo removes it when the result arrives.
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling with Back stops a running task and removes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // If the track info task is still running, cancel it:
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog discards the instance, so the next showDialog(3) builds
                            // a fresh one and runs onPrepareDialog(3) again to start a new
                            // retrieval.
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                // Any other ID is left to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Handle creation of the options menu:
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar when allowed. The refresh item is kept only
        // for expandable playlists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // If allowed, show the share option in the action bar, otherwise remove it:
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // If allowed, add the refresh option:
        if (needRefreshAction) {
            // The refresh item is remembered so that start and stop can expand and collapse its
            // action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An animation requested before the menu existed starts now.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The menu is passed on to the base class through its three-argument overload with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // A running track info task is cancelled so its result is not delivered to a destroyed
        // activity.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    // Handle top level menu items, or pass unhandled items to the parent:
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows a no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Handle playlist refresh:
                savePlaybackState();
                // Saving first keeps the list position, which refreshTrackList restores once the
                // expanded playlist arrives.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items count as handled only when a playlist exists. Otherwise they fall
                // through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            // Share prefers what the service is playing, then the local current item, then the
            // activity title.
            case R.id.share: {
                String subject = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string is treated as no title.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // The URI is appended only when the item says it has a URL, separated by a
                    // space when text precedes it.
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when no service track exists. describeItem adds artist, album, year and
                    // URL where present.
                    subject = describeItem(playlist.getCurrentItem());
                }
                // An empty subject falls back to the listening_to text built with
                // the activity title.
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to,
                            getString(R.string.Audio305542_activity_title));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle items, so the base class also receives them
                // after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop: {
                // Stop is sent to the service whatever playlist it is playing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        // Items this method does not handle go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saving here captures the scroll position before the activity may be destroyed.
        super.onPause();

        // Save the current list position and playback state:
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, the dialog is filled from the trackInfo fields. For dialog 3, the matching
        // retrieval task is started.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fill in the track info dialog:
            if (showingTrackInfo && trackInfoView != null) {
                // Without a title the dialog shows the track_has_no_title text.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional field has a heading, a divider line and a text view, which become
                // visible together when the field is non-empty and are hidden together when it is
                // empty.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Scroll to the previously saved position once the view is laid out:
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout. Scrolling before the text
                        // is measured would have no height to scroll through.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Start retrieving the track info:
            final AudioItem audioItem = trackInfoItem;
            // A null item means nothing to fetch, so the progress dialog is removed.
            if (audioItem != null) {
                // Live streams are fetched by URL with StreamTrackInfoTask, skipping the fetch
                // when this URI last returned nothing. Files are read through an asset or remote
                // task.
                if (audioItem.type.isLiveStream()) {
                    // isTrackChanged is false for the URI stored in lastBadHtml, so a stream that
                    // failed last time goes straight to the empty info.
                    if (isTrackChanged(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        // Audio305542TrackCallback carries the result back to this activity, which
                        // shows it through showTrackInfo.
                        StreamTrackInfoTask info = new StreamTrackInfoTask(new Audio305542TrackCallback(this, audioItem));
                        trackInfoTask = info;
                        info.execute(new String[]{audioItem.uri});
                    } else {
                        // Simply use the same existing information:
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    // Not a live stream, so read the metadata from the file itself:
                    trackInfoItem = audioItem;
                    // The asset and remote tasks share one listener, which reports back to this
                    // activity with the item.
                    TrackInfoListener listener = new Audio305542TrackInfoListener(this, audioItem);
                    // Assets are opened as file descriptors. Any other item is read remotely by
                    // its URI.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask info = new AssetTrackInfoTask(listener);
                        trackInfoTask = info;
                        try {
                            // Open the asset, inside the playlist's folder if it has one:
                            String file = audioItem.uri;
                            // playlist is still null after a recreation while an expandable
                            // playlist loads; the URL is then used alone.
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "audio" and URI "01.mp3" open "audio/01.mp3". A null
                            // or empty folder opens the URI as it is.
                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }
                            // openFd throws IOException when the asset is missing, and the catch
                            // below then shows empty info.
                            info.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                        } catch (IOException e) {
                            // Problem opening file:
                            e.printStackTrace();
                            // The fields are cleared so that the progress dialog's cancel listener
                            // sees no running task.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                // Posted so it runs after showDialog(3) has finished showing the
                                // dialog; the item is then shown with empty metadata.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote tracks go to RemoteTrackInfoTask with their URI.
                        RemoteTrackInfoTask info = new RemoteTrackInfoTask(listener);
                        trackInfoTask = info;
                        info.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Nothing to retrieve; dismiss the progress dialog:
                if (mainHandler != null) {
                    // Posted rather than called directly, so the removal runs after showDialog(3)
                    // has finished showing the dialog.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    // Check the submenu items that match the current shuffle and repeat modes:
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved modes each time the menu is about to
        // show.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // SEQUENTIAL checks the "off" entry. Any other mode checks the "on" entry.
                shuffleModeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                // repeat_mode_off is preselected so that an unmatched mode still checks "off".
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Result of the storage permission request:
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are those passed by requestSaveAsPermission. Only the first grant
        // result is inspected, because a single permission was requested.
        switch (requestCode) {
            case 1: {
                // A denial sets nothing and shows nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Any other code goes to the base class.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending fields are cleared for every request code, including ones the base class
        // handled.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Ads are refreshed on restart only for expandable playlists.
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
        // The flag is set and the base class supplies the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back after a recreation.
        super.onSaveInstanceState(outState);

        // A task in progress is saved as its item. onCreate then treats the playlist as loaded and
        // requests it with maxAgeMillis 0.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The last URI whose stream metadata came back empty is kept, so a recreated activity
        // still skips fetching it.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view at save time. When the dialog is
        // closed no value is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Keep the scroll position of the dialog so it can be restored later:
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The pending animation flag is saved so that onCreateOptionsMenu can resume it after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // statusText is restored into the title view in onCreate.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read again on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the playback service:
        if (!serviceBound && !serviceBindRequested) {
            // The flag is set before bindService, so a second onStart before the connection
            // arrives does not bind twice.
            serviceBindRequested = true;
            // The bind intent carries the START action and PLAYER_TYPE 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null,
                                       this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // bindService's return value becomes the flag, so a failed bind leaves it false and
            // the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast listeners to be notified when any of the audio service events occur:
        if (audioServiceReceiver == null) {
            // Listens for the playback service's state, now-playing text, position, track and
            // error broadcasts. AudioServiceReceiver ignores them unless this screen's playlist is
            // the one playing.
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            // The DEFAULT category is added to each filter alongside its actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // RINGTONE_SET and ERROR from SetRingtoneService are received but not acted on.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The playlist manager's replies to LOAD, EXPAND and SAVE arrive here. Registration in
        // onStart means a reply sent while the activity is stopped is not received.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                // Registration is followed by a seek bar refresh. If the service is not yet
                // connected it disables the bar, and onServiceConnected refreshes it again.
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refresh the seek bar and the time displays:
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist if it is expandable and no save is already in progress:
        if (playlistExpandable && !Audio305542_PlaylistManager.isSaving(this)) {
            // An expandable playlist is written back on every stop unless the manager is already
            // saving.
            savePlaylist();
        }

        // A running cache sync task is cancelled, so its onPostExecute skips the list refresh.
        if (stateUpdateTask != null) {
            stateUpdateTask.cancel(true);
            stateUpdateTask = null;
        }

        // Release the playback service:
        if (serviceBound || serviceBindRequested) {
            // Unbinding also releases a bind that has not connected yet, because
            // serviceBindRequested counts as bound here.
            unbindService(playbackServiceConnection);
            // audioService is not cleared here. It keeps the last instance until onDestroy.
            serviceBound = false;
            serviceBindRequested = false;
        }
        // cacheService is cleared right away because onServiceDisconnected is not called for an
        // explicit unbind.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        // Cached views are dropped so that they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // onServiceConnected() starts the blinking again after the next bind if still paused.
        if (blinkHandler != null) {
            // The blinking stops while stopped, and the label is left visible so it does not stay
            // hidden if blinking does not resume.
            blinkHandler.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Collapsing the refresh item also clears refreshAnimating.
        stopRefreshAnimation();
    }

    // Apply the toolbar swatch colors to the music controls:
    @Override
    protected void onToolbarSwatchReady(int color, int darkMuted) {
        // -1 means the swatch has no usable color, and the controls background is then left
        // unchanged.
        if (color != -1) {
            toolbarColor = color;

            // The controls container is found by the music_controls ID that the stub's inflated
            // layout keeps.
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // darkMuted becomes the accent, or, when it is -1, applyToolbarColors takes the accent
        // from the toolbar theme.
        applyToolbarColors(darkMuted);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Every audio screen view looked up in this class comes from the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    // Receiver for broadcasts from SetRingtoneService; no action is taken for them:
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both branches are empty, so the outcome of setting a sound is not shown on this
            // screen.
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Handler for operations relating to the playlist, such as expanding it to include metadata:
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED means the saved JSON playlist was read. The handling below mirrors
            // PLAYLIST_EXPANDED, with an extra save and seek bar refresh.
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service may take the loaded
                // playlist only if it has none or is already playing what this screen showed.
                boolean syncPlaylistNow = (audioService != null &&
                                           (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));
                // The saved modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager hands the result over through its static getter. A null result
                // leaves the screen as it was.
                Playlist loadedPlaylist = Audio305542_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The field now points to the manager's object, which later calls share with
                    // the service through syncServicePlaylist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync up the service playlist with the loaded one:
                    syncServicePlaylist(playlist);

                    // Reload the track list to include the extended metadata:
                    refreshTrackList();

                    // Update the shuffle and repeat indicators:
                    updateShuffleIndicator(loadShuffleMode());
                    // The indicators are refreshed from preferences after the playlist is
                    // replaced.
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded playlist, now carrying the saved modes, is written back to the
                    // same JSON file.
                    savePlaylist();

                    // Pass the loaded playlist to the audio service:
                    if (syncPlaylistNow) {
                        // Handing the playlist over again here covers a service that had no
                        // playlist, where syncServicePlaylist set it without checking sameness.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshed after the hand-over, because the bar is enabled only when the
                    // service plays this playlist.
                    updateSeekBar();

                    // Blink the current time if the playlist is paused:
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist wasn't loaded, so try to expand it:
                expandPlaylist();
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sameness test as for LOADED, taken before the expanded playlist replaces
                // the field.
                boolean syncPlaylistNow = (audioService != null &&
                                           (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Set the new playlist:
                Playlist expandedPlaylist = Audio305542_PlaylistManager.getCurrentPlaylist();
                // Any result that is not null replaces the list. The progress animation stops even
                // when there is none.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync up the service playlist with the expanded one:
                    syncServicePlaylist(playlist);

                    // Reload the track list to include the extended metadata:
                    refreshTrackList();

                    // Update the shuffle and repeat indicators:
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Pass the expanded playlist to the audio service:
                    if (syncPlaylistNow) {
                        // The service receives the expanded playlist only under the same condition
                        // as for LOADED.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the indicator started by expandPlaylist.
                stopRefreshAnimation();
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name in the STATUS extra.
                String errorStatusStr = intent.getStringExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (errorStatusStr != null) {
                    // valueOf throws for a name that matches no PlaylistStatus constant.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusStr);
                    // Only ERROR_EXPANDING stops the progress indicator. Other statuses are
                    // ignored.
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Receiver for cache service broadcasts; no action is taken for them:
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives nothing in the code shown, because no registration of this class appears in
         * this activity.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handler that responds to events from the playback service:
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every event is checked against isPlayingPlaylist first, so broadcasts about another
            // screen's playlist leave this screen unchanged.
            String action = intent.getAction();

            // Only handle events while the service plays this playlist:
            boolean playingPlaylist = isPlayingPlaylist();
            if (playingPlaylist) {
                // STATE_CHANGED carries the state as an enum name. The PLAYER_TYPE extra is read
                // but not kept.
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName =
                        intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the STATE extra is missing or unknown.
                    AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing already shows the pause button and a reset position, before
                        // audio actually starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Pause is shown here only if isPlayingPlaylist also holds, which the
                            // outer check guarantees.
                            updatePlayPauseButtons(true);

                            // Stop blinking and keep the current time visible:
                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the bar and the label, shows the play button and clears
                        // the title unless it already reads no_track.
                        case Stopped:
                            // The bar may have been cleared by onStop, so it is looked up again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            // Stop blinking and keep the current time visible:
                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            String unknownTrack =
                                getString(R.string.no_track);
                            // Example: a title "Track 1" becomes empty, while a title equal to the
                            // no_track text stays.
                            if (statusText != null && !statusText.equals(unknownTrack)) {
                                setTrackTitle("");
                            }
                            break;
                        // updateSeekBar restarts the per-second updater for the new playing state.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            // Stop blinking and keep the current time visible:
                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused blinks the time label until the next state change or onStop.
                        case Paused:
                            updatePlayPauseButtons(false);

                            // If paused, start blinking the current time:
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Notify the adapter that the source data has changed:
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws all rows so their playback indicators follow the
                    // service.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update the seek bar position:
                    if (seekBar != null) {
                        // The position is read from SEEK_POSITION, 0 when missing, and applied
                        // only if a seek bar is cached.
                        int seekPosition = intent.getIntExtra(
                                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                        intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows the no_track string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        // Clear the text while stopped, unless "no track" is already shown:
                        if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                            String unknownTrack =
                                getString(R.string.no_track);
                            // While the service is stopped, a real title is blanked unless
                            // no_track is showing, matching the Stopped branch above.
                            if (statusText != null && !statusText.equals(unknownTrack)) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // The service's error message replaces the title. Without a message the title
                    // is kept.
                    String errorStatus =
                        intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (errorStatus != null) {
                        setTrackTitle(errorStatus);
                    }
                }
            }
        }
    }

    // Background task that brings the cache state of each track in line with the playlist and
    // the playback service:
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads the activity's fields through owner and refreshes the list in
         * onPostExecute when anything changed.
         */
        Audio305542 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // dirty reports whether any cache record was changed, which decides the list refresh.
            boolean dirty;
            // Without both a playlist and a bound cache service there is nothing to sync, and the
            // result is false.
            if (owner.playlist != null && owner.cacheService != null) {
                // The two cache preferences are read once per run rather than per item.
                boolean autoDelete = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item, so no row of this list is treated as playing.
                    boolean isPlaylistSame = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = (isPlaylistSame ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int size = owner.playlist.size();
                    dirty = false;
                    // The loop checks isCancelled on each step, so cancelling from onStop ends it
                    // early.
                    for (int position = 0; position < size && !isCancelled(); ++position) {
                        AudioItem audioItem = owner.playlist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            // Is this cached at all?
                            if (owner.cacheService.containsItem(uri)) {
                                // Only items with a cache record are examined for their complete
                                // flag and state.
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                // If it's marked as finished downloading, check whether the file
                                // still exists:
                                if (cacheItem.complete) {
                                    // With autoDelete on, the complete flag stays only while the
                                    // cached file still exists on disk. With autoDelete off,
                                    // skipDeletion stays false and the flag is cleared.
                                    boolean skipDeletion = false;
                                    if (autoDelete) {
                                        skipDeletion = owner.isFileExists(uri);
                                    }
                                    if (!skipDeletion) {
                                        // Clear the "download complete" flag of the track:
                                        owner.cacheService.setItemComplete(uri, false);
                                        dirty = true;
                                    }
                                }

                                // Start downloading queued tracks if auto-download is on:
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is on.
                                // The call uses the same arguments as a manual queue, with no
                                // reset and no immediate start.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Live streams and items that are not cacheable stay queued.
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        // A record in PLAYING or STREAMING state for a track that
                                        // is no longer current is moved to STOPPED.
                                        owner.cacheService.downloadItem(audioItem.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                                state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistSame || !isCurrentItem)) {
                                    // This item is no longer playing, so mark it stopped:
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // Update the status of the item being played:
                            if (isPlaylistSame && isCurrentItem) {
                                // The current item's record follows the service: STREAMING or
                                // PLAYING while playing, depending on isStreaming, and PAUSED
                                // while paused.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    // A stopped service leaves the current item's record
                                    // unchanged.
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Look at each item and see if its cached file has been deleted:
                    int size = owner.playlist.size();
                    // Without a playback service only the complete flags are checked, using the
                    // same file-existence rule as above.
                    dirty = false;
                    // The loop stops early when the task is cancelled.
                    for (int position = 0; position < size && !isCancelled(); ++position) {
                        AudioItem audioItem = owner.playlist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Example: a complete record with autoDelete on and its file deleted
                            // loses its complete flag. With autoDelete off the flag is cleared
                            // whether or not the file exists.
                            if (owner.cacheService.containsItem(uri)
                                    && owner.cacheService.getCacheItem(uri).complete
                                    && !(autoDelete && owner.isFileExists(uri))) {
                                owner.cacheService.setItemComplete(uri, false);
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else {
                // This branch only sets dirty to false.
                if (owner.playlist != null) {
                    AudioCacheService service = owner.cacheService;
                }
                dirty = false;
            }
            // The result is boxed as a Boolean object, which onPostExecute unboxes.
            return new Boolean(dirty);
        }

        /**
         * Cancellation needs no cleanup, because the records already changed stay changed.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground, so the adapter can be notified here.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only if the task was not cancelled, something changed and the
            // list still exists.
            Boolean dirty = (Boolean) result;
            // Refresh the list if the cache state has changed:
            if (!isCancelled() && dirty && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
